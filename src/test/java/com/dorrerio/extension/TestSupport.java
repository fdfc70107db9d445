/*
 * Shared test plumbing. It starts one config database per JVM and publishes its URI and the
 * working directory as system properties. It offers helpers that write to the config collection
 * and then poll until ExtensionConfigurationLoader.configListMap reflects the change, and a local
 * HTTP server that records requests for the HTTP client tests.
 */
package com.dorrerio.extension;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrerio.configdb.ConfigDbServer;
import com.dorrerio.extension.constant.ExtensionConfigCollection;
import com.dorrerio.extension.utils.ExtensionUtils;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

/**
 * Starts the config-database stand-in once per JVM and points the module at it and at this
 * checkout's mapping files, before any of the module's classes load.
 */
public final class TestSupport {

  public static final String COLLECTION = ExtensionConfigCollection.Cav_Extension_Config_Collection;
  private static String configDbUri;

  /**
   * synchronized with a null check, so repeated or concurrent calls from several test classes
   * start the server once.
   */
  public static synchronized void init() {
    if (configDbUri == null) {
      // Port 0 lets the OS pick a free port, which is then read back from the bound address.
      int port = ConfigDbServer.start("127.0.0.1", 0).getLocalAddress().getPort();
      configDbUri = "mongodb://127.0.0.1:" + port;
      System.setProperty("CONFIG_DB_URI", configDbUri);
      System.setProperty("NS_WDIR", System.getProperty("user.dir"));
    }
  }

  /** Stores a config document and waits until the change stream has put it in configListMap. */
  public static String store(String json) {
    String id = (String) ExtensionUtils.insert(COLLECTION, json).get("id");
    await(() -> ExtensionConfigurationLoader.configListMap.containsKey(id));
    return id;
  }

  public static void remove(List<String> ids) {
    // One delete for all ids, then one wait until none of them is left in the loader's map.
    ExtensionUtils.deleteAll(COLLECTION, ids);
    await(() -> ids.stream().noneMatch(ExtensionConfigurationLoader.configListMap::containsKey));
  }

  public static void await(BooleanSupplier condition) {
    // Polls every 50 ms for up to 10 s, then checks once more: a condition that turns true at 120
    // ms passes after the third sleep, and one still false at the deadline fails the assertion.
    long end = System.currentTimeMillis() + 10_000;
    while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        // Rethrown unchecked, so callers need not declare InterruptedException.
        throw new IllegalStateException(e);
      }
    }
    assertTrue(condition.getAsBoolean(), "condition not met within 10 s");
  }

  public record Request(String method, String path, Headers headers, String body) {
  }

  public record Reply(int code, String body) {
  }

  /** A local HTTP service that records every request and answers with what the function gives. */
  public static final class FakeService implements AutoCloseable {
    public final BlockingQueue<Request> requests = new LinkedBlockingQueue<>();
    private final HttpServer server;

    public FakeService(Function<Request, Reply> answer) throws Exception {
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/", exchange -> {
        Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
            exchange.getRequestHeaders(), new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        // The reply is computed before the request is queued, so take() can return before the
        // client has the response.
        Reply reply = answer.apply(request);
        requests.add(request);
        byte[] body = reply.body().getBytes(StandardCharsets.UTF_8);
        // HttpServer takes -1 as no body; 0 would mean a chunked body of unknown length.
        exchange.sendResponseHeaders(reply.code(), body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
      });
      server.start();
    }

    public String url() {
      return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public Request take() throws InterruptedException {
      // Waits up to 10 s; null means nothing arrived and fails the test.
      Request request = requests.poll(10, TimeUnit.SECONDS);
      assertNotNull(request, "no request reached the service");
      return request;
    }

    @Override
    public void close() {
      server.stop(0);
    }
  }
}
