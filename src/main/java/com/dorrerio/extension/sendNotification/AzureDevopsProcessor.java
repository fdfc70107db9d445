/*
 * Sends Azure DevOps work item notifications: a real event with no cached work item id creates an
 * item by POST and caches the returned id, while later events with a cached id PATCH that item
 * through the correlation endpoint. Test notifications always create and never read or save the
 * id. The HTTP result goes to ResponseHandler, which sets the caller's status object and, for real
 * events, updates the cache.
 */
package com.dorrerio.extension.sendNotification;

import com.dorrerio.accesscontrol.dto.AzureTokenDto;
import com.dorrerio.accesscontrol.service.impl.RedissonCacheServiceImpl;
import com.dorrerio.accesscontrol.util.AzureTokenGenerator;
import com.dorrerio.extension.ExtensionConfigurationLoader;
import com.dorrerio.extension.client.dto.AzureDevopsDto;
import com.dorrerio.extension.client.dto.ExtensionConfigBaseDto;
import com.dorrerio.extension.client.dto.ExtensionConfigResponse;
import com.dorrerio.extension.client.dto.Status;
import com.dorrerio.extension.constant.HttpClientConstant;
import com.dorrerio.extension.enums.ExtensionTypeEnum;
import com.dorrerio.extension.httpclient.HttpClient;
import com.dorrerio.extension.httpclient.HttpRequestDto;
import com.dorrerio.extension.httpclient.ResponseHandler;
import com.dorrerio.extension.utils.NotificationProcessorUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.redisson.api.RMapCache;

public class AzureDevopsProcessor implements NotificationProcessor {

	private static final Logger logger = LogManager.getLogger(AzureDevopsProcessor.class);
	private static final int TIMEOUT = 30000;

	@Override
	public List<ExtensionTypeEnum> getExtensionType() {
		return Arrays.asList(ExtensionTypeEnum.azuredevops);
	}

	@Override
	public <T> void processNotification(String extensionType, Map<String, Object> paramMap,
			ExtensionConfigBaseDto config, Integer eventId, String uniqueEventKey, RedissonCacheServiceImpl redisService,
			RMapCache<String, String> map, boolean testNotification,
			ExtensionConfigResponse<T> testNotificationResponseStatus) {
		try {
			AzureDevopsDto configDto = (AzureDevopsDto) config;
			// Cache key for the work item id; event key "evt1" with config id 7 gives "evt1_7".
			String correlationKey = uniqueEventKey + "_" + configDto.getId();
			String existingWorkItemId = (String) redisService.retrieve(correlationKey);
			if(!testNotification && existingWorkItemId != null && !existingWorkItemId.isEmpty()) {
				// Drops one character from each end of the cached id, so the cached text "42"
				// including its quote characters becomes 42.
				existingWorkItemId = existingWorkItemId.substring(1, existingWorkItemId.length() - 1);
			}
			
			
			String baseUrl = configDto.getUrl();
			if (baseUrl.endsWith("/")) {
				baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
			}
			JsonNode extJson = ExtensionConfigurationLoader.jsonMap.get(extensionType);
			paramMap = NotificationProcessorUtils.addFieldsInParamMap(configDto, paramMap);
			// Added after addFieldsInParamMap and before payloadBuilder, so it is present when the
			// payload and both endpoints are built.
			if(!testNotification && existingWorkItemId != null && !existingWorkItemId.isEmpty()) {
				paramMap.put("workItemId", existingWorkItemId);
			}
			JsonNode destJson = NotificationProcessorUtils.payloadBuilder(extJson, eventId, paramMap);
			// Use the correlation endpoint when a work item already exists for this event

			String completeUrl = "";

			// A missing endpoint field adds an empty suffix, since path().asText() returns an
			// empty string.
			if (!testNotification && existingWorkItemId != null && !existingWorkItemId.isEmpty()) {
				completeUrl = baseUrl + "/" + configDto.getOrganization() + "/" + configDto.getProject()
						+ destJson.path("correlationEndpoint").asText().trim();
			} else {
				completeUrl = baseUrl + "/" + configDto.getOrganization() + "/" + configDto.getProject()
						+ destJson.path("endpoint").asText().trim();

			}

			Map<String, String> headers = new HashMap<>();

			// Fetches a token on every call and writes it into the config object; a null token
			// sets status 400 and returns before any request, for real events too.
			if (configDto.getAuthType().equalsIgnoreCase("MANAGED_IDENTITY")) {

				AzureTokenDto tokenDto = new AzureTokenDto();
				String entraToken = AzureTokenGenerator.getToken(tokenDto, null, null, null,
						"499b84ac-1321-427f-aa17-267ca6975798", 0);

				if (entraToken == null) {
					logger.error("Failed to generate the entra token");
					testNotificationResponseStatus
							.setStatus(new Status(400, "Error", "Failed to generate the entra token."));
					return;
				}
				configDto.setAccessToken(entraToken);
			}

			if (configDto.getAuthType().equalsIgnoreCase("MANAGED_IDENTITY")) {
				headers.put("Authorization", "Bearer " + configDto.getAccessToken());

			} else {
				// Empty user name with the token as password: token "abc" becomes ":abc", encoded
				// as "OmFiYw==".
				String authString = ":" + configDto.getAccessToken();
				String encodedAuth = Base64.getEncoder().encodeToString(authString.getBytes(StandardCharsets.UTF_8));
				headers.put("Authorization", "Basic " + encodedAuth);
			}

			headers.put("Content-Type", "application/json-patch+json");
			// Only the payload under events, then this event id, then payload, then the configured
			// work item is sent.
			JsonNode payloadNode = destJson.path("events").path(String.valueOf(eventId)).path("payload")
					.path(String.valueOf(configDto.getWorkItem()));
			String payload = payloadNode.toString();

			HttpRequestDto reqDto = new HttpRequestDto();

			reqDto.setUrl(completeUrl);
			reqDto.setHeader(headers);
			reqDto.setPayload(payload);
			reqDto.setTimeout(TIMEOUT);
			Map<String, String> response;

			if (!testNotification && existingWorkItemId != null && !existingWorkItemId.isEmpty()) {
				response = HttpClient.httpsReqRes(reqDto, HttpClientConstant.PATCH_REQUEST);
			} else {
				response = HttpClient.httpsReqRes(reqDto, HttpClientConstant.POST_REQUEST);
				// The new id is read from the JSON body; an empty or absent id caches nothing, so
				// the next event for this key creates again.
				if(!testNotification) {
					ObjectMapper mapper = new ObjectMapper();
					String azureDevOpsRes = response.get("response");
					JsonNode root = mapper.readTree(azureDevOpsRes);
					String workItemId = root.path("id").asText();
					if (workItemId != null && !workItemId.isEmpty()) {
						redisService.save(correlationKey, workItemId);
					}
				}
			}	
			
			logger.debug("Azure DevOps Integration Response: {}", response);
			String generatedUniqueEventKey = uniqueEventKey + "_" + configDto.getId();

			if (testNotification) {
				new ResponseHandler(response, null, config, paramMap, eventId)
						.processAzureDevOpsNotificationResponse(testNotificationResponseStatus);

			} else {
				// Uses the same key as correlationKey, so the save or delete in processResponse
				// acts on the cached work item id; the status object is then set for real events
				// too.
				ResponseHandler resp = new ResponseHandler(response, generatedUniqueEventKey, config, paramMap, eventId);
				resp.processResponse(redisService);
				resp.processAzureDevOpsNotificationResponse(testNotificationResponseStatus);
			}
		} catch (Exception e) {
			// Any exception, including parsing the create response, becomes status 400 with its
			// message.
			testNotificationResponseStatus.setStatus(new Status(400, "Unexpected Error", e.getMessage()));
		}
	}
}
