/*
 * Holds the outcome of one HTTP exchange, filled through package-level chained setters, and turns
 * it into text, JSON or a typed AlResult. The body is decoded with the charset parameter of the
 * Content-Type header, falling back to UTF-8. getBodyJson parses only when the response is flagged
 * as JSON. parse then passes the result code and that JSON to parseResult, which builds an
 * instance of the given ResponseParser class. ERROR_MESSAGES maps status codes 181 to 187 to
 * string resource ids, which getMessage resolves.
 */
package cn.m4399.operate.support.network;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.m4399.operate.ClassInstantiator;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ResponseParser;
import cn.m4399.operate.AppContext;
import cn.m4399.operate.Logger2;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpResponse {

    /**
     * The ids are looked up once, when the class loads. Codes missing from this map fall back to
     * the normal-error string in getMessage.
     */
    public static final ChainedMap<Integer, Integer> ERROR_MESSAGES = new ChainedMap<Integer, Integer>() {{
        chain(181, ResHelper.getStringId("m4399_network_error_auth_failure"));
        chain(182, ResHelper.getStringId("m4399_network_error_client"));
        chain(184, ResHelper.getStringId("m4399_network_error_no_connection"));
        chain(183, ResHelper.getStringId("m4399_network_error_network"));
        chain(185, ResHelper.getStringId("m4399_network_error_parse"));
        chain(186, ResHelper.getStringId("m4399_network_error_server"));
        chain(187, ResHelper.getStringId("m4399_network_error_timeout"));
    }};

    private int statusCode;
    private int resultCode;
    private boolean isJson = false;
    private Map<String, String> headers;
    /**
     * A value of -1 marks an unknown length, and getContentLength then reports body.length.
     */
    private long contentLength = 0L;
    private byte[] body = new byte[]{};

    /**
     * The header is matched by the exact key "Content-Type". Missing headers or an empty value
     * give "", which getCharset reads as UTF-8.
     */
    private String getContentType() {
        if (null == headers || TextUtils.isEmpty(headers.get("Content-Type"))) return "";
        return headers.get("Content-Type");
    }

    /**
     * Fails with code 188 and the parse-error message when cls cannot be instantiated or rsp is
     * null. On success the "result" object is parsed if present, or else the whole response, with
     * code from "code" (0 if absent) and message defaulting to "success". On failure, code 188 is
     * used when "code" is absent or JSON null, e.g. {"code":5,"message":"x"} gives AlResult(5,
     * false, "x").
     */
    static <T extends ResponseParser> AlResult<T> parseResult(int code, JSONObject rsp, Class<T> cls) {
        T interpreted;
        if (null == (interpreted = ClassInstantiator.newInstance(cls)) || null == rsp)
            return new AlResult<>(188, false, ResHelper.getStringId("m4399_network_error_parse"));
        if (interpreted.isSuccess(code, rsp)) {
            JSONObject result = rsp.optJSONObject("result");
            if (null == result) result = rsp;
            interpreted.parse(result);
            String message = rsp.optString("message", "success");
            return new AlResult<>(rsp.optInt("code"), true, message, interpreted);
        } else {
            String message = rsp.optString("message", ResHelper.getString(ResHelper.getStringId("m4399_network_error_normal")));
            int errCode = rsp.isNull("code") ? 188 : rsp.optInt("code");
            return new AlResult<>(errCode, false, message);
        }
    }

    HttpResponse setStatusCode(int code) {
        this.statusCode = code;
        return this;
    }

    HttpResponse setResultCode(int code) {
        this.resultCode = code;
        return this;
    }

    HttpResponse setJson(boolean isJson) {
        this.isJson = isJson;
        return this;
    }

    HttpResponse setHeaders(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    HttpResponse setBody(byte[] body, long contentLength) {
        this.body = body;
        this.contentLength = contentLength;
        return this;
    }

    public final int getStatusCode() {
        return statusCode;
    }

    public int getResultCode() {
        return resultCode;
    }

    boolean isJson() {
        return isJson;
    }

    //    Localized message for the status code.
    public String getMessage() {
        // Status 0 counts as success. Other codes look up ERROR_MESSAGES, so 187 gives the timeout
        // string and 500 the normal-error string.
        if (0 == statusCode) return "success";
        else {
            int messageId = ERROR_MESSAGES.opt(statusCode, ResHelper.getStringId("m4399_network_error_normal"));
            return AppContext.getContext().getString(messageId);
        }
    }

    public final Map<String, String> getHeaders() {
        return headers;
    }

    public final long getContentLength() {
        return contentLength == -1 ? body.length : contentLength;
    }

    public final byte[] getBody() {
        return body;
    }

    /**
     * Decodes the body with the charset given in the Content-Type header.
     *
     * @return the body as a string, or null if it cannot be decoded
     */
    public String getBodyString() {
        // A charset name the platform does not support makes this return null after printing the
        // stack trace.
        try {
            return null == body ? null : new String(body, getCharset());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    public JSONObject getBodyJson() {
        // Null comes back when the response is not flagged JSON, the body cannot be decoded or the
        // text is not valid JSON. parse then turns that null into code 188.
        if (!isJson()) return null;
        String text = getBodyString();
        if (null == text) return null;
        JSONObject json = null;
        try {
            json = new JSONObject(text);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public <T extends ResponseParser> AlResult<T> parse(Class<T> cls) {
        return parseResult(resultCode, getBodyJson(), cls);
    }


    /**
     * Splits on ';' and skips the first part, the media type. It returns the value of the first
     * parameter that reads exactly "charset=value" after trimming. "text/html; charset=GBK" gives
     * "GBK", while "charset = GBK" or "Charset=GBK" fall back to "UTF-8".
     */
    String getCharset() {
        String contentType = getContentType();
        if (null == contentType || TextUtils.isEmpty(contentType)) return "UTF-8";
        String[] params = contentType.split(";", 0);
        for (int i = 1; i < params.length; i++) {
            String[] pair = params[i].trim().split("=", 0);
            if (2 == pair.length && pair[0].equals("charset")) return pair[1];
        }
        return "UTF-8";
    }


    public void logResponse() {
        // Image responses log only sizes and headers, so binary bodies are never decoded into
        // text.
        if (getContentType().contains("image")) {
            Logger2.debugFormat("\nResponse: %s, \n\tContent-length: %s(%s) \n\tHeaders:%s",
                    statusCode, contentLength, body.length, headers);
        } else {
            Logger2.debugFormat("\nResponse: %s, \n\tContent-length: %s(%s) \n\tHeaders:%s \n\tBody: %s",
                    statusCode, contentLength, body.length, headers, getBodyString());
        }
    }

    @NonNull
    @Override
    public String toString() {
        // Leaves out the body, so large or binary content never reaches the string.
        return "Response{" +
                "mStatusCode=" + statusCode +
                ", mHeaders=" + headers +
                ", mContentLength=" + contentLength +
                '}';
    }
}
