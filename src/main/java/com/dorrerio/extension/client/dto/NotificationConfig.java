package com.dorrerio.extension.client.dto;

import java.util.Map;

/**
 * A notification's custom messages, keyed by the id of the extension configuration they go to.
 */
public class NotificationConfig {
  private Map<String, String> customMessage;

  public Map<String, String> getCustomMessage() {
    return customMessage;
  }

  public void setCustomMessage(Map<String, String> customMessage) {
    this.customMessage = customMessage;
  }

  @Override
  public String toString() {
    return "NotificationConfig [customMessage=" + customMessage + "]";
  }
}
