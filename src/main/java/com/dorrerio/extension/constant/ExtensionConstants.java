/*
 * Declares a slash separator and an integer event id as shared constants.
 */
package com.dorrerio.extension.constant;

public interface ExtensionConstants {

	public final String Forward_slash = "/";
	public final int ALERT_EVENT_ID = 3;
}
