/*
 * Integration tests that drive SendNotification end to end: configs are stored through
 * TestSupport, an alert or a single config is sent, and the requests captured by the local
 * FakeService are checked along with the responses the module reports. start rewrites the
 * pagerduty, servicenow and bigpanda mappings in ExtensionConfigurationLoader.jsonMap so their add
 * and update endpoints reach the local service, and stop reloads the mapping files to undo that.
 * answer builds each service's reply from the request path, using a shared counter to mint ids.
 * Tests that send the same alert key more than once rely on the Redis cache, which holds what the
 * first send returned, to turn later sends into updates, comments or resolves.
 */
package com.dorrerio.extension.sendNotification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrerio.accesscontrol.service.impl.RedissonCacheServiceImpl;
import com.dorrerio.extension.ExtensionConfigurationLoader;
import com.dorrerio.extension.TestSupport;
import com.dorrerio.extension.TestSupport.FakeService;
import com.dorrerio.extension.TestSupport.Reply;
import com.dorrerio.extension.TestSupport.Request;
import com.dorrerio.extension.client.dto.ExtensionConfigBaseDto;
import com.dorrerio.extension.client.dto.ExtensionConfigResponse;
import com.dorrerio.extension.client.dto.NotificationConfig;
import com.dorrerio.extension.client.dto.WebhookExtensionDto;
import com.dorrerio.extension.enums.ExtensionTypeEnum;
import com.dorrerio.extension.factory.ExtensionFactory;
import com.dorrerio.extension.utils.ExtensionUtils;
import com.dorrerio.extension.utils.NotificationProcessorUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Sends through the module to a local service that answers as each outside service's API does.
 * Needs Redis on REDIS_ADDRESS.
 */
class SendNotificationTest {

  /**
   * Shared by answer and the tests to parse request bodies.
   */
  private static final ObjectMapper mapper = new ObjectMapper();
  /**
   * Bumped once for every request answered, 404s included, and never reset, so each minted id (D,
   * S, INC00, OPS-, work item) is unique across the whole class.
   */
  private static final AtomicInteger counter = new AtomicInteger();
  /**
   * One service for all tests, started in start and closed in stop; its request queue is shared,
   * which is why it is cleared before each test.
   */
  private static FakeService service;
  /**
   * Ids of configs saved through store in the current test, deleted again in removeConfigs so
   * later tests see only their own configs.
   */
  private final List<String> stored = new ArrayList<>();

  @BeforeAll
  static void start() throws Exception {
    TestSupport.init();
    // Class.forName initializes SendNotification now, ahead of the mapping rewrite below, rather
    // than at its first use inside a test.
    Class.forName(SendNotification.class.getName());
    service = new FakeService(SendNotificationTest::answer);
    // the mapping files name the services' public hosts
    for (String type : List.of("pagerduty", "servicenow", "bigpanda")) {
      // Works on a deep copy and puts it back, so the loaded node is never edited in place.
      ObjectNode mapping = ExtensionConfigurationLoader.jsonMap.get(type).deepCopy();
      for (String endpoint : List.of("endPointForAdd", "endPointForUpdate")) {
        if (mapping.has(endpoint)) {
          mapping.put(endpoint, mapping.get(endpoint).asText().replaceFirst("^https://[^/]+", service.url()));
        }
      }
      ExtensionConfigurationLoader.jsonMap.put(type, mapping);
    }
  }

  @AfterAll
  static void stop() {
    service.close();
    // Reloads the mapping files so the rewritten endpoints do not outlive this class.
    ExtensionConfigurationLoader.loadJsonFiles();
  }

  @BeforeEach
  void clearRequests() {
    // Drops requests left by an earlier test, so take and poll see only this test's traffic.
    service.requests.clear();
  }

  @AfterEach
  void removeConfigs() {
    if (!stored.isEmpty()) {
      TestSupport.remove(stored);
    }
  }

  /**
   * Chooses a reply by path, and sometimes by method or body, in the order written; the NOPE check
   * must stay ahead of the plain issue branch or that body would get 201. Any exception, such as
   * an enqueue body that is not JSON, gives 400 with "{}".
   */
  private static Reply answer(Request request) {
    String path = request.path();
    String n = String.valueOf(counter.incrementAndGet());
    try {
      if (path.startsWith("/slack")) {
        return new Reply(200, "ok");
      } else if (path.startsWith("/teams")) {
        return new Reply(200, "1");
      } else if (path.startsWith("/webex") || path.startsWith("/cliq")) {
        return new Reply(204, "");
      } else if (path.equals("/v2/enqueue")) {
        // path gives a missing node, whose text is "", so a body without dedup_key gets a fresh D
        // key, for example D5, while one that has it gets the same key back.
        String dedupKey = mapper.readTree(request.body()).path("dedup_key").asText();
        return new Reply(202, "{\"status\":\"success\",\"message\":\"Event processed\",\"dedup_key\":\"" + (dedupKey.isEmpty() ? "D" + n : dedupKey) + "\"}");
      } else if (path.startsWith("/api/now/table/incident")) {
        boolean created = request.method().equals("POST");
        // A POST creates: with the counter at 7 it returns 201, sys_id S7 and number INC007; any
        // other method returns 200 and echoes the last path segment as sys_id.
        String sysId = created ? "S" + n : path.substring(path.lastIndexOf('/') + 1);
        return new Reply(created ? 201 : 200, "{\"result\":{\"sys_id\":\"" + sysId + "\",\"number\":\"INC00" + n + "\"}}");
      } else if (path.equals("/data/v2/alerts")) {
        return new Reply(201, "{\"status\":\"created\"}");
      } else if (path.equals("/rest/api/2/issue") && request.body().contains("\"NOPE\"")) {
        return new Reply(400, "{\"errorMessages\":[],\"errors\":{\"project\":\"project is required\"}}");
      } else if (path.equals("/rest/api/2/issue")) {
        return new Reply(201, "{\"id\":\"100" + n + "\",\"key\":\"OPS-" + n + "\"}");
      } else if (path.endsWith("/comment")) {
        return new Reply(201, "{\"id\":\"" + n + "\"}");
      } else if (path.startsWith("/org/proj/_apis/wit/workitems/")) {
        // A POST to .../workitems/$Bug gets the counter as its new id; a later PATCH to
        // .../workitems/42 gets 42 back.
        String id = request.method().equals("POST") ? n : path.substring(path.lastIndexOf('/') + 1);
        return new Reply(200, "{\"id\":" + id + ",\"rev\":1}");
      } else if (path.equals("/analyze")) {
        return new Reply(200, "{\"status\":\"queued\"}");
      }
      return new Reply(404, "{\"message\":\"not found\"}");
    } catch (Exception e) {
      return new Reply(400, "{}");
    }
  }

  /**
   * Builds config JSON by plain concatenation: fields is a comma-separated list of JSON members
   * without braces, and nothing is escaped. doc("slack", "\"webHookUrl\":\"u\"", 3) gives
   * {"name":"slack
   * test","extensionType":"slack","webHookUrl":"u","selectedEvents":[{"eventId":3}]}.
   */
  private static String doc(String type, String fields, int eventId) {
    return "{\"name\":\"" + type + " test\",\"extensionType\":\"" + type + "\"," + fields + ",\"selectedEvents\":[{\"eventId\":" + eventId + "}]}";
  }

  private static String webhook(String type, String path, int eventId) {
    return doc(type, "\"webHookUrl\":\"" + service.url() + path + "\"", eventId);
  }

  private static String jira() {
    // testSendReachesEachServiceAndReportsItsStatus expects only OPS, taken from this label, in
    // fields.project.key.
    return jira("Operations (OPS)");
  }

  private static String jira(String projectKey) {
    return doc("jira", "\"url\":\"" + service.url() + "/\",\"username\":\"ops@example.com\",\"accessToken\":\"tok\",\"projectKey\":\"" + projectKey + "\"", 3);
  }

  private static String azure(String authType) {
    // authType is PAT or MANAGED_IDENTITY in these tests; the token pat1 is used only for PAT.
    return doc("azuredevops", "\"url\":\"" + service.url() + "\",\"organization\":\"org\",\"project\":\"proj\",\"authType\":\"" + authType
        + "\",\"accessToken\":\"pat1\",\"workItem\":\"Bug\"", 3);
  }

  private String store(String doc) {
    String id = TestSupport.store(doc);
    stored.add(id);
    return id;
  }

  /**
   * The tests expect message text that starts "[Severity] cpu_high on Server1", built from
   * severity, rule_name and subject.
   */
  private static Map<String, Object> alert(String severity) {
    Map<String, Object> alert = new HashMap<>();
    alert.put("severity", severity);
    alert.put("rule_name", "cpu_high");
    alert.put("subject", "Server1");
    alert.put("value", "93.5");
    alert.put("source", "monitor");
    return alert;
  }

  private static ExtensionConfigResponse<Object> testSend(String doc) {
    // Pulls the extensionType value out of the text; it must be lowercase letters only and match
    // an ExtensionTypeEnum constant name exactly, or valueOf throws.
    String type = doc.replaceFirst(".*\"extensionType\":\"([a-z]+)\".*", "$1");
    ExtensionConfigBaseDto config = ExtensionUtils.mapToClass(ExtensionFactory.getMessageClass(ExtensionTypeEnum.valueOf(type)), doc);
    ExtensionConfigResponse<Object> response = new ExtensionConfigResponse<>();
    // Sends to this one config for event 3 without storing it, the way a test send from the UI
    // would work.
    SendNotification.sendNotification(config, 3, response);
    return response;
  }

  /** The next n requests, in path order. */
  private static List<Request> take(int n) throws Exception {
    List<Request> requests = new ArrayList<>();
    for (int i = 0; i < n; i++) {
      requests.add(service.take());
    }
    requests.sort(Comparator.comparing(Request::path));
    return requests;
  }

  private static JsonNode json(Request request) throws Exception {
    return mapper.readTree(request.body());
  }

  @Test
  void alertGoesToEveryConfigSubscribedToIt() throws Exception {
    store(webhook("slack", "/slack", 3));
    store(webhook("microsoftteams", "/teams", 3));
    store(webhook("webexteams", "/webex", 4));

    // Only configs subscribed to event 3 should receive it, so webex, subscribed to event 4, gets
    // nothing; the one-second poll checks that no third request arrives.
    SendNotification.sendNotification(alert("Critical"), 3, "fan-out", null);

    List<Request> requests = take(2);
    assertEquals("/slack", requests.get(0).path());
    assertEquals("/teams", requests.get(1).path());
    for (Request request : requests) {
      assertTrue(json(request).get("text").asText().startsWith("[Critical] cpu_high on Server1"));
    }
    assertNull(service.requests.poll(1, TimeUnit.SECONDS));
  }

  @Test
  void notificationListPicksConfigsByCustomMessage() throws Exception {
    String slack = store(webhook("slack", "/slack", 3));
    store(webhook("microsoftteams", "/teams", 3));
    NotificationConfig notification = new NotificationConfig();
    // customMessage is keyed by config id, so only slack is chosen even though teams is also
    // subscribed to event 3.
    notification.setCustomMessage(Map.of(slack, "Disk almost full"));

    SendNotification.sendNotification(alert("Major"), 3, "by-list", List.of(notification));

    assertEquals("/slack", service.take().path());
    assertNull(service.requests.poll(1, TimeUnit.SECONDS));
  }

  @Test
  void responsesComeBackForEveryConfigAfterAllSends() {
    String slack = store(webhook("slack", "/slack", 3));
    String analyzer = store(doc("codeanalyzer", "\"url\":\"" + service.url() + "/analyze\"", 3));

    Map<String, ExtensionConfigResponse> responses = SendNotification.sendNotificationGetResponse(alert("Minor"), 3, "statuses");

    assertEquals(Set.of(slack, analyzer), responses.keySet());
    // No take here: both requests are already queued when the call returns, so the sends finish
    // before the responses come back.
    assertEquals(2, service.requests.size());
  }

  @Test
  void testSendReachesEachServiceAndReportsItsStatus() throws Exception {
    // Each case holds the config text, the path expected at the service and the status code the
    // module should report. webex and cliq are answered 204 but expected as 200, so the reported
    // code is not always the HTTP status.
    Object[][] cases = { { webhook("slack", "/slack", 3), "/slack", 200 }, { webhook("microsoftteams", "/teams", 3), "/teams", 200 },
        { webhook("webexteams", "/webex", 3), "/webex", 200 }, { webhook("zohocliq", "/cliq", 3), "/cliq", 200 },
        { doc("pagerduty", "\"routingKey\":\"r1\"", 3), "/v2/enqueue", 202 },
        { doc("servicenow", "\"instanceName\":\"dev1\",\"userName\":\"admin\",\"passWord\":\"pw\"", 3), "/api/now/table/incident", 201 },
        { doc("bigpanda", "\"appKey\":\"a1\",\"token\":\"t1\"", 3), "/data/v2/alerts", 201 },
        { jira(), "/rest/api/2/issue", 201 }, { azure("PAT"), "/org/proj/_apis/wit/workitems/$Bug", 200 },
        { doc("codeanalyzer", "\"url\":\"" + service.url() + "/analyze\"", 3), "/analyze", 200 } };
    Map<String, Request> received = new HashMap<>();
    for (Object[] c : cases) {
      ExtensionConfigResponse<Object> response = testSend((String) c[0]);
      Request request = service.take();
      assertEquals(c[1], request.path());
      // The config text is the failure message, so a failing case can be identified.
      assertEquals(c[2], response.getStatus().getCode(), (String) c[0]);
      received.put(request.path(), request);
    }
    String basic = "Basic " + Base64.getEncoder().encodeToString("admin:pw".getBytes());
    assertEquals(basic, received.get("/api/now/table/incident").headers().getFirst("Authorization"));
    assertEquals("Bearer t1", received.get("/data/v2/alerts").headers().getFirst("Authorization"));
    // Azure PAT auth is Basic with an empty user name, so the encoded text is ":pat1".
    assertEquals("Basic " + Base64.getEncoder().encodeToString(":pat1".getBytes()),
        received.get("/org/proj/_apis/wit/workitems/$Bug").headers().getFirst("Authorization"));
    assertEquals("OPS", json(received.get("/rest/api/2/issue")).at("/fields/project/key").asText());

    // no config class serves zoho: its processor sends nothing
    WebhookExtensionDto zoho = new WebhookExtensionDto();
    zoho.setExtensionType("zoho");
    ExtensionConfigResponse<Object> zohoResponse = new ExtensionConfigResponse<>();
    SendNotification.sendNotification(zoho, 3, zohoResponse);
    assertNull(zohoResponse.getStatus());
    // The 500 ms poll confirms that nothing was sent for the unknown type, not just that no status
    // was set.
    assertNull(service.requests.poll(500, TimeUnit.MILLISECONDS));
  }

  @Test
  void azureManagedIdentityUsesTheSignInToken() throws Exception {
    // With no token available, the module must report 400 and send nothing.
    System.clearProperty("AZURE_ACCESS_TOKEN");
    assertEquals(400, testSend(azure("MANAGED_IDENTITY")).getStatus().getCode());
    assertNull(service.requests.poll(500, TimeUnit.MILLISECONDS));

    System.setProperty("AZURE_ACCESS_TOKEN", "entra-1");
    try {
      assertEquals(200, testSend(azure("MANAGED_IDENTITY")).getStatus().getCode());
      assertEquals("Bearer entra-1", service.take().headers().getFirst("Authorization"));
    } finally {
      // Cleared in finally so the token cannot leak into other tests in this JVM.
      System.clearProperty("AZURE_ACCESS_TOKEN");
    }
  }

  @Test
  void pagerDutyAndServiceNowUpdateThenResolveTheIncidentTheyOpened() throws Exception {
    String pagerDuty = store(doc("pagerduty", "\"routingKey\":\"r1\"", 3));
    String serviceNow = store(doc("servicenow", "\"instanceName\":\"dev1\",\"userName\":\"admin\",\"passWord\":\"pw\"", 3));
    // A random key keeps cache entries from other runs or tests from matching.
    String key = "alert-" + UUID.randomUUID();
    // Opens the same cache map the module writes to, "Extension_event", with a 10080-minute
    // (seven-day) lifetime; entries live under alertKey + "_" + configId.
    RedissonCacheServiceImpl cache = new RedissonCacheServiceImpl(10080L, "Extension_event");

    SendNotification.sendNotificationGetResponse(alert("Critical"), 3, key);
    // After sorting, index 0 is ServiceNow (/api/...) and index 1 is PagerDuty (/v2/...).
    List<Request> opened = take(2);
    assertEquals("POST", opened.get(0).method());
    assertEquals("trigger", json(opened.get(1)).get("event_action").asText());
    assertEquals("critical", json(opened.get(1)).at("/payload/severity").asText());
    // responseKeyValue holds the id the first send got back: the sys_id for ServiceNow and the
    // dedup_key for PagerDuty.
    String sysId = mapper.readTree(cache.retrieve(key + "_" + serviceNow)).get("responseKeyValue").asText();
    String dedupKey = mapper.readTree(cache.retrieve(key + "_" + pagerDuty)).get("responseKeyValue").asText();

    // A second, less severe alert on the same key must update rather than open: a PUT to the
    // stored sys_id and the same dedup_key.
    SendNotification.sendNotificationGetResponse(alert("Major"), 3, key);
    List<Request> updated = take(2);
    assertEquals("PUT", updated.get(0).method());
    assertEquals("/api/now/table/incident/" + sysId, updated.get(0).path());
    assertEquals(dedupKey, json(updated.get(1)).get("dedup_key").asText());

    // Normal resolves both: ServiceNow state 6 and a PagerDuty resolve, after which both cache
    // entries must be gone.
    SendNotification.sendNotificationGetResponse(alert("Normal"), 3, key);
    List<Request> resolved = take(2);
    assertEquals("6", json(resolved.get(0)).get("state").asText());
    assertEquals("resolve", json(resolved.get(1)).get("event_action").asText());
    assertEquals(dedupKey, json(resolved.get(1)).get("dedup_key").asText());
    assertNull(cache.retrieve(key + "_" + pagerDuty));
    assertNull(cache.retrieve(key + "_" + serviceNow));
  }

  @Test
  void jiraCommentsOnAndAzurePatchesTheItemMadeFirst() throws Exception {
    store(jira());
    store(azure("PAT"));
    String key = "alert-" + UUID.randomUUID();

    SendNotification.sendNotificationGetResponse(alert("Critical"), 3, key);
    // After sorting, index 0 is the Azure POST (/org/...) and index 1 is the Jira create
    // (/rest/...).
    List<Request> created = take(2);
    assertEquals("POST", created.get(0).method());
    String workItem = created.get(0).path();
    assertEquals("/org/proj/_apis/wit/workitems/$Bug", workItem);
    assertEquals("/rest/api/2/issue", created.get(1).path());

    SendNotification.sendNotificationGetResponse(alert("Major"), 3, key);
    List<Request> followUps = take(2);
    assertEquals("PATCH", followUps.get(0).method());
    // The PATCH goes to the numeric id the POST was given, and the comment goes to the OPS-n key
    // the create returned.
    assertTrue(followUps.get(0).path().matches("/org/proj/_apis/wit/workitems/\\d+"));
    assertTrue(followUps.get(1).path().matches("/rest/api/2/issue/OPS-\\d+/comment"));
    assertTrue(json(followUps.get(1)).get("body").asText().startsWith("[Major] cpu_high on Server1"));
  }

  @Test
  void jiraCreatesAgainWhenNoIssueWasMade() throws Exception {
    // The local service answers 400 for NOPE, so no issue key is stored, and the second send must
    // POST a new issue again instead of commenting.
    store(jira("Nope (NOPE)"));
    String key = "alert-" + UUID.randomUUID();

    SendNotification.sendNotificationGetResponse(alert("Critical"), 3, key);
    SendNotification.sendNotificationGetResponse(alert("Major"), 3, key);
    assertEquals("/rest/api/2/issue", service.take().path());
    assertEquals("/rest/api/2/issue", service.take().path());
  }

  @Test
  void manualRunsLoadEverythingAndEnd() throws Exception {
    // Runs each class's main in a child JVM with this test's classpath, passing on CONFIG_DB_URI
    // and NS_WDIR; the child must load the configs, start the change stream and exit with 0 within
    // 60 seconds.
    for (Class<?> main : List.of(SendNotification.class, NotificationProcessorUtils.class)) {
      File out = File.createTempFile("run", ".log");
      Process run = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
          "-DCONFIG_DB_URI=" + System.getProperty("CONFIG_DB_URI"), "-DNS_WDIR=" + System.getProperty("NS_WDIR"), main.getName())
          .redirectErrorStream(true).redirectOutput(out).start();
      assertTrue(run.waitFor(60, TimeUnit.SECONDS), main + " did not end");
      String log = Files.readString(out.toPath());
      assertEquals(0, run.exitValue(), log);
      assertTrue(log.contains("Loaded extension config for type 'servicenow'"), log);
      assertTrue(log.contains("Change stream started successfully."), log);
    }
  }
}
