/*
 * Declares two shared string constants used as named keys; interface fields are implicitly public,
 * static and final.
 */
package com.dorrerio.extension.constant;

public interface ExtensionConfigCollection {

	public final String Cav_Extension_Config_Collection = "cav_extension_config_collection";
	public final String Notification_Thread_Pool_Settings = "NotificationSettings";
}
