/*
 * Holds one BigPanda extension config, the app key and token, as bean properties;
 * getExtensionTypeEnum ties it to the bigpanda type and toString masks the token.
 */
package com.dorrerio.extension.client.dto;

import com.dorrerio.extension.enums.ExtensionTypeEnum;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * BigPanda configuration: the integration's app key and the bearer token.
 */
public class BigPandaDto extends ExtensionConfigBaseDto {
  private String appKey;
  private String token;

  public String getAppKey() {
    return appKey;
  }

  public void setAppKey(String appKey) {
    this.appKey = appKey;
  }

  public String getToken() {
    return token;
  }

  public void setToken(String token) {
    this.token = token;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("BigPandaDto [appKey=");
    builder.append(appKey);
    // The token is a secret and is masked
    builder.append(", token=");
    // Null prints as null, so a missing token stays visible while a set one is hidden.
    builder.append(token == null ? null : "****");
    builder.append("]");
    return builder.toString();
  }

  /**
   * Hidden from Jackson, so the derived type set is neither written to nor read from JSON.
   */
  @JsonIgnore
  @Override
  public Set<ExtensionTypeEnum> getExtensionTypeEnum() {
    return Stream.of(ExtensionTypeEnum.bigpanda).collect(Collectors.toSet());
  }
}
