package com.dorrerio.extension.client.dto;

/**
 * One event a configuration subscribes to, such as 3 for an alert.
 */
public class EventsDto {
  private Integer eventId;

  public Integer getEventId() {
    return eventId;
  }

  public void setEventId(Integer eventId) {
    this.eventId = eventId;
  }

  @Override
  public String toString() {
    return "EventsDto [eventId=" + eventId + "]";
  }
}
