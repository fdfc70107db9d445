/*
 * Holds one Azure DevOps extension config as plain bean properties that Jackson can read and
 * write: the service URL, organization and project, how to authenticate, and the work item type.
 * getExtensionTypeEnum ties the class to the azuredevops type, and toString keeps the access token
 * out of logs.
 */
package com.dorrerio.extension.client.dto;

import com.dorrerio.extension.enums.ExtensionTypeEnum;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Azure DevOps configuration. authType is "PAT", with accessToken holding the personal access
 * token, or "MANAGED_IDENTITY", where a token is fetched for each send. workItem names the work
 * item type, such as "Bug".
 */
public class AzureDevopsDto extends ExtensionConfigBaseDto {
  private String url;
  private String organization;
  private String project;
  private String authType;
  private String accessToken;
  private String workItem;

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public String getOrganization() {
    return organization;
  }

  public void setOrganization(String organization) {
    this.organization = organization;
  }

  public String getProject() {
    return project;
  }

  public void setProject(String project) {
    this.project = project;
  }

  public String getAuthType() {
    return authType;
  }

  public void setAuthType(String authType) {
    this.authType = authType;
  }

  public String getAccessToken() {
    return accessToken;
  }

  public void setAccessToken(String accessToken) {
    this.accessToken = accessToken;
  }

  public String getWorkItem() {
    return workItem;
  }

  public void setWorkItem(String workItem) {
    this.workItem = workItem;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("AzureDevopsDto [url=");
    builder.append(url);
    builder.append(", organization=");
    builder.append(organization);
    builder.append(", project=");
    builder.append(project);
    builder.append(", authType=");
    builder.append(authType);
    // The token is a secret and is masked
    builder.append(", accessToken=");
    // A null token still prints as null, so the output shows whether a token is set without
    // showing it.
    builder.append(accessToken == null ? null : "****");
    builder.append(", workItem=");
    builder.append(workItem);
    builder.append("]");
    return builder.toString();
  }

  @JsonIgnore
  @Override
  public Set<ExtensionTypeEnum> getExtensionTypeEnum() {
    // Builds a new one-element set on each call, holding only azuredevops.
    return Stream.of(ExtensionTypeEnum.azuredevops).collect(Collectors.toSet());
  }
}
