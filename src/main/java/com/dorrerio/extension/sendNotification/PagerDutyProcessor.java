/*
 * Sends one event to PagerDuty by filling the extension's JSON template with the parameters and
 * posting it. For real alert events, the shared cache map and the per-config event key first go to
 * a helper that fills parameters for the template's response key. Test sends report only through
 * the passed response object. Real sends tag the reply with the response key and hand it to the
 * response handler together with the cache service.
 */
package com.dorrerio.extension.sendNotification;

import com.dorrerio.accesscontrol.service.impl.RedissonCacheServiceImpl;
import com.dorrerio.extension.ExtensionConfigurationLoader;
import com.dorrerio.extension.client.dto.ExtensionConfigBaseDto;
import com.dorrerio.extension.client.dto.ExtensionConfigResponse;
import com.dorrerio.extension.client.dto.PagerDutyDto;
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
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.redisson.api.RMapCache;

public class PagerDutyProcessor implements NotificationProcessor {

	private static final Logger logger = LogManager.getLogger(PagerDutyProcessor.class);

	@Override
	public List<ExtensionTypeEnum> getExtensionType() {
		return Arrays.asList(ExtensionTypeEnum.pagerduty);
	}

	@Override
	public <T> void processNotification(String extensionType, Map<String, Object> paramMap, ExtensionConfigBaseDto config,
			Integer eventId, String uniqueEventKey, RedissonCacheServiceImpl redisService, RMapCache<String, String> map,
			boolean testNotification, ExtensionConfigResponse<T> testNotificationResponseStatus) {
		try {
			PagerDutyDto configDto = (PagerDutyDto) config;

			JsonNode extJson = ExtensionConfigurationLoader.jsonMap.get(extensionType);
			// Without a template for this type the method returns quietly, and a test send then
			// leaves its status unset.
			if (extJson == null) {
				logger.error("No JSON configuration found for extension type: {}", extensionType);
				return;
			}

			// Names the reply field the template marks; it is null when the template has none, and
			// a null is still passed to the request builder and the handler.
			String responseKey = extJson.has("responseKey") ? extJson.get("responseKey").asText() : null;
			String generatedUniqueEventKey = uniqueEventKey + "_" + configDto.getId();
			
			// Only real alert events consult the shared cache map. Other events and test sends
			// build their payload from the given parameters alone.
			if (!testNotification && eventId == ExtensionConstants.ALERT_EVENT_ID) {
				redisObjectDto redisObj = new redisObjectDto();
				ExtensionUtils.fillParamMapForResponseKey(extJson, paramMap, map, generatedUniqueEventKey, redisObj, responseKey);
			}

			// Add fields in paramMap
			paramMap = NotificationProcessorUtils.addFieldsInParamMap(configDto, paramMap);

			// Build JSON payload file with key and value
			JsonNode destJson = NotificationProcessorUtils.payloadBuilder(extJson, eventId, paramMap);

			// Make Http Request Dto
			HttpRequestDto reqDto = NotificationProcessorUtils.makeHttpRequestDto(destJson, paramMap, responseKey);

			Map<String, String> response = HttpClient.httpsReqRes(reqDto, HttpClientConstant.POST_REQUEST);

			if (testNotification) {
				new ResponseHandler(response, null, config, paramMap, eventId)
						.processPagerDutyNotificationResponse(testNotificationResponseStatus);
			} else {
				// The response key travels inside the reply map, because the handler receives
				// nothing else from this template.
				response.put("responseKey", responseKey);
				new ResponseHandler(response, generatedUniqueEventKey, config, paramMap, eventId)
						.processResponse(redisService);
			}

		} catch (IOException | GeneralSecurityException e) {
			// Request and certificate errors get a 400 status only on test sends. Other exceptions
			// below are only logged and leave the status as it was.
			logger.error("Error processing pager duty notification : {}",extensionType, e);
			if (testNotification)
				testNotificationResponseStatus.setStatus(new Status(400, "Error", "Bad Request"));
		} catch (Exception e) {
			logger.error("Unexpected error processing pager duty notification: {}", e.getMessage(), e);
		}
	}
}
