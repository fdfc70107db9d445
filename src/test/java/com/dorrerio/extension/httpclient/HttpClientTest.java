/*
 * Drives HttpClient.httpsReqRes against a local FakeService. Each request type must reach the
 * server with the right method, path, body and passed-through header, and POST and PATCH get their
 * Content-Type set. Failures come back as a 503 code or as null.
 */
package com.dorrerio.extension.httpclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dorrerio.extension.TestSupport.FakeService;
import com.dorrerio.extension.TestSupport.Reply;
import com.dorrerio.extension.TestSupport.Request;
import com.dorrerio.extension.constant.HttpClientConstant;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class HttpClientTest {

  private static HttpRequestDto request(String url, String contentType) {
    HttpRequestDto dto = new HttpRequestDto();
    dto.setUrl(url);
    // Non-ASCII characters check that the body goes out as UTF-8, since the service decodes it as
    // UTF-8 and the test compares.
    dto.setPayload("{\"a\":\"Température 5 € ✓\"}");
    Map<String, String> header = new HashMap<>();
    header.put("X-Trace", "t1");
    header.put("Content-Type", contentType);
    dto.setHeader(header);
    return dto;
  }

  @Test
  void eachRequestTypeReachesTheServerWithItsBodyAndHeaders() throws Exception {
    try (FakeService service = new FakeService(r -> new Reply(r.method().equals("POST") ? 201 : 200, r.method() + " done"))) {
      // Each row is request type, expected method and expected body; GET and DELETE expect an
      // empty body even though a payload is set.
      Object[][] cases = { { HttpClientConstant.GET_REQUEST, "GET", "" }, { HttpClientConstant.POST_REQUEST, "POST", "{\"a\":\"Température 5 € ✓\"}" },
          { HttpClientConstant.PUT_REQUEST, "PUT", "{\"a\":\"Température 5 € ✓\"}" }, { HttpClientConstant.DELETE_REQUEST, "DELETE", "" },
          { HttpClientConstant.PATCH_REQUEST, "PATCH", "{\"a\":\"Température 5 € ✓\"}" } };
      for (Object[] c : cases) {
        Map<String, String> response = HttpClient.httpsReqRes(request(service.url() + "/items/7", "text/plain"), (int) c[0]);
        // The code comes back as a string in the response map, here 201 for POST and 200
        // otherwise.
        assertEquals(c[1].equals("POST") ? "201" : "200", response.get(HttpClientConstant.HTTP_RESPONSE_CODE));
        assertEquals(c[1] + " done", response.get(HttpClientConstant.RESPONSE));
        Request received = service.take();
        assertEquals(c[1], received.method());
        assertEquals("/items/7", received.path());
        assertEquals(c[2], received.body());
        assertEquals("t1", received.headers().getFirst("X-Trace"));
      }
    }
  }

  @Test
  void postAndPatchSendJsonUnlessTheBodyIsAJsonPatch() throws Exception {
    try (FakeService service = new FakeService(r -> new Reply(200, "{}"))) {
      HttpClient.httpsReqRes(request(service.url(), "text/plain"), HttpClientConstant.POST_REQUEST);
      // The text/plain set by the caller is replaced with application/json.
      assertEquals("application/json", service.take().headers().getFirst("Content-Type"));
      HttpClient.httpsReqRes(request(service.url(), "application/json-patch+json"), HttpClientConstant.PATCH_REQUEST);
      Request patch = service.take();
      assertEquals("application/json-patch+json", patch.headers().getFirst("Content-Type"));
      // A json-patch body keeps its own Content-Type and goes out with Accept application/json.
      assertEquals("application/json", patch.headers().getFirst("Accept"));
    }
  }

  @Test
  void refusedConnectionGives503AndUnknownTypeSendsNothing() throws Exception {
    int closedPort;
    // Binding and then closing a socket yields a port with nothing listening, so the connection is
    // refused.
    try (ServerSocket socket = new ServerSocket(0)) {
      closedPort = socket.getLocalPort();
    }
    String url = "http://127.0.0.1:" + closedPort + "/x";
    Map<String, String> response = HttpClient.httpsReqRes(request(url, "text/plain"), HttpClientConstant.POST_REQUEST);
    assertEquals("503", response.get(HttpClientConstant.HTTP_RESPONSE_CODE));
    // The test expects null for request type 9, which none of the cases above use.
    assertNull(HttpClient.httpsReqRes(request(url, "text/plain"), 9));
  }
}
