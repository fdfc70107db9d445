/*
 * Tests ExtensionUtils against the config database that TestSupport.init opens. Configs make a
 * full round trip through insert, lookup by field and by type, update and delete. Failed reads are
 * told apart from empty ones, and the notification thread pool settings are read from
 * NotificationSettings with per-field defaults.
 */
package com.dorrerio.extension.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrerio.extension.TestSupport;
import com.dorrerio.extension.client.dto.ExtensionConfigBaseDto;
import com.dorrerio.extension.client.dto.WebhookExtensionDto;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ExtensionUtilsTest {

  private static final String COLLECTION = TestSupport.COLLECTION;

  @BeforeAll
  static void start() {
    TestSupport.init();
  }

  @Test
  void configStoreHelpersReadAndWriteTheConfigDatabase() {
    // The Java literal holds JSON escapes, so the stored name is Ops "night" channel, and that
    // unescaped text is what findByFilter is given.
    String name = "Ops \\\"night\\\" channel";
    String doc = "{\"name\":\"" + name + "\",\"extensionType\":\"slack\",\"webHookUrl\":\"http://hooks/1\",\"selectedEvents\":[{\"eventId\":3}]}";
    String id = (String) ExtensionUtils.insert(COLLECTION, doc).get("id");

    List<WebhookExtensionDto> found = ExtensionUtils.findByFilter(WebhookExtensionDto.class, "name", List.of("Ops \"night\" channel"), COLLECTION);
    assertEquals(1, found.size());
    WebhookExtensionDto dto = found.get(0);
    assertEquals(id, dto.getId());
    assertEquals("http://hooks/1", dto.getWebHookUrl());
    assertEquals(3, dto.getSelectedEvents().get(0).getEventId());
    List<ExtensionConfigBaseDto> slackConfigs = ExtensionUtils.getConfigByType("slack");
    assertTrue(slackConfigs.stream().anyMatch(c -> c.getId().equals(id)));

    dto.setWebHookUrl("http://hooks/2");
    // Nulling the id checks that convertTOJSON leaves out a null id, so the document sent to
    // update has no "id" member.
    dto.setId(null);
    String json = ExtensionUtils.convertTOJSON(dto);
    assertFalse(json.contains("\"id\""));
    assertEquals(true, ExtensionUtils.update(COLLECTION, id, json).get("status"));
    // The filter uses extended JSON $oid so the hex id matches the stored ObjectId.
    JSONArray byId = ExtensionUtils.getAllConfig(COLLECTION, "{\"_id\": {\"$oid\": \"" + id + "\"}}");
    WebhookExtensionDto updated = ExtensionUtils.mapToClass(WebhookExtensionDto.class, byId.get(0).toString());
    // The id still comes back after the update because mapToClass reads it from the stored _id.
    assertEquals(id, updated.getId());
    assertEquals("http://hooks/2", updated.getWebHookUrl());

    ExtensionUtils.deleteAll(COLLECTION, List.of(id));
    assertTrue(ExtensionUtils.getAllConfig(COLLECTION, "{\"_id\": {\"$oid\": \"" + id + "\"}}").isEmpty());
  }

  @Test
  void failedReadsAreToldApartFromEmptyOnes() throws Exception {
    // A read that fails comes back as a single element with status false; the helper must give
    // null for it but an empty list for a truly empty array.
    JSONArray failed = (JSONArray) new JSONParser().parse("[{\"status\": false, \"message\": \"down\"}]");
    assertNull(ExtensionUtils.validateAndMapJsonArrayToClass(WebhookExtensionDto.class, failed));
    assertEquals(List.of(), ExtensionUtils.validateAndMapJsonArrayToClass(WebhookExtensionDto.class, new JSONArray()));
    assertNull(ExtensionUtils.mapToClass(WebhookExtensionDto.class, "{not json"));
  }

  @Test
  void poolSettingsComeFromNotificationSettingsWithDefaults() {
    String settings = "NotificationSettings";
    // With no settings document present, the defaults are min 5, max 10 and aliveTime 60.
    assertEquals(Map.of("min", 5, "max", 10, "aliveTime", 60L), ExtensionUtils.fillInitialValuesForNotificationThreadPool());

    // idleTime in the document is reported as aliveTime, as a long.
    String id = (String) ExtensionUtils.insert(settings, "{\"threadPool\": {\"min\": 2, \"max\": 4, \"idleTime\": 30}}").get("id");
    try {
      assertEquals(Map.of("min", 2, "max", 4, "aliveTime", 30L), ExtensionUtils.fillInitialValuesForNotificationThreadPool());
      ExtensionUtils.update(settings, id, "{\"threadPool\": {\"min\": 3}}");
      // After the update only min is stored, so max and aliveTime each fall back to their
      // defaults: 3, 10, 60.
      assertEquals(Map.of("min", 3, "max", 10, "aliveTime", 60L), ExtensionUtils.fillInitialValuesForNotificationThreadPool());
    } finally {
      // Deleted in finally so a failed assertion cannot leave settings that break the defaults
      // check in later runs.
      ExtensionUtils.deleteAll(settings, List.of(id));
    }
  }
}
