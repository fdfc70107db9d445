package com.dorrerio.extension.sendNotification;

import com.dorrerio.accesscontrol.service.impl.RedissonCacheServiceImpl;
import com.dorrerio.extension.client.dto.ExtensionConfigBaseDto;
import com.dorrerio.extension.client.dto.ExtensionConfigResponse;
import com.dorrerio.extension.enums.ExtensionTypeEnum;

import java.util.List;
import java.util.Map;

import org.redisson.api.RMapCache;

/**
 * Implementations are looked up by extension type through NotificationProcessorFactory. For test
 * sends uniqueEventKey and map are null, and the result goes into testNotificationResponseStatus.
 */
public interface NotificationProcessor {

	// Retrieves the types of extension this processor handles
	List<ExtensionTypeEnum> getExtensionType();

	// Processes the notification, generates and sends a message based on the
	// configuration and JSON template
	<T> void processNotification(String extensionType, Map<String, Object> paramMap, ExtensionConfigBaseDto config, Integer eventId,
			String uniqueEventKey, RedissonCacheServiceImpl redisService, RMapCache<String, String> map,
			boolean testNotification, ExtensionConfigResponse<T> testNotificationResponseStatus);
}
