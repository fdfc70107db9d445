/*
 * Carries one mutable string, responseKeyValue, set and read through its accessors and printed by
 * toString for logging or debugging.
 */
package com.dorrerio.extension.httpclient;

public class redisObjectDto {

	private String responseKeyValue;

	public String getResponseKeyValue() {
		return responseKeyValue;
	}

	public void setResponseKeyValue(String responseKeyValue) {
		this.responseKeyValue = responseKeyValue;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("redisObjectDto [responseKeyValue=");
		// An unset field is appended as the text null rather than throwing.
		builder.append(responseKeyValue);
		builder.append("]");
		return builder.toString();
	}

}
