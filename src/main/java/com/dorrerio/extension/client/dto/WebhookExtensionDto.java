/*
 * A config DTO shared by several chat extension types, each set up with a single webhook URL on
 * top of the base config fields.
 */
package com.dorrerio.extension.client.dto;

import com.dorrerio.extension.enums.ExtensionTypeEnum;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class WebhookExtensionDto extends ExtensionConfigBaseDto {
  private String webHookUrl;

  public String getWebHookUrl() {
    return webHookUrl;
  }

  public void setWebHookUrl(String webHookUrl) {
    this.webHookUrl = webHookUrl;
  }

  /**
   * Unlike PagerDutyDto, it also prints the inherited base fields name, selectedEvents, id and
   * extensionType.
   */
  @Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("WebhookExtensionDto [webHookUrl=");
		builder.append(webHookUrl);
		builder.append(", getName()=");
		builder.append(getName());
		builder.append(", getSelectedEvents()=");
		builder.append(getSelectedEvents());
		builder.append(", getId()=");
		builder.append(getId());
		builder.append(", getExtensionType()=");
		builder.append(getExtensionType());
		builder.append("]");
		return builder.toString();
	}

  @JsonIgnore
  @Override
  public Set<ExtensionTypeEnum> getExtensionTypeEnum() {
    // The four types slack, microsoftteams, webexteams and zohocliq all use this DTO.
    return Stream.of(ExtensionTypeEnum.slack, ExtensionTypeEnum.microsoftteams, ExtensionTypeEnum.webexteams, ExtensionTypeEnum.zohocliq).collect(Collectors.toSet());
  }
}
