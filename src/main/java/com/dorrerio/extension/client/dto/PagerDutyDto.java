/*
 * A config DTO for the pagerduty extension type that adds a routing key and a client URL to the
 * base config fields.
 */
package com.dorrerio.extension.client.dto;

import com.dorrerio.extension.enums.ExtensionTypeEnum;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class PagerDutyDto extends ExtensionConfigBaseDto {
  private String routingKey;
  private String clientUrl;

  public String getRoutingKey() {
    return routingKey;
  }

  public void setRoutingKey(String routingKey) {
    this.routingKey = routingKey;
  }

  public String getClientUrl() {
    return clientUrl;
  }

  public void setClientUrl(String clientUrl) {
    this.clientUrl = clientUrl;
  }


  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("PagerDutyDto [routingKey=");
    // The routing key is a secret and is masked so it never reaches the logs
    builder.append(routingKey == null ? null : "****");
    builder.append(", clientUrl=");
    builder.append(clientUrl);
    builder.append("]");
    return builder.toString();
  }

  @JsonIgnore
  @Override
  public Set<ExtensionTypeEnum> getExtensionTypeEnum() {
    // Reports only pagerduty, unlike webhook DTOs, which cover several chat types.
    return Stream.of(ExtensionTypeEnum.pagerduty).collect(Collectors.toSet());
  }
}
