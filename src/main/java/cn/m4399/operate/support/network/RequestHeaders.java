package cn.m4399.operate.support.network;

import cn.m4399.operate.AppContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * RequestHeaders
 * <p>
 * The Http Header to build request.
 */
public class RequestHeaders {
  public static final String USER_AGENT = "User-Agent";

  private HashMap<String, String> headers;

  /**
   * Creates a new headers.
   *
   * @return The headers you want to create.
   */
  static RequestHeaders create() {
    RequestHeaders headers = new RequestHeaders();
    headers.headers = new HashMap<>();
    return headers.addHeader(USER_AGENT, getUserAgent());
  }

  /**
   * Gets the default userAgent.
   *
   * @return The default userAgent.
   */
  public static String getUserAgent() {
    String userAgent = System.getProperty("http.agent");

    List<NetworkAgent> agents = AppContext.getSettings().userAgents;
    if (agents != null && agents.size() > 0) {
      for (NetworkAgent networkAgent : agents) {
        userAgent = networkAgent.position == 0 ? networkAgent.value + " " + userAgent
            : userAgent + " " + networkAgent.value;
      }
    }

    return userAgent;
  }

  /**
   * Add a header to http url.
   *
   * @param key   The name String.
   * @param value The value String.
   * @return The RequestHeaders.
   */
  public RequestHeaders addHeader(String key, String value) {
    HttpRequestBuilder.putParam(headers, key, value);

    return this;
  }

  /**
   * Add headers to http url.
   *
   * @param params The map that contains headers' values.
   * @return The RequestHeaders.
   */
  public RequestHeaders addHeaders(Map<String, String> params) {
    HttpRequestBuilder.putAllParams(headers, params);

    return this;
  }

  HashMap<String, String> getHeaders() {
    return headers;
  }
}
