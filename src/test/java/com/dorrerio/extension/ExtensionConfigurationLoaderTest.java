/*
 * Checks ExtensionConfigurationLoader against the config database that TestSupport starts.
 * initialize() must turn each stored document into the DTO class its extensionType names and load
 * the mapping files. The change stream must keep configListMap in step with inserts, updates and
 * deletes, and contextDestroyed must empty both static maps. The maps are shared by every test in
 * the JVM, so each test removes what it adds or restores what it clears.
 */
package com.dorrerio.extension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrerio.extension.client.dto.AzureDevopsDto;
import com.dorrerio.extension.client.dto.BigPandaDto;
import com.dorrerio.extension.client.dto.CodeAnalyzerConfigDto;
import com.dorrerio.extension.client.dto.ExtensionConfigBaseDto;
import com.dorrerio.extension.client.dto.JiraDto;
import com.dorrerio.extension.client.dto.PagerDutyDto;
import com.dorrerio.extension.client.dto.ServiceNowDto;
import com.dorrerio.extension.client.dto.WebhookExtensionDto;
import com.dorrerio.extension.utils.ExtensionUtils;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ExtensionConfigurationLoaderTest {

  /**
   * Runs before the loader is touched, since TestSupport sets the database URI and working
   * directory it reads.
   */
  @BeforeAll
  static void start() {
    TestSupport.init();
  }

  private static String insert(String type, String fields) {
    // For example, type jira with fields "projectKey":"OPS" stores {name: jira config,
    // extensionType: jira, projectKey: OPS, selectedEvents: [{eventId: 4}]} and returns the
    // generated id; nothing waits for the change stream here.
    String doc = "{\"name\":\"" + type + " config\",\"extensionType\":\"" + type + "\"," + fields + ",\"selectedEvents\":[{\"eventId\":4}]}";
    return (String) ExtensionUtils.insert(TestSupport.COLLECTION, doc).get("id");
  }

  @Test
  void initializeLoadsEveryStoredConfigAndMappingFile() {
    Map<String, Class<?>> expected = new LinkedHashMap<>();
    expected.put(insert("microsoftteams", "\"webHookUrl\":\"http://hooks/t\""), WebhookExtensionDto.class);
    expected.put(insert("pagerduty", "\"routingKey\":\"r1\""), PagerDutyDto.class);
    expected.put(insert("servicenow", "\"instanceName\":\"dev1\""), ServiceNowDto.class);
    expected.put(insert("bigpanda", "\"appKey\":\"a1\""), BigPandaDto.class);
    expected.put(insert("jira", "\"projectKey\":\"OPS\""), JiraDto.class);
    expected.put(insert("azuredevops", "\"workItem\":\"Bug\""), AzureDevopsDto.class);
    expected.put(insert("codeanalyzer", "\"url\":\"http://ca\""), CodeAnalyzerConfigDto.class);
    try {
      ExtensionConfigurationLoader.initialize();
      expected.forEach((id, type) -> {
        assertInstanceOf(type, ExtensionConfigurationLoader.configListMap.get(id));
        assertEquals(id, ExtensionConfigurationLoader.configListMap.get(id).getId());
      });
      // Mapping files come from disk, not from stored configs: slack, webexteams and zohocliq are
      // present though none was inserted, and codeanalyzer has none.
      assertEquals(Set.of("slack", "microsoftteams", "webexteams", "zohocliq", "pagerduty", "servicenow", "bigpanda", "jira", "azuredevops"),
          ExtensionConfigurationLoader.jsonMap.keySet());
    } finally {
      // remove also waits until the loader has dropped these ids, so later tests start from the
      // same map.
      TestSupport.remove(List.copyOf(expected.keySet()));
    }
  }

  @Test
  void changeStreamAddsReplacesAndRemovesConfigs() {
    ExtensionConfigurationLoader.initialize();
    String id = TestSupport.store("{\"name\":\"first\",\"extensionType\":\"slack\",\"webHookUrl\":\"http://hooks/1\"}");
    assertInstanceOf(WebhookExtensionDto.class, ExtensionConfigurationLoader.configListMap.get(id));

    // The change arrives asynchronously, so the name is polled until the replacement shows.
    ExtensionUtils.update(TestSupport.COLLECTION, id, "{\"name\":\"second\",\"extensionType\":\"slack\",\"webHookUrl\":\"http://hooks/2\"}");
    TestSupport.await(() -> "second".equals(ExtensionConfigurationLoader.configListMap.get(id).getName()));

    // Removal doubles as the delete check, since remove fails if the id stays in configListMap.
    TestSupport.remove(List.of(id));
  }

  @Test
  void contextDestroyedClearsBothMaps() {
    // Copies are taken first so the shared maps can be refilled for tests that run afterwards.
    Map<String, JsonNode> mappings = new HashMap<>(ExtensionConfigurationLoader.jsonMap);
    Map<String, ExtensionConfigBaseDto> configs = new HashMap<>(ExtensionConfigurationLoader.configListMap);
    // An extra entry ensures there is something to clear; the copy was taken before it, so it is
    // not restored.
    ExtensionConfigurationLoader.configListMap.put("x", new CodeAnalyzerConfigDto());
    try {
      ExtensionConfigurationLoader loader = new ExtensionConfigurationLoader();
      loader.contextInitialized(null);
      loader.contextDestroyed(null);
      assertTrue(ExtensionConfigurationLoader.jsonMap.isEmpty());
      assertTrue(ExtensionConfigurationLoader.configListMap.isEmpty());
    } finally {
      ExtensionConfigurationLoader.jsonMap.putAll(mappings);
      ExtensionConfigurationLoader.configListMap.putAll(configs);
    }
  }
}
