/*
 * Sends one HTTP or HTTPS request and returns its outcome as a map of response text and status
 * code. httpsReqRes builds a GET, POST, PUT, PATCH or DELETE request from an HttpRequestDto's URL,
 * headers, payload and timeout, then passes it to httpsReqResData. That method gets a fresh client
 * from buildHttpClient for this single call and closes it afterwards. Refused connections and
 * timeouts come back as a 503 entry rather than an exception, while other IO and security errors
 * propagate. Calls share no state apart from the logger.
 */
package com.dorrerio.extension.httpclient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpHeaders;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.ssl.SSLContexts;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.dorrerio.extension.constant.HttpClientConstant;

public class HttpClient {

  private static final Logger log = LogManager.getLogger(HttpClient.class);

  /**
   * Chooses the request kind from reqType (codes 1 to 5 in HttpClientConstant); for an unknown
   * value such as 0 or 6 it returns null. Caller headers are applied first, and setHeader replaces
   * a header of the same name, so the fixed Accept set later for POST and PATCH overrides any
   * Accept the caller gave.
   */
  public static Map<String, String> httpsReqRes(HttpRequestDto request, int reqType) throws IOException, GeneralSecurityException {
    log.trace("Request Type: {}, postHttpsReqGetRes is called: {} ", reqType, request);
    if (reqType == HttpClientConstant.GET_REQUEST) {
      HttpGet httpGet = new HttpGet(request.getUrl());
      if (request.getHeader() != null) {
        for (Map.Entry<String, String> headerPair : request.getHeader().entrySet()) {
          httpGet.setHeader(headerPair.getKey(), headerPair.getValue());
        }
      }
      log.debug("HttpGet Request : {}", httpGet);
      return httpsReqResData(httpGet, request.getTimeout());
    } else if (reqType == HttpClientConstant.POST_REQUEST) {
      HttpPost httpPost = new HttpPost(request.getUrl());
      // The payload is sent as the request body encoded in UTF-8.
      StringEntity entity = new StringEntity(request.getPayload(), StandardCharsets.UTF_8);
      httpPost.setEntity(entity);
      if (request.getHeader() != null) {
        for (Map.Entry<String, String> headerPair : request.getHeader().entrySet()) {
          httpPost.setHeader(headerPair.getKey(), headerPair.getValue());
        }
      }
      httpPost.setHeader(HttpHeaders.ACCEPT, HttpClientConstant.ACCEPT);
      // getFirstHeader matches the header name case-insensitively, so a caller's content-type of
      // application/json-patch+json is kept; any other caller value, such as text/plain, is
      // replaced with application/json.
      if(httpPost.getFirstHeader("Content-Type") == null || !httpPost.getFirstHeader("Content-Type").getValue().equalsIgnoreCase("application/json-patch+json"))
      {
        httpPost.setHeader("Content-type",HttpClientConstant.CONTENT_TYPE);
      }
      log.debug("HttpPost Request : {}", httpPost);
      return httpsReqResData(httpPost, request.getTimeout());
    } else if (reqType == HttpClientConstant.PUT_REQUEST) {
      // Unlike POST and PATCH, PUT gets no default Accept or Content-type, so only the caller's
      // headers are sent.
      HttpPut httpPut = new HttpPut(request.getUrl());
      StringEntity entity = new StringEntity(request.getPayload(), StandardCharsets.UTF_8);
      httpPut.setEntity(entity);
      if (request.getHeader() != null) {
        for (Map.Entry<String, String> headerPair : request.getHeader().entrySet()) {
          httpPut.setHeader(headerPair.getKey(), headerPair.getValue());
        }
      }
      log.debug("HttpPut Request : {}", httpPut);
      return httpsReqResData(httpPut, request.getTimeout());
    }
     else if (reqType == HttpClientConstant.PATCH_REQUEST) {
       HttpPatch httpPatch = new HttpPatch(request.getUrl());
      StringEntity entity = new StringEntity(request.getPayload(), StandardCharsets.UTF_8);
      httpPatch.setEntity(entity);
      if (request.getHeader() != null) {
        for (Map.Entry<String, String> headerPair : request.getHeader().entrySet()) {
          httpPatch.setHeader(headerPair.getKey(), headerPair.getValue());
        }
      }
      httpPatch.setHeader(HttpHeaders.ACCEPT, HttpClientConstant.ACCEPT);
      // Keep an application/json-patch+json content type, otherwise use application/json
      if(httpPatch.getFirstHeader("Content-Type") == null || !httpPatch.getFirstHeader("Content-Type").getValue().equalsIgnoreCase("application/json-patch+json"))
      {
        httpPatch.setHeader("Content-type",HttpClientConstant.CONTENT_TYPE);
      }
      log.debug("httpPatch Request : {}", httpPatch);
      return httpsReqResData(httpPatch, request.getTimeout());
    }
    else if (reqType == HttpClientConstant.DELETE_REQUEST) {
      // DELETE, like GET, carries no body, and only the caller's headers are set.
      HttpDelete httpDelete = new HttpDelete(request.getUrl());
      if (request.getHeader() != null) {
        for (Map.Entry<String, String> headerPair : request.getHeader().entrySet()) {
          httpDelete.setHeader(headerPair.getKey(), headerPair.getValue());
        }
      }
      log.debug("HttpDelete Request : {}", httpDelete);
      return httpsReqResData(httpDelete, request.getTimeout());
    }
    // Reached only when reqType matches none of the five codes.
    return null;
  }

  /**
   * Runs one request on a newly built client, and the finally block closes that client on every
   * path, including the early returns in the catch blocks. The body is read in full as UTF-8 and
   * its lines are rejoined with \n, so a trailing newline is dropped and \r\n endings become \n.
   * The status code is stored as a string, so 200 becomes "200".
   */
  private static Map<String, String> httpsReqResData(HttpUriRequest httpReq, int timeout) throws IOException, GeneralSecurityException {
    Map<String, String> resp = new HashMap<>();
    CloseableHttpClient client = buildHttpClient(timeout);
    try (CloseableHttpResponse clientHttpRes = client.execute(httpReq);) { // Response will be closed
      InputStream stream = null;
      String response = null;
      // With no entity, the RESPONSE value stays null but the status code is still recorded.
      if (clientHttpRes.getEntity() != null && clientHttpRes.getEntity().getContent() != null) {
        stream = clientHttpRes.getEntity().getContent();
        response = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).lines().collect(Collectors.joining("\n"));
      }
      int respCode = clientHttpRes.getStatusLine().getStatusCode();
      resp.put(HttpClientConstant.RESPONSE, response);
      resp.put(HttpClientConstant.HTTP_RESPONSE_CODE, String.valueOf(respCode));
    } catch (HttpHostConnectException e) {
      log.error("Unable to connect to server: {} ", e);
      resp.put(HttpClientConstant.RESPONSE, e.getMessage());
      resp.put(HttpClientConstant.HTTP_RESPONSE_CODE, String.valueOf(HttpStatus.SC_SERVICE_UNAVAILABLE));
      return resp;
    } catch (SocketTimeoutException e) {
      log.error("Connection failed due to socket timeout: {} ", e);
      resp.put(HttpClientConstant.RESPONSE, "Connection failed due to socket timeout");
      resp.put(HttpClientConstant.HTTP_RESPONSE_CODE, String.valueOf(HttpStatus.SC_SERVICE_UNAVAILABLE));
      return resp;
    }
    catch(ConnectTimeoutException e) {
      log.error("Connection failed due to connection timeout: {} ", e);
      resp.put(HttpClientConstant.RESPONSE, "Connection failed due to connection timeout");
      resp.put(HttpClientConstant.HTTP_RESPONSE_CODE, String.valueOf(HttpStatus.SC_SERVICE_UNAVAILABLE));
      return resp;
    }
    finally {
      client.close();
    }
    // On the normal path the map holds both the response text and the real status code.
    return resp;
  }

  // Builds the client used while making any request
  public static CloseableHttpClient buildHttpClient(int tOut) throws GeneralSecurityException { //Function in which SSL settings and timeout are set

    // Uses the JVM's default SSL context with standard hostname verification; the same socket
    // factory is registered for https and also set on the builder.
    SSLContext sslContext = SSLContexts.createDefault();

    SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslContext, SSLConnectionSocketFactory.getDefaultHostnameVerifier());

    Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create().register("https", sslsf).register("http", new PlainConnectionSocketFactory()).build();
    // The timeout is given in seconds. For example, tOut 0 or -5 falls back to 40, while tOut 10
    // stays 10 and becomes 10000 ms below.
    int timeout = (tOut > 0) ? tOut : HttpClientConstant.CONNECTION_TIMEOUT_INTERVAL;
    log.debug("Timeout of Request: {}", timeout);

    // The same millisecond value covers connect, connection-request and socket timeouts. Because
    // the multiplication is done on an int, a tOut above 2147483 overflows.
    RequestConfig config = RequestConfig.custom().setConnectTimeout(timeout * 1000).setConnectionRequestTimeout(timeout * 1000).setSocketTimeout(timeout * 1000).build();

    // A basic connection manager holds a single connection, which is enough here because each
    // client serves exactly one request before it is closed.
    BasicHttpClientConnectionManager connectionManager = new BasicHttpClientConnectionManager(socketFactoryRegistry);

    return HttpClients.custom().setSSLSocketFactory(sslsf).setConnectionManager(connectionManager).setDefaultRequestConfig(config).build();
  }
}
