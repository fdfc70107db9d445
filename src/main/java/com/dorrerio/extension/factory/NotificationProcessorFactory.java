/*
 * Maps each extension type to the concrete processor class that handles it, then builds a fresh
 * processor per request. The static block runs init, which scans the sendNotification package for
 * NotificationProcessor subtypes and skips abstract ones. It instantiates each remaining class
 * only to ask which types it serves, and records the class under each of them. The map is filled
 * in a local variable and assigned to the volatile field only when complete, so readers never see
 * it half built.
 */
package com.dorrerio.extension.factory;

import com.dorrerio.extension.enums.ExtensionTypeEnum;
import com.dorrerio.extension.sendNotification.NotificationProcessor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.reflections.Reflections;

public class NotificationProcessorFactory {

	private static volatile Map<ExtensionTypeEnum, Class<? extends NotificationProcessor>> map;
	private final static Logger logger = LogManager.getLogger(NotificationProcessorFactory.class);

	static {
		init();
	}

	public static NotificationProcessor getNotificationProcessor(String extensionType) {

		// valueOf throws IllegalArgumentException for a name that is not an exact constant, and
		// NullPointerException on null.
		ExtensionTypeEnum extensionTypeEnum = ExtensionTypeEnum.valueOf(extensionType);
		try {
			// A type that no processor claims gives null from map.get, so this call throws
			// NullPointerException instead of returning null.
			return map.get(extensionTypeEnum).getDeclaredConstructor().newInstance();
		} catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
			e.printStackTrace();
		}
		// Reached only when reflective construction fails; the caller gets null after the stack
		// trace is printed.
		return null;
	}

	/**
	 * This method is used to initialize values of map
	 */
	public static void init() {
		// Double check pattern is used to provide thread safe initialization of
		// variable map
		if (map == null) {
			synchronized (NotificationProcessorFactory.class) {
				if (map == null) {
					NotificationProcessor processor = null;
					Map<ExtensionTypeEnum, Class<? extends NotificationProcessor>> tmpProcessorClassMap = new HashMap<>();
					Reflections reflections = new Reflections("com.dorrerio.extension.sendNotification");

					Set<Class<? extends NotificationProcessor>> processorClasses = reflections.getSubTypesOf(NotificationProcessor.class);

					for (Class<? extends NotificationProcessor> processorClass : processorClasses) {

						// Continue for abstract classes
						if (Modifier.isAbstract(processorClass.getModifiers())) continue;

						try {
							// Creating instance of subclass to know Extension type
							// as we can not create an instance of abstract class
							processor = processorClass.getDeclaredConstructor().newInstance();
						} catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
							e.printStackTrace();
							// A subclass without a usable no-argument constructor aborts the whole
							// scan; when this runs from the static block, the class fails to
							// initialize.
							throw new IllegalArgumentException(e.getMessage(), e);
						}

						Iterator<ExtensionTypeEnum> itr = processor.getExtensionType().iterator();
						while (itr.hasNext()) {
							// If two classes claim the same type, the later one wins, and that
							// order depends on set iteration.
							tmpProcessorClassMap.put(itr.next(), processorClass);
						}
					}
					map = tmpProcessorClassMap;
				}
				logger.trace("All notification processor classes stored with respect to notification type: {}", map);
			}
		}
	}
}
