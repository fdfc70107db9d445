/*
 * Sends BigPanda notifications by building a payload from the loaded extension JSON and posting
 * it. For real alert events it first passes the cache map, the per-config event key and the
 * configured responseKey to ExtensionUtils before the payload is built. Test sends are judged by
 * the PagerDuty response handler; real sends hand the response, tagged with responseKey, to
 * processResponse for caching.
 */
package com.dorrerio.extension.sendNotification;

import com.dorrerio.accesscontrol.service.impl.RedissonCacheServiceImpl;
import com.dorrerio.extension.ExtensionConfigurationLoader;
import com.dorrerio.extension.client.dto.BigPandaDto;
import com.dorrerio.extension.client.dto.ExtensionConfigBaseDto;
import com.dorrerio.extension.client.dto.ExtensionConfigResponse;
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

public class BigPandaProcessor implements NotificationProcessor {

    private static final Logger logger = LogManager.getLogger(BigPandaProcessor.class);

    @Override
    public List<ExtensionTypeEnum> getExtensionType() {
        return Arrays.asList(ExtensionTypeEnum.bigpanda);
    }

    @Override
    public <T> void processNotification(String extensionType, Map<String, Object> paramMap,
            ExtensionConfigBaseDto config, Integer eventId, String uniqueEventKey,
            RedissonCacheServiceImpl redisService, RMapCache<String, String> map, boolean testNotification,
            ExtensionConfigResponse<T> testNotificationResponseStatus) {

        try {
            BigPandaDto configDto = (BigPandaDto) config;

            JsonNode extJson = ExtensionConfigurationLoader.jsonMap.get(extensionType);
            // A missing config only logs and returns, so a test's status object is left unset.
            if (extJson == null) {
                logger.error("No JSON configuration found for extension type: {}", extensionType);
                return;
            }

            // Config without responseKey gives null, which later makes processResponse skip all
            // cache work.
            String responseKey = extJson.has("responseKey") ? extJson.get("responseKey").asText() : null;
            // Event key "evt1" with config id 7 gives "evt1_7", the cache key for this event and
            // config.
            String generatedUniqueEventKey = uniqueEventKey + "_" + configDto.getId();

            // Runs before addFieldsInParamMap and payloadBuilder, so whatever it puts in paramMap
            // reaches the payload; tests and non-alert events skip it.
            if(!testNotification && eventId == ExtensionConstants.ALERT_EVENT_ID) {
            redisObjectDto redisObj = new redisObjectDto();
            ExtensionUtils.fillParamMapForResponseKey(
                    extJson,
                    paramMap,
                    map,
                    generatedUniqueEventKey,
                    redisObj,
                    responseKey);
            }

            paramMap = NotificationProcessorUtils.addFieldsInParamMap(configDto, paramMap);

            JsonNode destJson = NotificationProcessorUtils.payloadBuilder(extJson, eventId, paramMap);

            HttpRequestDto reqDto = NotificationProcessorUtils.makeHttpRequestDto(destJson, paramMap, responseKey);

            Map<String, String> response = HttpClient.httpsReqRes(reqDto, HttpClientConstant.POST_REQUEST);

            if (testNotification) {
                // Reuses the PagerDuty handler: success needs HTTP 202, an empty body sets
                // "Invalid Response", and any other code reports the raw body.
                new ResponseHandler(response, null, config, paramMap, eventId)
                    .processPagerDutyNotificationResponse(testNotificationResponseStatus);
            } else {
                // processResponse reads responseKey from this map; for an alert event it finds
                // that key's value anywhere in the JSON body and caches it, or deletes the cache
                // key when severity is Normal.
                response.put("responseKey", responseKey);
                new ResponseHandler(response, generatedUniqueEventKey, config, paramMap, eventId)
                    .processResponse(redisService);
            }

        } catch (IOException | GeneralSecurityException e) {
            // Failures set a 400 status only for tests; real sends are just logged.
            logger.error("Error processing big panda notification : {}", extensionType, e);
            if (testNotification) {
                testNotificationResponseStatus.setStatus(new Status(400, "Error", "Bad Request"));
            }
        } catch (Exception e) {
            logger.error("Unexpected error processing big panda notification: {}", e.getMessage(), e);
            if (testNotification) {
                testNotificationResponseStatus.setStatus(new Status(400, "Error", e.getMessage()));
            }
        }
    }
}
