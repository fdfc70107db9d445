/*
 * Holds one Code Analyzer extension config, a single URL, as a bean property; getExtensionTypeEnum
 * ties it to the codeanalyzer type.
 */
package com.dorrerio.extension.client.dto;

import com.dorrerio.extension.enums.ExtensionTypeEnum;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Code Analyzer configuration: the URL that a trigger message is posted to.
 */
public class CodeAnalyzerConfigDto extends ExtensionConfigBaseDto {
  private String url;

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("CodeAnalyzerConfigDto [url=");
    builder.append(url);
    builder.append("]");
    return builder.toString();
  }

  /**
   * Hidden from Jackson, so the computed type set stays out of the JSON and url simply joins the
   * base fields.
   */
  @JsonIgnore
  @Override
  public Set<ExtensionTypeEnum> getExtensionTypeEnum() {
    return Stream.of(ExtensionTypeEnum.codeanalyzer).collect(Collectors.toSet());
  }
}
