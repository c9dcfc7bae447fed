/*
 * Holds the status code, headers and body of one HTTP response. The getters replace null headers
 * or body with empty values, so callers need no null checks.
 */
package cn.m4399.operate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpResponse {
    // 返回状态码
    private int code;
    // 返回的 header
    private Map<String, List<String>> headers;
    // 返回的 body
    private String body;

    public HttpResponse(int code, Map<String, List<String>> headers, String body) {
        this.code = code;
        this.headers = headers;
        this.body = body;
    }

    /**
     * 获取原始状态码
     */
    public int getCode() {
        return code;
    }

    /**
     * 获取原始 header
     */
    public Map<String, List<String>> getHeaders() {
        // When headers is null, a new empty map is returned on every call, so entries put into it
        // are not kept.
        return headers == null ? new HashMap<String, List<String>>() : headers;
    }

    /**
     * 获取原始 body
     */
    public String getBody() {
        return body == null ? "" : body;
    }

    /**
     * 是否重定向，HTTP：302（301）
     */
    public boolean isRedirect() {
        // Only 301 and 302 count as redirects; any other 3xx code returns false.
        return code == 302 || code == 301;
    }
}
