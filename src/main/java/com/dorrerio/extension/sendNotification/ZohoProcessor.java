/*
 * A notification processor tied to the zoho extension type: getExtensionType reports that single
 * type, and processNotification takes the event, config, cache and test-response arguments but
 * leaves all of them untouched.
 */
package com.dorrerio.extension.sendNotification;

import com.dorrerio.accesscontrol.service.impl.RedissonCacheServiceImpl;
import com.dorrerio.extension.client.dto.ExtensionConfigBaseDto;
import com.dorrerio.extension.client.dto.ExtensionConfigResponse;
import com.dorrerio.extension.enums.ExtensionTypeEnum;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.redisson.api.RMapCache;

public class ZohoProcessor implements NotificationProcessor{

	@Override
	public List<ExtensionTypeEnum> getExtensionType() {
		// Arrays.asList returns a fixed-size list, so callers cannot add entries to or remove
		// entries from the returned list.
		return Arrays.asList(ExtensionTypeEnum.zoho);
	}

	@Override
	public <T> void processNotification(String extensionType, Map<String, Object> paramMap,
			ExtensionConfigBaseDto config, Integer eventId, String uniqueEventKey, RedissonCacheServiceImpl redisService,
			RMapCache<String, String> map, boolean testNotification,
			ExtensionConfigResponse<T> testNotificationResponseStatus) {
		
	}

}
