package com.dorrerio.extension.client.dto;

import com.dorrerio.extension.enums.ExtensionTypeEnum;

import java.util.List;
import java.util.Set;

/**
 * Fields shared by every extension configuration. extensionType holds the ExtensionTypeEnum
 * constant name, such as "slack"; each subclass names the types it serves.
 */
public abstract class ExtensionConfigBaseDto {
  private String id;
  private String name;
  private String extensionType;
  private List<EventsDto> selectedEvents;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getExtensionType() {
    return extensionType;
  }

  public void setExtensionType(String extensionType) {
    this.extensionType = extensionType;
  }

  public List<EventsDto> getSelectedEvents() {
    return selectedEvents;
  }

  public void setSelectedEvents(List<EventsDto> selectedEvents) {
    this.selectedEvents = selectedEvents;
  }

  public abstract Set<ExtensionTypeEnum> getExtensionTypeEnum();
}
