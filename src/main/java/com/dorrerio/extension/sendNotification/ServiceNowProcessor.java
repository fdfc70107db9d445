/*
 * Sends one event to ServiceNow, creating a record with POST or updating one with PUT. Credentials
 * are Base64-encoded and written onto the config object itself, which callers take from the
 * loader's shared config map. The template payload is then built from that config and the
 * parameters. For real alert events whose template names a response key, a helper first fills
 * parameters from the shared cache map. A value left under that key turns the request into an
 * update. Test sends report through the response object: 404 for request or certificate errors,
 * 400 with the message for any other failure.
 */
package com.dorrerio.extension.sendNotification;

import com.dorrerio.accesscontrol.service.impl.RedissonCacheServiceImpl;
import com.dorrerio.extension.ExtensionConfigurationLoader;
import com.dorrerio.extension.client.dto.ExtensionConfigBaseDto;
import com.dorrerio.extension.client.dto.ExtensionConfigResponse;
import com.dorrerio.extension.client.dto.ServiceNowDto;
import com.dorrerio.extension.client.dto.Status;
import com.dorrerio.extension.constant.ExtensionConstants;
import com.dorrerio.extension.constant.HttpClientConstant;
import com.dorrerio.extension.enums.ExtensionTypeEnum;
import com.dorrerio.extension.httpclient.HttpClient;
import com.dorrerio.extension.httpclient.HttpRequestDto;
import com.dorrerio.extension.httpclient.ResponseHandler;
import com.dorrerio.extension.httpclient.redisObjectDto;
import com.dorrerio.extension.utils.ExtensionUtils;
import com.dorrerio.extension.utils.NotificationProcessorUtils;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.redisson.api.RMapCache;

public class ServiceNowProcessor implements NotificationProcessor {

	private static final Logger logger = LogManager.getLogger(ServiceNowProcessor.class);

	@Override
	public List<ExtensionTypeEnum> getExtensionType() {
		return Arrays.asList(ExtensionTypeEnum.servicenow);
	}

	@Override
	public <T> void processNotification(String extensionType, Map<String, Object> paramMap, ExtensionConfigBaseDto config, Integer eventId,
			String uniqueEventKey, RedissonCacheServiceImpl redisService, RMapCache<String, String> map, boolean testNotification, ExtensionConfigResponse<T> testNotificationResponseStatus) {

		try {
			ServiceNowDto configDto = (ServiceNowDto) config;
			// getBytes() without an argument uses the platform's default charset. The encoded
			// value is stored on the config, which is then passed to addFieldsInParamMap and the
			// response handler.
			String credentials = configDto.getUserName() + ":" + configDto.getPassWord();
			String encodedUserPass = Base64.getEncoder().encodeToString(credentials.getBytes());
			configDto.setEncodedUserPass(encodedUserPass);
			
			JsonNode extJson = ExtensionConfigurationLoader.jsonMap.get(extensionType);
			// Returns without setting any status, even on a test send.
			if (extJson == null) {
				logger.error("No JSON configuration found for extension type: {}", extensionType);
				return;
			}
			
			String responseKey = extJson.has("responseKey") ? extJson.get("responseKey").asText() : null;
			String generatedUniqueEventKey = uniqueEventKey + "_" + configDto.getId();
			// The cache lookup runs only for real alert events whose template names a response
			// key. Test sends and other events use the parameters as given.
			if(!testNotification && eventId == ExtensionConstants.ALERT_EVENT_ID && responseKey != null) {
				redisObjectDto redisObj = new redisObjectDto();
				ExtensionUtils.fillParamMapForResponseKey(extJson, paramMap, map, generatedUniqueEventKey, redisObj, responseKey);
			}

			// Add fields in paramMap
			paramMap = NotificationProcessorUtils.addFieldsInParamMap(configDto, paramMap);

			// Build JSON payload file with key and value
			JsonNode destJson = NotificationProcessorUtils.payloadBuilder(extJson, eventId, paramMap);

			// Make Http Request Dto
			HttpRequestDto reqDto = NotificationProcessorUtils.makeHttpRequestDto(destJson, paramMap, responseKey);

			Map<String, String> response = null;
			// The request is a PUT instead of a POST only when paramMap already holds a value under
			// responseKey.
			if(responseKey != null && paramMap.get(responseKey) != null) {				
				response = HttpClient.httpsReqRes(reqDto, HttpClientConstant.PUT_REQUEST);
			}else {
				response = HttpClient.httpsReqRes(reqDto, HttpClientConstant.POST_REQUEST);
			}
			if(testNotification) {
				new ResponseHandler(response, null, config, paramMap, eventId)
				  .processServiceNowTestNotificationResponse(testNotificationResponseStatus);
			}
			else {
				// Tags the reply with the response key, which is null when the template has none,
				// before the handler records it under the per-config event key.
				response.put("responseKey", responseKey);
				new ResponseHandler(response, generatedUniqueEventKey, config, paramMap, eventId)
				  .processResponse(redisService);
			}
		} catch (IOException | GeneralSecurityException e) {
			// On a real send both catch blocks only log, so no status is set.
			logger.error("Error processing service now notification : {}",extensionType, e);
			if(testNotification)
				testNotificationResponseStatus.setStatus(new Status(404, "Error", "instance name is not correct"));
		} catch (Exception e) {
			logger.error("Unexpected error processing service now notification: {}", e.getMessage(), e);
			if(testNotification)
				testNotificationResponseStatus.setStatus(new Status(400, "Error", e.getMessage()));
		}
	}
}
