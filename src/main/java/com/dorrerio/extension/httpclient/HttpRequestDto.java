package com.dorrerio.extension.httpclient;

import java.util.Map;

/**
 * One outgoing request for HttpClient.httpsReqRes. timeout is in seconds; zero or less means the
 * default of HttpClientConstant.CONNECTION_TIMEOUT_INTERVAL.
 */
public class HttpRequestDto {

	private String url;
	private Map<String, String> header;
	private String payload;
	private int timeout;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Map<String, String> getHeader() {
		return header;
	}

	public void setHeader(Map<String, String> header) {
		this.header = header;
	}

	public String getPayload() {
		return payload;
	}

	public void setPayload(String payload) {
		this.payload = payload;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * Header values are left out, since they carry credentials.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("HttpRequestDto [url=");
		builder.append(url);
		builder.append(", header=");
		builder.append(header == null ? null : header.keySet());
		builder.append(", payload=");
		builder.append(payload);
		builder.append(", timeout=");
		builder.append(timeout);
		builder.append("]");
		return builder.toString();
	}
}
