/*
 * Sends one event to Jira. The first send for an event key creates an issue, and later sends add a
 * comment to that issue. The method fills the extension's JSON template with the parameters and
 * posts it with Basic authentication. It then caches the returned issue key in the shared cache
 * under the event key joined with the config id. A later real send that finds this cached key
 * posts the payload's description as a comment instead. Any failure ends in a 400 status on the
 * response object passed in.
 */
package com.dorrerio.extension.sendNotification;

import com.dorrerio.accesscontrol.service.impl.RedissonCacheServiceImpl;
import com.dorrerio.extension.ExtensionConfigurationLoader;
import com.dorrerio.extension.client.dto.ExtensionConfigBaseDto;
import com.dorrerio.extension.client.dto.ExtensionConfigResponse;
import com.dorrerio.extension.client.dto.JiraDto;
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

import org.redisson.api.RMapCache;

public class JiraProcessor implements NotificationProcessor {

	private static final int TIMEOUT = 30000;

	@Override
	public List<ExtensionTypeEnum> getExtensionType() {
		return Arrays.asList(ExtensionTypeEnum.jira);
	}

	@Override
	public <T> void processNotification(String extensionType, Map<String, Object> paramMap, ExtensionConfigBaseDto config,
			Integer eventId, String uniqueEventKey, RedissonCacheServiceImpl redisService, RMapCache<String, String> map,
			boolean testNotification, ExtensionConfigResponse<T> testNotificationResponseStatus) {
		
		try {
			JiraDto configDto = (JiraDto) config;
			// This key is scoped to one event and one Jira config: event key "evt1" with id 7
			// gives "evt1_7". A test send has a null event key, but its cached value is never
			// used.
			String correlationKey = uniqueEventKey + "_"+ configDto.getId();
			String existingIssueKey = (String) redisService.retrieve(correlationKey);
			String baseUrl = configDto.getUrl();
			// Trims one trailing slash so that appending the endpoint path does not produce a
			// double slash.
			if (baseUrl.endsWith("/")) {
				baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
			}

			JsonNode extJson = ExtensionConfigurationLoader.jsonMap.get(extensionType);
			String generatedUniqueEventKey = uniqueEventKey + "_" + configDto.getId();
			
			// Add fields in paramMap
			paramMap = NotificationProcessorUtils.addFieldsInParamMap(configDto, paramMap);
			
			String projectKey = configDto.getProjectKey();
			// A value written as "Name (KEY)" is reduced to the text inside the brackets. "Ops
			// (OPS)" splits into "Ops " and "OPS)", and the second part, trimmed and cut by one
			// character, gives "OPS". A value with no "(" or with more than one is not put into
			// paramMap here.
			if (projectKey.contains("(")) {
				String[] parts = projectKey.split("\\(");
				if (parts.length == 2) {
					String key = parts[1].trim();
					key = key.substring(0, key.length() - 1);
					paramMap.put("projectKey", key);
				}
			}

			// Build JSON payload file with key and value
			JsonNode destJson = NotificationProcessorUtils.payloadBuilder(extJson, eventId, paramMap);

		    JsonNode payloadNode = destJson.path("events").path(String.valueOf(eventId)).path("payload");
		    String payload = payloadNode.toString();
		    String jiraUrl = baseUrl + extJson.path("endpoint").asText().trim();
		    String auth = configDto.getUsername() + ":" + configDto.getAccessToken();
		    String encodedAuth = Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8));

			Map<String, String> headers = new HashMap<>();
			headers.put("Authorization", "Basic " + encodedAuth);
			headers.put("Accept", "application/json");
			headers.put("Content-Type", "application/json");

			HttpRequestDto reqDto = new HttpRequestDto();
			reqDto.setUrl(jiraUrl);
			reqDto.setHeader(headers);
			reqDto.setPayload(payload);
			reqDto.setTimeout(TIMEOUT);

			Map<String, String> response;

			if (!testNotification && existingIssueKey != null) {

				// Drops the first and last character of the cached value before it goes into the
				// comment URL. A value shorter than two characters throws here and ends in the 400
				// status.
				existingIssueKey = existingIssueKey.substring(1, existingIssueKey.length() - 1);

				String updateUrl = baseUrl + extJson.path("endpoint").asText().trim() + "/" + existingIssueKey
						+ "/comment";

				reqDto.setUrl(updateUrl);

				ObjectMapper mapper = new ObjectMapper();
				// The comment body reuses the description node of the issue payload, so both are
				// built from one template.
				JsonNode commentBody = payloadNode.path("fields").path("description");

				Map<String, Object> commentPayload = new HashMap<>();
				commentPayload.put("body", mapper.readTree(commentBody.toString()));

				reqDto.setPayload(mapper.writeValueAsString(commentPayload));

				response = HttpClient.httpsReqRes(reqDto, HttpClientConstant.POST_REQUEST);

			} else {

				response = HttpClient.httpsReqRes(reqDto, HttpClientConstant.POST_REQUEST);

				ObjectMapper mapper = new ObjectMapper();
				// path("key") yields empty text rather than null when the reply has no key, which
				// is why the check below tests for emptiness.
				String jiraResp = response.get("response");
				JsonNode root = mapper.readTree(jiraResp);
				String issueKey = root.path("key").asText();

				if (issueKey != null && !issueKey.isEmpty()) {
					// Later events with the same correlation key take the comment branch above
					// instead of creating another issue. A reply without a key caches nothing.
					redisService.save(correlationKey, issueKey);

				}
			}
			// Restores the project key as the config holds it, brackets included, before the reply
			// is handled.
			paramMap.put("projectKey", projectKey);
			if (testNotification) {
				new ResponseHandler(response, null, config, paramMap, eventId)
						.processJiraNotificationResponse(testNotificationResponseStatus);
			} else {
				ResponseHandler resp = new ResponseHandler(response, generatedUniqueEventKey, config, paramMap, eventId);
				resp.processResponse(redisService);
				resp.processJiraNotificationResponse(testNotificationResponseStatus);
			}
		}
		catch(Exception e)
		{
			// Catches every failure, including a wrong config type and cache errors, and reports
			// it with code 400 on test and real sends alike.
			testNotificationResponseStatus.setStatus(new Status(400, "Error", e.getMessage()));
		}
	}

}
