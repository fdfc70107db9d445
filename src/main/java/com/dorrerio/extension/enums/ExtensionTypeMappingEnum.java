/*
 * Pairs each extension type with a fixed mapping-name string, which getMapping returns.
 */
package com.dorrerio.extension.enums;

public enum ExtensionTypeMappingEnum {
	
	BIGPANDA("bigPanda_mapping"),
	WEBEXTEAMS("webexteams_mapping"),
	SERVICENOW("serviceNow_mapping"),
	SLACK("slack_mapping"),
	MICROSOFTEAMS("microsofteams_mapping"),
	PAGERDUTY("pagerDuty_mapping"),
	ZOHO("zoho_mapping");
	
	/**
	 * Set once per constant by the constructor, so each mapping string never changes at run time.
	 */
	private final String mapping;

	private ExtensionTypeMappingEnum(String mapping) {
		this.mapping = mapping;
	}

	public String getMapping() {
		return mapping;
	}
}
