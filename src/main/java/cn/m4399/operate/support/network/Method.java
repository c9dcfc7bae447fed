/*
 * Builds a configured HttpURLConnection for one HTTP method from an HttpRequestBuilder. GET and
 * HEAD only open the connection for the built URL and headers. POST also writes form-encoded body
 * parameters. The shared openConnection sets headers, method, timeouts and caching before any
 * stream is opened, which must happen before the connection is used.
 */
package cn.m4399.operate.support.network;

import android.text.TextUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public enum Method {
  GET("GET") {
    @Override
    public HttpURLConnection openConnection(HttpRequestBuilder builder) throws IOException {
      return openConnectionWith(builder);
    }

    @Override
    public int value() {
      // Each constant returns its own int code: GET 0, HEAD 4, POST 1.
      return 0;
    }
  },
  HEAD("HEAD") {
    @Override
    public HttpURLConnection openConnection(HttpRequestBuilder builder) throws IOException {
      return openConnectionWith(builder);
    }

    @Override
    public int value() {
      return 4;
    }
  },
  POST("POST") {
    @Override
    public HttpURLConnection openConnection(HttpRequestBuilder builder) throws IOException {
      HttpURLConnection connection =
          openConnection(new URL(builder.buildUrl()), builder.headerStore.getHeaders());
      // Called after openConnection has set the method and headers, because opening the output
      // stream connects, and request properties can no longer be changed after that.
      addBody(connection, builder.getContentType(), getBody(builder));
      return connection;
    }

    @Override
    public int value() {
      return 1;
    }

    byte[] getBody(HttpRequestBuilder builder) throws UnsupportedEncodingException {
      // With no body params the body is null, and an empty body is still sent.
      if (builder.bodyParams != null && builder.bodyParams.size() > 0) {
        return encodeParameters(builder.bodyParams)
            .getBytes("UTF-8");
      }
      return null;
    }

    void addBody(HttpURLConnection con,
                 String contentType, byte[] body) throws IOException {
      con.setDoOutput(true);
      // A Content-Type already set in the builder headers is kept, and the builder's content type
      // is used only as a default.
      if (!con.getRequestProperties().containsKey("Content-Type")) {
        con.setRequestProperty("Content-Type", contentType);
      }
      DataOutputStream req = new DataOutputStream(con.getOutputStream());
      if (body != null) {
        req.write(body);
      }
      req.close();
    }
  };

  final String name;

  Method(String name) {
    this.name = name;
  }

  static String joinParams(String absoluteUrl, Map<String, String> params) {
    StringBuilder urlBuilder = new StringBuilder((TextUtils.isEmpty(absoluteUrl)) ?
        "" : absoluteUrl);
    // Append params to url
    if (params != null && params.size() > 0) {
      if (absoluteUrl.indexOf('?') == -1) {
        // No parameters until now
        urlBuilder.append("?").append(encodeParameters(params));
      } else if (absoluteUrl.endsWith("&")) {
        // Continue appending parameters
        urlBuilder.append(encodeParameters(params));
      } else {
        // Append parameters need "&"
        urlBuilder.append("&").append(encodeParameters(params));
      }
    }
    return urlBuilder.toString();
  }

  /**
   * Converts <code>params</code> into an application/x-www-form-urlencoded encoded string.
   */
  protected static String encodeParameters(Map<String, String> params) {
    StringBuilder encodedParams = new StringBuilder();
    for (Map.Entry<String, String> entry : params.entrySet()) {
      String key = entry.getKey();
      String value = entry.getValue();
      // Entries with a null key or value are dropped, and no separator is added for them.
      if (key == null || value == null) {
        continue;
      }
      // '&' goes only between pairs, so {a=1, b=x y} gives "a=1&b=x+y".
      if (encodedParams.length() != 0) {
        encodedParams.append('&');
      }
      try {
        encodedParams.append(URLEncoder.encode(key, "UTF-8"));
        encodedParams.append('=');
        encodedParams.append(URLEncoder.encode(value, "UTF-8"));
      } catch (UnsupportedEncodingException uee) {
        // Falls back to the raw key and value if UTF-8 encoding is unavailable.
        encodedParams.append(key).append("=").append(value);
      }
    }
    return encodedParams.toString();
  }

  private HttpURLConnection createConnection(URL url) throws IOException {
    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    // Applies the JVM-wide redirect default to this connection.
    conn.setInstanceFollowRedirects(HttpURLConnection.getFollowRedirects());
    return conn;
  }

  public abstract int value();

  public abstract HttpURLConnection openConnection(HttpRequestBuilder builder) throws IOException;

  protected HttpURLConnection openConnectionWith(HttpRequestBuilder builder)
      throws IOException {
    return openConnection(new URL(builder.buildUrl()),
        builder.headerStore.getHeaders());
  }

  protected HttpURLConnection openConnection(URL url, Map<String, String> headers)
      throws IOException {
    HttpURLConnection connection;
    boolean https = url.getProtocol().equalsIgnoreCase("HTTPS");
    if (https) {
      // Host names are checked by the default verifier
      HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
      connection = httpsConn;
    } else {
      connection = createConnection(url);
    }

    if (headers != null && headers.size() > 0) {
      for (Map.Entry<String, String> entry : headers.entrySet()) {
        // skip null or empty keys
        if (!TextUtils.isEmpty(entry.getKey())) {
          connection.setRequestProperty(entry.getKey(), entry.getValue());
        }
      }
    }
    // Asks the server for no content coding, so the body arrives uncompressed. This is set after
    // the caller's headers, so it overrides any Accept-Encoding given there.
    connection.setRequestProperty("Accept-Encoding", "identity");

    connection.setRequestMethod(name);
    // Connect and read timeouts are 45 * 1000 = 45 000 ms each.
    connection.setConnectTimeout(45 * 1000);
    connection.setReadTimeout(45 * 1000);
    connection.setUseCaches(false);
    // get response body
    connection.setDoInput(true);
    return connection;
  }
}
