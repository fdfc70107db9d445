/*
 * Dispatches a monitoring event to each extension configured to receive it, running every send on
 * a shared thread pool. The static block reads pool sizes, loads extension templates and configs,
 * and creates the one cache service all processors share; it runs before any method here. The
 * fire-and-forget dispatcher picks configs from the caller's notification list or, without one, by
 * event id. The waiting dispatcher picks by event id and returns each config's response object
 * once all sends finish. A third entry point runs one test send on the caller's thread.
 */
package com.dorrerio.extension.sendNotification;

import com.dorrerio.accesscontrol.service.impl.RedissonCacheServiceImpl;
import com.dorrerio.extension.ExtensionConfigurationLoader;
import com.dorrerio.extension.client.dto.ExtensionConfigBaseDto;
import com.dorrerio.extension.client.dto.ExtensionConfigResponse;
import com.dorrerio.extension.client.dto.NotificationConfig;
import com.dorrerio.extension.factory.NotificationProcessorFactory;
import com.dorrerio.extension.utils.ExtensionUtils;
import com.dorrerio.extension.utils.NotificationProcessorUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.redisson.api.RMapCache;

public class SendNotification {
	
	private static final Logger logger = LogManager.getLogger(SendNotification.class);
	/**
	 * The unbounded LinkedBlockingQueue means ThreadPoolExecutor never grows past the core size,
	 * and the abort policy rejects tasks only after shutdown.
	 */
	private static final ExecutorService notificationThreadPool;
	private static final RedissonCacheServiceImpl redisService;
	static {
	logger.info("Coming in static block in sendNotification for intializing values");
	// The casts below need an Integer for "min" and "max" and a Long for "aliveTime", or they
	// throw ClassCastException. A throw anywhere in this block leaves the class uninitialized and
	// every later use of it failing.
	final	Map<String, Object> threadPoolConfig = ExtensionUtils.fillInitialValuesForNotificationThreadPool();
		
		// Fills the template and config maps that the filters below and every processor read.
		ExtensionConfigurationLoader.initialize();

		notificationThreadPool = new ThreadPoolExecutor((int)threadPoolConfig.get("min"),(int)threadPoolConfig.get("max"),
				(long)threadPoolConfig.get("aliveTime"), TimeUnit.SECONDS,
				new LinkedBlockingQueue<>(), Executors.defaultThreadFactory(), new ThreadPoolExecutor.AbortPolicy());
		// Created once and passed to every processor call from this class.
		redisService = new RedissonCacheServiceImpl(10080L, "Extension_event");
	}
	
	public static void sendNotification(Map<String, Object> paramMap, Integer eventId, String uniqueEventKey, List<NotificationConfig> notificationConfigList) {
	    logger.debug("Method called for Event ID {} with unique Event Key {} ", eventId, uniqueEventKey); 
		// A null map is only logged; it is still passed on, so processors receive null.
		RMapCache<String, String> map = redisService.retrieveRMapCache();
		if (map == null) {
			logger.debug("First time notification processing for key {} event ID {}", uniqueEventKey, eventId);
		} else {
			logger.debug("Already in Cache, Same notification processing for key {} event ID {}", uniqueEventKey, eventId);
		}
		Map<String, ExtensionConfigBaseDto> configListMap = null;		
		// With a notification list, a global config is kept when any notification's custom-message
		// map has a non-null entry for its id, and matches from all notifications are merged by
		// key. If A names ids 1 and 2 and B names 2 and 3, configs 1, 2 and 3 are each sent once.
		// Null entries in the list are skipped.
		if(notificationConfigList != null && notificationConfigList.size() > 0) {
			configListMap = new HashMap<>();
			for(NotificationConfig notification : notificationConfigList) {
				logger.debug("notification  : {}", notification); 
				if(notification != null) {
					Map<String, ExtensionConfigBaseDto> filteredMap = ExtensionConfigurationLoader.configListMap
			                .entrySet()
			                .stream()
			                .filter(entry -> notification.getCustomMessage().get(entry.getValue().getId()) != null)
			                .collect(Collectors.toMap(
			                        entry -> entry.getKey(),  
			                        entry -> entry.getValue(), 
			                        (existing, replacement) -> existing, 
			                        HashMap::new 
			                ));
					logger.debug("filteredMap: {}", filteredMap); 
					if(filteredMap.size() > 0) {
						configListMap.putAll(filteredMap);
					}else {
						logger.debug("This extension: {} is not found in the global extension configurations. Skipping notification.", notification); 
					}
				}
			}
			logger.debug("Filter after using notification configListMap: {}", configListMap); 
		}
		else {
			// Without a list, configs are chosen by whether they subscribe to this event id.
			configListMap = ExtensionConfigurationLoader.configListMap.entrySet().stream()
				    .filter(entry -> NotificationProcessorUtils.hasEventId(entry.getValue(), eventId))
				    .collect(Collectors.toMap(
				        Map.Entry::getKey,           
				        Map.Entry::getValue,         
				        (existing, replacement) -> existing,  
				        HashMap::new                  
				    ));
			logger.debug("configListMap after filter on the basis of event id : {}", configListMap); 
		}
				
		ConcurrentHashMap<String, ExtensionConfigResponse> concurrentConfigMap = new ConcurrentHashMap<>();
		configListMap.forEach((key, config) -> {	
								
			// Returns without waiting for the tasks. Exceptions thrown by a processor stay in the
			// unread Future. Every task gets its own copy of paramMap, since the processors add the
			// config's fields to it.
			notificationThreadPool.submit(() -> {
				ExtensionConfigResponse notificationResponseStatus = new ExtensionConfigResponse<>();
				// The object is registered before the processor runs, and the same object is
				// handed to it to fill.
				concurrentConfigMap.putIfAbsent(key, notificationResponseStatus);
				NotificationProcessor processor = NotificationProcessorFactory.getNotificationProcessor(config.getExtensionType());
				processor.processNotification(config.getExtensionType(), new HashMap<>(paramMap), config, eventId, uniqueEventKey, redisService, map, false, notificationResponseStatus);});
		});
	}
	
	/**
	 * Blocks until every selected send has ended and returns config key to response object. An
	 * event id matched by no config returns an empty map at once.
	 */
	public static ConcurrentHashMap<String, ExtensionConfigResponse> sendNotificationGetResponse(Map<String, Object> paramMap, Integer eventId, String uniqueEventKey) {
	    logger.debug("Method called for Event ID {} with unique Event Key {}", eventId, uniqueEventKey);
	    
	    ConcurrentHashMap<String, ExtensionConfigResponse> concurrentConfigMap = new ConcurrentHashMap<>();
		RMapCache<String, String> map = redisService.retrieveRMapCache();
		
	    if (map == null) {
	        logger.debug("First time notification processing for key {} event ID {}", uniqueEventKey, eventId);
	    } else {
	        logger.debug("Already in cache. Notification processing for key {} event ID {}", uniqueEventKey, eventId);
	    }

	    Map<String, ExtensionConfigBaseDto> configListMap = ExtensionConfigurationLoader.configListMap
	            .entrySet()
	            .stream()
	            .filter(e -> NotificationProcessorUtils.hasEventId(e.getValue(), eventId))
	            .collect(Collectors.toMap(
	                    Map.Entry::getKey,
	                    Map.Entry::getValue,
	                    (existing, replacement) -> existing,
	                    HashMap::new
	            ));

	    logger.debug("Filtered configListMap based on eventId: {}", configListMap);


	    if (configListMap == null || configListMap.isEmpty()) {
	        logger.debug("No eligible extensions found for event ID {}", eventId);
	        return concurrentConfigMap;
	    }


	    List<Future<?>> futures = new ArrayList<>();

	    for (Map.Entry<String, ExtensionConfigBaseDto> entry : configListMap.entrySet()) {

	        String key = entry.getKey();
	        ExtensionConfigBaseDto config = entry.getValue();

	        Future<?> future = notificationThreadPool.submit(() -> {
	            // Catching inside the task keeps one failing processor from disturbing the rest,
	            // so the waits below normally end without an exception.
	            try {
	            	
	                ExtensionConfigResponse response = new ExtensionConfigResponse<>();
	                // Because the entry is added before processing, the returned map holds an
	                // object for each submitted config even if its processor throws.
	                concurrentConfigMap.putIfAbsent(key, response);

	                NotificationProcessor processor =
	                        NotificationProcessorFactory.getNotificationProcessor(config.getExtensionType());

	                processor.processNotification(
	                        config.getExtensionType(),
	                        new HashMap<>(paramMap),
	                        config,
	                        eventId,
	                        uniqueEventKey,
	                        redisService,
	                        map,
	                        false,
	                        response
	                );

	                logger.debug("Notification processed successfully for extension {}", key);

	            } catch (Exception ex) {
	                logger.error("Error processing notification for extension {}", key, ex);
	            }
	        });

	        futures.add(future);
	    }


	    // Waits in submission order: with three configs, the method returns only after all three
	    // tasks have ended.
	    for (Future<?> future : futures) {
	        try {
	            future.get();
	        } catch (Exception e) {
	            logger.error("Error while waiting for notification execution", e);
	        }
	    }

	    logger.debug("All notification executions completed for event ID {}", eventId);

	    return concurrentConfigMap;
	}

	
	/**
	 * Test send: runs on the caller's thread with empty parameters, no event key, no cache map and
	 * the test flag set, and reports only through responseStatus.
	 */
	public static <T> void sendNotification(ExtensionConfigBaseDto configMessage, Integer eventId,  ExtensionConfigResponse<T> responseStatus) {
		NotificationProcessor processor = NotificationProcessorFactory.getNotificationProcessor(configMessage.getExtensionType());
		processor.processNotification(configMessage.getExtensionType(), new HashMap<>(), configMessage, eventId, null, redisService, null, true, responseStatus);
	}
	
	
	/**
	 * Invoking main initializes this class first, so the static block's pool, loaders and cache
	 * client all exist before the call below.
	 */
	public static void main(String[] args) {
		ExtensionUtils.fillInitialValuesForNotificationThreadPool();
		// The cache client's threads are not daemons and would keep the run alive.
		System.exit(0);
	}

}
