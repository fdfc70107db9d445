/*
 * Shared constants: the integer request codes that HttpClient.httpsReqRes switches on,
 * configuration key names, server paths and token property names, plus the result-map keys and
 * JSON header values that HttpClient uses.
 */
package com.dorrerio.extension.constant;

public interface HttpClientConstant {
  
  /**
   * Codes passed as reqType to HttpClient.httpsReqRes; any other value makes it return null
   * without sending a request.
   */
  int GET_REQUEST = 1;
  int POST_REQUEST = 2;
  int PUT_REQUEST = 3;
  int DELETE_REQUEST = 4;
  int PATCH_REQUEST = 5;
  
  String GET_REQUEST_TYPE = "GET";
  String POST_REQUEST_TYPE = "POST";
  String PUT_REQUEST_TYPE = "PUT";
  String DELETE_REQUEST_TYPE = "DELETE";
  
  String FILEPATH = "filePath";
  String REQUEST_URL = "url";
  String REQUEST_TYPE = "reqType";
  String REQUEST_PARAMS = "param";
  String REQUEST_BODY = "body";
  String BODY_FILE_PATH = "bodyFilePath";
  String REQUEST_TIMEOUT = "timeout";
  String ONLY_CAV_TOKEN = "onlyCavToken";
  String USERNAME = "username";
  String PASSWORD = "password";
  String REQUEST_HEADER = "header";
  String NODE_CONGIG_PATH = "/nodeapps/IntegratedNodeServer/conf/";
  String DC_INFO = "dcinfo.json";
  String SYSTEM_INFO = "system.json";
  
  /**
   * Fallback timeout in seconds, used by buildHttpClient when the caller's timeout is zero or
   * negative, giving 40000 ms.
   */
  int CONNECTION_TIMEOUT_INTERVAL = 40 ; 
  // Details to generate token
  String PRE_LOGIN_URL = "/DashboardServer/v2/web/session/pre";
  String GENERATE_TOKEN_URL =   "/DashboardServer/v2/web/common/generateNewToken" ;
  String GENERATE_TOKEN_URL_NODE_ALL =   "/node/ALL/DashboardServer/v2/web/common/generateNewToken" ;
  String GET_NODE_INFO_URL = "/multi-node/api/getNodesInfo" ;
  String NODE_INFO_KEY = "nodeinfo" ;
  String VALIDITY_PERIOD = "2160:00:00" ;
  String AUTHORIZATION = "Z3Vlc3Q6Z3Vlc3Q=" ;
  String FORWARD_SLASH = "/" ;
  /**
   * Keys of the map that httpsReqResData returns: the body text and the status code as a string.
   */
  String RESPONSE = "response";
  String HTTP_RESPONSE_CODE = "httpResonseCode";
  /**
   * Always sent as Accept on POST and PATCH, and as Content-type unless a json-patch content type
   * was already set.
   */
  String ACCEPT = "application/json" ;
  String CONTENT_TYPE = "application/json" ;

  //CavSecureToken
  String CAV_SECURE_AUTH_PROPERTIES = "cavSecureAuth.properties";
  String CAV_SECURE_AUTH_PROPERTIES_VALIDITY_PERIOD = "validityPeriod";
  String CAV_SECURE_AUTH_PROPERTIES_AUTH = "auth";

  String CAV_SECURE_TOKEN_PROPERTIES = "cavSecureToken.properties";
  String CAV_SECURE_TOKEN_KEY_SEPARATOR = "&&";
  String CAV_SECURE_TOKEN_KEY_NAME = "token";
  String CAV_SECURE_TOKEN_NAME = "cavToken";
  String CAV_SECURE_TOKEN_GENERATED_TIME = "generated_time";
  String CAV_SECURE_TOKEN_VALIDITY = "validity_ms";

  String TOMCAT_URL = "tomcat";

  String Node_KEY_NAME = "name";

  String QUERY_START_WITH = "?";
  String QUERY_SEPARATOR = "&";
  String QUERY_PAIR_SEPARATOR = "=";

}
