/*
 * Holds one Jira extension config as bean properties: where the site is, who signs in, with which
 * API token, and into which project key. getExtensionTypeEnum ties the class to the jira type and
 * is hidden from Jackson, and toString masks the token.
 */
package com.dorrerio.extension.client.dto;

import com.dorrerio.extension.enums.ExtensionTypeEnum;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Jira configuration: the site URL, the user and API token, and the project issues go to.
 */
public class JiraDto extends ExtensionConfigBaseDto {
  private String url;
  private String username;
  private String accessToken;
  private String projectKey;

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getAccessToken() {
    return accessToken;
  }

  public void setAccessToken(String accessToken) {
    this.accessToken = accessToken;
  }

  public String getProjectKey() {
    return projectKey;
  }

  public void setProjectKey(String projectKey) {
    this.projectKey = projectKey;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("JiraDto [url=");
    builder.append(url);
    builder.append(", username=");
    builder.append(username);
    // The API token is a secret and is masked
    builder.append(", accessToken=");
    // Null prints as null, so the output tells a missing token from a set one without revealing
    // it.
    builder.append(accessToken == null ? null : "****");
    builder.append(", projectKey=");
    builder.append(projectKey);
    builder.append("]");
    return builder.toString();
  }

  @JsonIgnore
  @Override
  public Set<ExtensionTypeEnum> getExtensionTypeEnum() {
    // A new set on each call, holding only jira.
    return Stream.of(ExtensionTypeEnum.jira).collect(Collectors.toSet());
  }
}
