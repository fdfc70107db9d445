/*
 * Sends one event to a chat or webhook extension; the four extension types listed by
 * getExtensionType all share this processor. The extension's JSON template is filled with the
 * parameters and posted. No response key goes to the request builder, and the handler always
 * receives a null event key. Only request and certificate errors are caught; anything thrown while
 * building the request reaches the caller.
 */
package com.dorrerio.extension.sendNotification;

import com.dorrerio.accesscontrol.service.impl.RedissonCacheServiceImpl;
import com.dorrerio.extension.ExtensionConfigurationLoader;
import com.dorrerio.extension.client.dto.ExtensionConfigBaseDto;
import com.dorrerio.extension.client.dto.ExtensionConfigResponse;
import com.dorrerio.extension.client.dto.Status;
import com.dorrerio.extension.client.dto.WebhookExtensionDto;
import com.dorrerio.extension.constant.HttpClientConstant;
import com.dorrerio.extension.enums.ExtensionTypeEnum;
import com.dorrerio.extension.httpclient.HttpClient;
import com.dorrerio.extension.httpclient.HttpRequestDto;
import com.dorrerio.extension.httpclient.ResponseHandler;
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

public class WebhookProcessor implements NotificationProcessor {

    private static final Logger logger = LogManager.getLogger(WebhookProcessor.class);


	@Override
	public <T> void processNotification(String extensionType, Map<String, Object> paramMap, ExtensionConfigBaseDto config, Integer eventId, String uniqueEventKey, RedissonCacheServiceImpl redisService, RMapCache<String, String> map, boolean testNotification, ExtensionConfigResponse<T> testNotificationResponseStatus) {
		
		// These steps sit outside the try, so an exception from the cast or the payload helpers
		// goes to the caller rather than into the status.
		WebhookExtensionDto configDto = (WebhookExtensionDto) config;
		
		JsonNode extJson = ExtensionConfigurationLoader.jsonMap.get(extensionType);
		paramMap = NotificationProcessorUtils.addFieldsInParamMap(configDto, paramMap);
		
		// Build JSON payload file with key and value	
		JsonNode destJson = NotificationProcessorUtils.payloadBuilder(extJson, eventId, paramMap);
		HttpRequestDto reqDto = NotificationProcessorUtils.makeHttpRequestDto(destJson, paramMap, null);
		 try {
             Map<String, String> res = HttpClient.httpsReqRes(reqDto, HttpClientConstant.POST_REQUEST);
             if(testNotification) {
				 new ResponseHandler(res, null, configDto, paramMap, eventId).processWebHookNotificationResponse(testNotificationResponseStatus);
             }  
			 else {
				 // Real sends give the handler a null event key, unlike the other processors,
				 // which pass the event key joined with the config id.
				 new ResponseHandler(res, null, config, paramMap, eventId).processResponse(redisService);
			 }
         } catch (IOException | GeneralSecurityException e) {
             logger.error("Error processing webhook notification for extension: " + extensionType, e);
             // Sets 404 on test and real sends alike. On a real send this is the response object
             // the dispatcher created for this config.
             testNotificationResponseStatus.setStatus(new Status(404,"Error in WebHook Url", e.getMessage()));
         }
	}

	@Override
	public List<ExtensionTypeEnum> getExtensionType() {
		return Arrays.asList(ExtensionTypeEnum.slack, ExtensionTypeEnum.webexteams, ExtensionTypeEnum.microsoftteams, ExtensionTypeEnum.zohocliq);
	}

	
}
