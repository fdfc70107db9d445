/*
 * Runs one pass from the command line. It stores the JSON config file given as the only argument
 * and raises a sample alert through SendNotification, printing the keys of the map that comes
 * back. It then sends to each config now in ExtensionConfigurationLoader.configListMap in turn and
 * prints each status.
 */
package com.dorrerio.extension.example;

import com.dorrerio.extension.ExtensionConfigurationLoader;
import com.dorrerio.extension.client.dto.ExtensionConfigBaseDto;
import com.dorrerio.extension.client.dto.ExtensionConfigResponse;
import com.dorrerio.extension.constant.ExtensionConfigCollection;
import com.dorrerio.extension.enums.ExtensionEventID;
import com.dorrerio.extension.sendNotification.SendNotification;
import com.dorrerio.extension.utils.ExtensionUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * Does the application's part: stores one extension config, raises one alert through every config
 * that subscribes to alerts, then presses "test" on each loaded config.
 * Usage: SendAlertExample <config.json>
 */
public class SendAlertExample {

  public static void main(String[] args) throws Exception {
    // The whole file is read as one string; with no argument, args[0] throws before anything is
    // stored.
    String config = Files.readString(Path.of(args[0]));
    System.out.println("Stored: " + ExtensionUtils.insert(ExtensionConfigCollection.Cav_Extension_Config_Collection, config));

    Map<String, Object> alert = new HashMap<>();
    alert.put("severity", "Critical");
    alert.put("rule_name", "cpu_high");
    alert.put("subject", "WebTier>Server1");
    alert.put("event_time", "12/17/2026 10:00:00");
    alert.put("rule_msg", "CPU utilization is above 90%");
    alert.put("value", "CPU Utilization(Pct):93.5");
    alert.put("status", "Continuous");
    int alertId = ExtensionEventID.ALERT.getEventId();
    Map<String, ExtensionConfigResponse> handled = SendNotification.sendNotificationGetResponse(alert, alertId, "example-alert-1");
    System.out.println("Alert handled by configs: " + handled.keySet());

    // The map holds what the loader has loaded so far; nothing here waits for the config just
    // inserted to arrive in it.
    for (ExtensionConfigBaseDto loaded : ExtensionConfigurationLoader.configListMap.values()) {
      // A fresh response per config, so one send's status never shows under the next config's
      // name.
      ExtensionConfigResponse<Object> response = new ExtensionConfigResponse<>();
      SendNotification.sendNotification(loaded, alertId, response);
      System.out.println("Test send to " + loaded.getName() + " (" + loaded.getExtensionType() + "): " + response.getStatus());
    }
    // System.exit stops the JVM even if non-daemon threads are still running.
    System.exit(0);
  }
}
