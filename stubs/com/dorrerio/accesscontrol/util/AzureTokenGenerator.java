package com.dorrerio.accesscontrol.util;

import com.dorrerio.accesscontrol.dto.AzureTokenDto;
import com.dorrerio.stubs.Setting;

/**
 * Plain stand-in for the Azure sign-in: no identity service is asked. It hands out the
 * AZURE_ACCESS_TOKEN setting as the token for every resource, or null when that is not set.
 */
public class AzureTokenGenerator {

  public static String getToken(AzureTokenDto tokenDto, String tenantId, String clientId, String clientSecret, String resource, int retry) {
    return Setting.get("AZURE_ACCESS_TOKEN", null);
  }
}
