/*
 * Sends a fixed JSON POST to the URL held in a code analyzer extension config. In test mode, it
 * turns the HTTP outcome into a status message on the caller's response object. The processor
 * registers only for the codeanalyzer extension type. In test mode every outcome, failures
 * included, is reported as status 200 "Success", and the real result is carried only in the
 * message text; otherwise errors are just logged.
 */
package com.dorrerio.extension.sendNotification;

import com.dorrerio.accesscontrol.service.impl.RedissonCacheServiceImpl;
import com.dorrerio.extension.client.dto.CodeAnalyzerConfigDto;
import com.dorrerio.extension.client.dto.ExtensionConfigBaseDto;
import com.dorrerio.extension.client.dto.ExtensionConfigResponse;
import com.dorrerio.extension.client.dto.Status;
import com.dorrerio.extension.constant.HttpClientConstant;
import com.dorrerio.extension.enums.ExtensionTypeEnum;
import com.dorrerio.extension.httpclient.HttpClient;
import com.dorrerio.extension.httpclient.HttpRequestDto;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.redisson.api.RMapCache;

public class CodeAnalyzerNotificationProcessor implements NotificationProcessor {

	private static final Logger logger = LogManager.getLogger(CodeAnalyzerNotificationProcessor.class);
	private static final int TIMEOUT = 30_000;

	@Override
	public List<ExtensionTypeEnum> getExtensionType() {
		return Arrays.asList(ExtensionTypeEnum.codeanalyzer);
	}

	@Override
	public <T> void processNotification(String extensionType, Map<String, Object> paramMap, ExtensionConfigBaseDto config,
			Integer eventId, String uniqueEventKey, RedissonCacheServiceImpl redisService, RMapCache<String, String> map,
			boolean testNotification, ExtensionConfigResponse<T> testNotificationResponseStatus) {
		try {
			// If config is some other subtype, this cast throws ClassCastException, which the
			// general Exception handler below logs instead of propagating.
			CodeAnalyzerConfigDto configDto = (CodeAnalyzerConfigDto) config;

			String apiUrl = configDto.getUrl();

			Map<String, String> headers = new HashMap<>();
			headers.put("Content-Type", "application/json");

			String payload = "{ \"message\": \"Code Analyzer Test Trigger\" }";

			HttpRequestDto reqDto=new HttpRequestDto();
			reqDto.setUrl(apiUrl);
			reqDto.setHeader(headers);
			reqDto.setPayload(payload);
			reqDto.setTimeout(TIMEOUT);

			Map<String, String> response = HttpClient.httpsReqRes(reqDto, HttpClientConstant.POST_REQUEST);

			if (testNotification) {
				String statusMessage;

				try {
					// A missing code defaults to "500", so an empty response map yields "FAILED
					// (HTTP 500): No response body".
					int statusCode = Integer.parseInt(response.getOrDefault("httpResonseCode", "500"));
					String message = response.getOrDefault("response", "No response body");

					// Only 2xx counts as success: 204 passes, while 302 or 404 are reported as
					// failures with their code.
					if (statusCode >= 200 && statusCode < 300) {
						statusMessage = "Code Analyzer executed successfully: " + message;
					} else {
						statusMessage = "Code Analyzer execution FAILED (HTTP " + statusCode + "): " + message;
					}

				} catch (NumberFormatException e) {
					// Reached when the code text is present but not an integer.
					statusMessage = "Code Analyzer execution FAILED: Invalid response code";
				}

				// The status code stays 200 whatever happened, so callers must read the message to
				// tell success from failure.
				testNotificationResponseStatus.setStatus(
						new Status(200, "Success", statusMessage)
						);
			}

		} catch (IOException | GeneralSecurityException e) {
			// Covers network and TLS errors thrown by the HTTP call itself.
			logger.error("Error processing Code Analyzer notification: {}", extensionType, e);

			if (testNotification) {
				testNotificationResponseStatus.setStatus(
						new Status(200, "Success",
								"Code Analyzer execution FAILED: " + e.getMessage())
						);
			}

		} catch (Exception e) {
			logger.error("Unexpected error processing Code Analyzer notification", e);

			if (testNotification) {
				testNotificationResponseStatus.setStatus(
						new Status(200, "Success",
								"Unexpected error while executing Code Analyzer: " + e.getMessage())
						);
			}
		}
	}

}
