/*
 * Maps the two extension event kinds, alert and report, to numeric ids 3 and 4.
 */
package com.dorrerio.extension.enums;

public enum ExtensionEventID {
  
  ALERT(3),
  REPORT(4);

  private final int eventId;
  
  private ExtensionEventID(int eventId)
  {
    this.eventId = eventId;
  }

  public int getEventId() {
    return eventId;
  }
  
}
