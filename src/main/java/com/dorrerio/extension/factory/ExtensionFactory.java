package com.dorrerio.extension.factory;

import com.dorrerio.extension.client.dto.ExtensionConfigBaseDto;
import com.dorrerio.extension.enums.ExtensionTypeEnum;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.reflections.Reflections;

/**
 * Maps each extension type to the config DTO class that declares it, found once by scanning the
 * classpath.
 */
public class ExtensionFactory {

	private static final Logger logger = LogManager.getLogger(ExtensionFactory.class);
	/**
	 * Null until the first lookup; volatile so a thread that sees the map also sees the entries
	 * filled before it was published.
	 */
	private static volatile Map<ExtensionTypeEnum, Class<? extends ExtensionConfigBaseDto>> messageClassMap = null;

	/**
	 * This method returns concrete class of {@link ExtensionConfigBaseDto}.
	 * 
	 * @return {@link ExtensionConfigBaseDto}
	 */
	public static Class<? extends ExtensionConfigBaseDto> getMessageClass(ExtensionTypeEnum extensionType) {
		// Returns null for a type that no scanned DTO subclass declares.
		initializeMessageClass();
		return messageClassMap.get(extensionType);
	}

	/**
	 * This method is used to return values {@link ExtensionConfigBaseDto}
	 */
	public static Map<ExtensionTypeEnum, Class<? extends ExtensionConfigBaseDto>> getAllMessageClass() {
		initializeMessageClass();
		// Callers get the shared map itself, so changes to it affect every later lookup.
		return messageClassMap;
	}

	/**
	 * This method is used to initialize values of messageClassMap
	 */
	private static void initializeMessageClass() {

		// Double check pattern is used to provide thread safe initialization of
		// variable messageClassMap
		if (messageClassMap == null) {

			synchronized (ExtensionFactory.class) {

				if (messageClassMap == null) {

					ExtensionConfigBaseDto ext = null;
					Map<ExtensionTypeEnum, Class<? extends ExtensionConfigBaseDto>> tmpMessageClassMap = new HashMap<>();
					// Only this package is scanned; subclasses placed elsewhere are never
					// registered.
					Reflections reflections = new Reflections("com.dorrerio.extension.client.dto");

					Set<Class<? extends ExtensionConfigBaseDto>> messageClasses = reflections.getSubTypesOf(ExtensionConfigBaseDto.class);

					for (Class<? extends ExtensionConfigBaseDto> messageClass : messageClasses) {

						// Continue for abstract classes
						if (Modifier.isAbstract(messageClass.getModifiers())) continue;

						try {
							// Creating instance of subclass to know Extension type
							// as we can not create an instance of abstract class
							ext = messageClass.getDeclaredConstructor().newInstance();
						} catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
							// Every concrete subclass needs an accessible no-argument constructor.
							// One failure aborts the whole scan and leaves the map null, so the
							// next call scans again.
							throw new IllegalArgumentException("Error instantiating ExtensionConfigBaseDto subclass", e);
						}

						Iterator<ExtensionTypeEnum> itr = ext.getExtensionTypeEnum().iterator();
						while (itr.hasNext()) {
							// If two classes declare the same type, the one iterated last wins.
							tmpMessageClassMap.put(itr.next(), messageClass);
						}
					}
					// Assigned only after filling, so other threads never see a partial map.
					messageClassMap = tmpMessageClassMap;
				}

				logger.trace("All notification message classes stored with respect to notification type: {}", messageClassMap);
			}
		}
	}
}
