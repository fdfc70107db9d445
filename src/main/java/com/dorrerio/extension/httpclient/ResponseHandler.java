package com.dorrerio.extension.httpclient;

import com.dorrerio.accesscontrol.service.impl.RedissonCacheServiceImpl;
import com.dorrerio.extension.client.dto.ExtensionConfigBaseDto;
import com.dorrerio.extension.client.dto.ExtensionConfigResponse;
import com.dorrerio.extension.client.dto.Status;
import com.dorrerio.extension.constant.ExtensionConstants;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Turns an HTTP result map into a cache update or a Status on the caller's response object. It
 * reads the map keys "response", "responseKey" and "httpResonseCode"; the last key must be spelled
 * exactly this way.
 */
public class ResponseHandler {
	private static final Logger logger = LogManager.getLogger(ResponseHandler.class);
	private static final ObjectMapper objectMapper = new ObjectMapper();

	private final Map<String, String> resMap;
	private final String keyForCache;
	private final ExtensionConfigBaseDto configMessage;
	private final Map<String, Object> paramMap;
	private final int eventId;

	/**
	 * Constructor for ResponseHandler.
	 *
	 * @param resMap      The response map from HTTP request.
	 * @param keyForCache The key for caching the response.
	 * @param config      The configuration object for the extension.
	 * @param map         The parameter map containing additional information.
	 * @param id          The event ID associated with the response.
	 */
	public ResponseHandler(Map<String, String> resMap, String keyForCache, ExtensionConfigBaseDto config,
			Map<String, Object> map, int id) {
		this.resMap = resMap;
		this.keyForCache = keyForCache;
		this.configMessage = config;
		this.paramMap = map;
		this.eventId = id;

	}

	/**
	 * Processes the response and caches the data if applicable.
	 *
	 * @param redisService The Redis cache service for storing response data.
	 */
	public void processResponse(RedissonCacheServiceImpl redisService) {
		// The response key comes from the result map, not from configuration, so callers that want
		// caching must put it there before calling.
		String responseKey = resMap.get("responseKey");

		logger.trace("Extracted responseKey: {}", responseKey);
		// Caching only runs for event id 3 and only when a response key is present. Otherwise only
		// the log lines below run.
		if (responseKey != null && eventId == ExtensionConstants.ALERT_EVENT_ID) {
			/** add value to redis cache **/
			String response = resMap.get("response");
			logger.trace("Response content: {}", response);

			try {
				// Parse JSON
				JsonNode res = objectMapper.readTree(response);

				String responseKeyValue = findResponseKey(res, responseKey);
				logger.debug("Parsed responseKeyValue: {}", responseKeyValue);

				redisObjectDto redisDto = new redisObjectDto();
				redisDto.setResponseKeyValue(responseKeyValue);

				// Severity is checked before the extracted value, so a "Normal" event deletes the
				// cache entry even when a value was found.
				if ("Normal".equals(paramMap.get("severity"))) {
					boolean isCacheDeleted = redisService.delete(keyForCache);
					if (isCacheDeleted) {
						logger.info("Cache deleted for key: {}", keyForCache);
					} else {
						logger.error("Error deleting cache for key: {}", keyForCache);
					}

				} else if (redisDto.getResponseKeyValue() != null) {
					// Now save the final redisDto
					redisService.save(keyForCache, redisDto);
					logger.info("Cached response for key: {}, value: {}", keyForCache, redisDto);

				} else {
					logger.warn("responseKeyValue is null. Skipping cache save.");
				}
			} catch (JsonProcessingException e) {
				logger.error("Error processing JSON response: {}", e.getMessage(), e);
			}

		}

		logger.info("Completed processing response for extension: {}, name: {}", configMessage.getExtensionType(),
				configMessage.getName());
		logger.trace("Full response map: {}", resMap.toString());
	}

	public <T> void processServiceNowTestNotificationResponse(ExtensionConfigResponse<T> response) {
		logger.debug("Processing ServiceNow test notification response...");

		try {
			String jsonResponse = resMap.get("response");
			// A missing or non-numeric code throws NumberFormatException, which the catch below
			// reports as status 500 "Parsing Error".
			int httpResponseCode = Integer.parseInt(resMap.get("httpResonseCode"));

			logger.trace("HTTP Response Code: {}, JSON Response: {}", httpResponseCode, jsonResponse);

			// Parse the JSON response
			JsonNode rootNode = objectMapper.readTree(jsonResponse);

			if (httpResponseCode == 201) {
				response.setStatus(new Status(httpResponseCode, "Success", "Test Configuration created successfully"));
			} else if (httpResponseCode == 401) {
				// If the body has no "error" object, the exception is caught below and the status
				// becomes 500.
				JsonNode errorNode = rootNode.get("error");
				response.setStatus(new Status(
						httpResponseCode,
						errorNode.get("message") != null ? errorNode.get("message").asText() : "Unknown error",
						errorNode.get("detail") != null ? errorNode.get("detail").asText() : "No details provided"));
			} else {
				response.setStatus(new Status(httpResponseCode, "Unexpected Error", "Unexpected response received"));
			}
		} catch (Exception e) {
			logger.error("Error while parsing ServiceNow response: {}", e.getMessage(), e);
			response.setStatus(new Status(500, "Parsing Error", e.getMessage()));
		}
	}

	/**
	 * Processes the Jira notification response and updates the response status.
	 *
	 * This method extracts information from the response map, validates the HTTP
	 * response code, and updates the status accordingly.
	 * 
	 * @param response The response object to update with the status after
	 *                 processing.
	 * @param <T>      The type of data contained in the response.
	 */
	public <T> void processJiraNotificationResponse(ExtensionConfigResponse<T> response) {
		logger.debug("Processing Jira test notification response...");

		try {
			String jsonResponse = resMap.get("response");
			int httpResponseCode = Integer.parseInt(resMap.get("httpResonseCode"));

			logger.trace("HTTP Response Code: {}, JSON Response: {}", httpResponseCode, jsonResponse);

			// Parse the JSON response
			JsonNode rootNode = objectMapper.readTree(jsonResponse);

			// Only 201 counts as success. Other 2xx codes fall through to the error branches.
			if (httpResponseCode == 201) {
				response.setStatus(new Status(httpResponseCode, "Success", "Test Configuration created successfully"));
				// Ensure data is a List<T> type
				List responseData = new ArrayList<>();
				responseData.add(jsonResponse);
				response.setData(responseData);
			} else if (httpResponseCode == 401) {
				JsonNode errorNode = rootNode.get("error");
				response.setStatus(new Status(
						httpResponseCode,
						errorNode.get("message") != null ? errorNode.get("message").asText() : "Unknown error",
						errorNode.get("detail") != null ? errorNode.get("detail").asText() : "No details provided"));
			} else {
				// Extract first error key and value dynamically
				JsonNode errorsNode = rootNode.get("errors");
				// When "errors" is missing or not an object, no status is set and the caller's
				// previous status stays.
				if (errorsNode != null && errorsNode.isObject()) {
					// Only the first field is reported. For example, {"summary":"required"}
					// becomes "SUMMARY Error" with message "required". An empty object throws
					// NoSuchElementException, which becomes a 500.
					Map.Entry<String, JsonNode> entry = errorsNode.fields().next();
					String fieldName = entry.getKey();
					String message = entry.getValue().asText();

					response.setStatus(new Status(httpResponseCode, fieldName.toUpperCase() + " Error", message));
				}
			}
		} catch (Exception e) {
			logger.error("Error while parsing Jira response: {}", e.getMessage(), e);
			response.setStatus(new Status(500, "Parsing Error", e.getMessage()));
		}
	}

	/**
	 * Processes the Azure DevOps notification response and updates the response
	 * status.
	 *
	 * This method extracts information from the response map, validates the HTTP
	 * response code, and updates the status accordingly.
	 * 
	 * @param response The response object to update with the status after
	 *                 processing.
	 * @param <T>      The type of data contained in the response.
	 */
	public <T> void processAzureDevOpsNotificationResponse(ExtensionConfigResponse<T> response) {
		logger.debug("Processing Azure DevOps test notification response...");

		try {
			String jsonResponse = resMap.get("response");
			int httpResponseCode = Integer.parseInt(resMap.get("httpResonseCode"));

			logger.trace("HTTP Response Code: {}, JSON Response: {}", httpResponseCode, jsonResponse);

			// Parse the JSON response
			JsonNode rootNode = objectMapper.readTree(jsonResponse);

			JsonNode typeKeyNode = rootNode.get("typeKey");
			// Any 2xx code counts as success, unlike the exact 201 checks above.
			if (httpResponseCode >= 200 && httpResponseCode < 300) {
				response.setStatus(new Status(httpResponseCode, "Success", "Test Configuration created successfully"));
				// Ensure data is a List<T> type
				List responseData = new ArrayList<>();
				responseData.add(jsonResponse);
				response.setData(responseData);
			} else if (typeKeyNode != null && !typeKeyNode.asText().isEmpty()) {
				if ("WorkItemTypeNotFoundException".equals(rootNode.path("typeKey").asText())) {
					response.setStatus(
							new Status(httpResponseCode, "Invalid Work Item", rootNode.path("message").asText()));
				} else if ("VssVersionOutOfRangeException".equals(rootNode.path("typeKey").asText())) {
					response.setStatus(
							new Status(httpResponseCode, "Invalid API version", rootNode.path("message").asText()));
				} else if ("ProjectDoesNotExistWithNameException".equals(rootNode.path("typeKey").asText())) {
					response.setStatus(
							new Status(httpResponseCode, "Invalid Project Name", rootNode.path("message").asText()));
				} else {
					response.setStatus(new Status(httpResponseCode, "Error",
							"Invalid input. Please check Organization Name, PAT(If using PAT Authentication), and URL."));
				}
			} else {
				response.setStatus(new Status(httpResponseCode, "Error",
						"Invalid input. Please check Organization Name, PAT(If using PAT Authentication), and URL."));
			}

		} catch (Exception e) {
			logger.error("Error while parsing Azure DevOps response: {}", e.getMessage(), e);
			response.setStatus(new Status(500, "Parsing Error", e.getMessage()));
		}
	}

	/**
	 * Processes the PagerDuty notification response and updates the response
	 * status.
	 * 
	 * This method extracts and interprets the HTTP response code and response body
	 * from the API result. It updates the {@link ExtensionConfigResponse} with an
	 * appropriate {@link Status} based on the result.
	 * 
	 * 
	 * @param response The PagerDuty config response object to update with status
	 *                 and response data.
	 * @param <T>      The type of data expected in the response.
	 * 
	 * @see ExtensionConfigResponse
	 * @see Status
	 */
	public <T> void processPagerDutyNotificationResponse(ExtensionConfigResponse<T> response) {
		logger.debug("Processing PagerDuty notification response...");
		try {
			String jsonResponse = resMap.get("response");
			int httpResponseCode = Integer.parseInt(resMap.get("httpResonseCode"));

			logger.trace("HTTP Response Code: {}, JSON Response: {}", httpResponseCode, jsonResponse);
			
			// The empty-body check runs before parsing, so a blank body keeps the real HTTP code
			// instead of becoming a 500.
			if (jsonResponse == null || jsonResponse.trim().isEmpty()) {
				response.setStatus(new Status(httpResponseCode, "Invalid Response", "Response body is empty"));
				return;
			}

			if (httpResponseCode == 202) {
				JsonNode rootNode = objectMapper.readTree(jsonResponse);
				response.setStatus(new Status(
						httpResponseCode,
						rootNode.get("status") != null ? rootNode.get("status").asText() : "Success",
						rootNode.get("message") != null ? rootNode.get("message").asText()
								: "Event processed successfully"));
			} else {
				// For non-202 codes the raw body becomes the status message and is never parsed.
				response.setStatus(new Status(httpResponseCode, "Error", jsonResponse));
			}
		} catch (Exception e) {
			logger.error("Error while parsing PagerDuty response: {}", e.getMessage(), e);
			response.setStatus(new Status(500, "Parsing Error", e.getMessage()));
		}
	}

	/**
	 * Processes the WebHook notification response and updates the response status.
	 * 
	 * This method extracts and interprets the HTTP response code and response body
	 * from the API result. It updates the {@link ExtensionConfigResponse} with an
	 * appropriate {@link Status} based on the result for Slack, Webex Teams, or
	 * other webhook providers.
	 * 
	 * @param response The WebHook config response object to update with status and
	 *                 response data.
	 * @param <T>      The type of data expected in the response.
	 * 
	 * @see ExtensionConfigResponse
	 * @see Status
	 */
	public <T> void processWebHookNotificationResponse(ExtensionConfigResponse<T> response) {
		logger.debug("Processing WebHook notification response...");

		try {
			String jsonResponse = resMap.get("response");
			int httpResponseCode = Integer.parseInt(resMap.get("httpResonseCode"));

			logger.trace("HTTP Response Code: {}, JSON Response: {}", httpResponseCode, jsonResponse);

			// Handle different response scenarios
			if (httpResponseCode == 200) {
				// The body is compared as plain text: "ok" in any case, or exactly "1".
				if ("ok".equalsIgnoreCase(jsonResponse) || "1".equals(jsonResponse)) {
					// Slack webhook success response
					response.setStatus(new Status(httpResponseCode, "Success", "Message sent successfully"));
				} else {
					response.setStatus(
							new Status(httpResponseCode, "Unexpected Success", "Message sent, but response format is unexpected"));
				}
			} else if (httpResponseCode == 204) {
				// Webex Teams success response
				response.setStatus(new Status(200, "Success", "Message sent successfully to Webex Teams"));
			} else if (httpResponseCode == 403) {
				// Slack invalid token error
				if ("invalid_token".equalsIgnoreCase(jsonResponse)) {
					response.setStatus(new Status(httpResponseCode, "Authentication Error", "Invalid webhook URL or token for Slack"));
				} else {
					response.setStatus(new Status(httpResponseCode, "Forbidden", "Access denied or invalid credentials"));
				}
			} else if (httpResponseCode == 404) {
				// Webex Teams invalid URL error
				try {
					JsonNode rootNode = objectMapper.readTree(jsonResponse);
					String message = rootNode.has("message") ? rootNode.get("message").asText() : "Resource not found";
					response.setStatus(new Status(httpResponseCode, "Not Found", message));
				} catch (Exception e) {
					logger.error("Error parsing 404 response: {}", e.getMessage(), e);
					response.setStatus(new Status(httpResponseCode, "Not Found", "Invalid Webex Teams URL"));
				}
			} else {
				response.setStatus(new Status(httpResponseCode, "Error", "Unexpected response received"));
			}

		} catch (Exception e) {
			logger.error("Error while parsing WebHook response: {}", e.getMessage(), e);
			response.setStatus(new Status(500, "Parsing Error", e.getMessage()));
		}
	}

	/**
	 * Depth-first search that returns the first match: the node's own key wins over nested ones,
	 * and object fields come before array elements. A match that is an object or array gives an
	 * empty string from asText. Returns null when the key appears nowhere.
	 */
	public static String findResponseKey(JsonNode node, String responseKey) {
		if (node.has(responseKey)) {
			return node.get(responseKey).asText();
		}

		if (node.isObject()) { // If node is an object, search its fields
			Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
			while (fields.hasNext()) {
				Map.Entry<String, JsonNode> entry = fields.next();
				String result = findResponseKey(entry.getValue(), responseKey);
				if (result != null) {
					return result; // Return the first found value
				}
			}
		}

		if (node.isArray()) { // If node is an array, search all elements
			for (JsonNode element : node) {
				String result = findResponseKey(element, responseKey);
				if (result != null) {
					return result;
				}
			}
		}

		return null; // Key not found
	}

}
