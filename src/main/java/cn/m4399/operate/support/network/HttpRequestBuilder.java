/*
 * Collects an HTTP method, URL, query parameters, body parameters and headers through chained
 * setters, then hands itself to an executor. The static factories fix the method, and the
 * parameter maps stay null until the first add creates them. buildUrl resolves the stored URL
 * through the domain client or a redirect and appends the query parameters. execute runs the
 * request synchronously through HttpExecutor, while executeAsync and executeAsyncResponse enqueue
 * it through Volley-based request classes. logRequest prints the method, resolved URL and headers,
 * plus a JSON-like body for POST.
 */
package cn.m4399.operate.support.network;

import android.text.TextUtils;

import cn.m4399.operate.DomainRecovery;
import cn.m4399.operate.Logger2;
import cn.m4399.operate.ResponseParser;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.ResultCallback4;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class HttpRequestBuilder {

    /**
     * Returned by getContentType for every request built here, so body parameters are sent
     * form-encoded as UTF-8.
     */
    private static final String CONTENT_TYPE_FORM = "application/x-www-form-urlencoded; charset=UTF-8";

    final Method method;
    final RequestHeaders headerStore;

    /**
     * True sends the URL through the domain client's restoreUrl in buildUrl; false sends it
     * through DomainRecovery.redirect instead.
     */
    boolean needSign = true;

    String url;

    /**
     * Null until a query parameter is added, so callers of these maps must handle null, as
     * getBodyParams can return it.
     */
    Map<String, String> queryParams;
    Map<String, String> bodyParams;

    protected HttpRequestBuilder(Method method) {
        this.method = method;
        headerStore = RequestHeaders.create();
    }

    public static HttpRequestBuilder get() {
        return new HttpRequestBuilder(Method.GET);
    }

    public static HttpRequestBuilder head() {
        return new HttpRequestBuilder(Method.HEAD);
    }

    public static HttpRequestBuilder post() {
        return new HttpRequestBuilder(Method.POST);
    }

    /**
     * Returns the map rather than filling it in place, because a null store is replaced by a new
     * HashMap, so callers must assign the result back. A null or empty key is dropped, and a null
     * or empty value is stored as "", e.g. putParam(null, "a", null) gives {a=""}.
     */
    static Map<String, String> putParam(Map<String, String> store, String key, String value) {
        if (null == store) store = new HashMap<>();
        if (!TextUtils.isEmpty(key)) store.put(key, TextUtils.isEmpty(value) ? "" : value);
        return store;
    }

    /**
     * Always returns a map, even for null values. Entries are copied as they are, so null values
     * are kept rather than turned into "", and later keys replace earlier ones.
     */
    static Map<String, String> putAllParams(Map<String, String> store, Map<String, String> values) {
        if (null == store) store = new HashMap<>();
        if (null != values) store.putAll(values);
        return store;
    }

    /**
     * Renders bodyParams as JSON-like text for logging. A null or empty map gives "{}". Empty
     * values become "", digit-only values stay bare and others are wrapped in double quotes, so
     * {id=42, name=ab} logs as {"id":42, "name":"ab"} in HashMap order.
     */
    private static String formatBody(HttpRequestBuilder builder) {
        Map<String, String> bodyParam = builder.bodyParams;
        if (null == bodyParam) return "{}";

        Iterator<Map.Entry<String, String>> iterator = bodyParam.entrySet().iterator();
        if (!iterator.hasNext()) return "{}";

        StringBuilder sb = new StringBuilder();
        sb.append('{');
        // The loop ends only through the return on the last entry, so ", " goes between entries
        // but never after the last.
        for (; ; ) {
            Map.Entry<String, String> e = iterator.next();
            String key = e.getKey();
            String value = e.getValue();
            value = TextUtils.isEmpty(value) ? "\"\"" : TextUtils.isDigitsOnly(value) ? value : '"' + value + '"';
            sb.append('"').append(key).append('"').append(':').append(value);
            if (!iterator.hasNext()) {
                return sb.append('}').toString();
            }
            sb.append(',').append(' ');
        }
    }

    public HttpRequestBuilder setUrl(String url) {
        this.url = url;
        return this;
    }

    public HttpRequestBuilder setNeedSign(boolean needSign) {
        this.needSign = needSign;
        return this;
    }

    public HttpRequestBuilder addQueryParam(String key, String value) {
        queryParams = putParam(queryParams, key, value);
        return this;
    }

    public HttpRequestBuilder addQueryParams(Map<String, String> params) {
        queryParams = putAllParams(queryParams, params);
        return this;
    }

    public HttpRequestBuilder addHeader(String name, String value) {
        headerStore.addHeader(name, value);
        return this;
    }

    public HttpRequestBuilder addHeaders(Map<String, String> headers) {
        headerStore.addHeaders(headers);
        return this;
    }

    public HttpRequestBuilder applyHeaders(RequestHeaders headers) {
        headerStore.addHeaders(headers.getHeaders());
        return this;
    }

    public HttpRequestBuilder addBodyParam(String name, String value) {
        // Unlike addQueryParam, a null value is skipped here rather than stored as "", though an
        // empty value still becomes "".
        if (TextUtils.isEmpty(name) || null == value) return this;
        bodyParams = putParam(bodyParams, name, value);
        return this;
    }

    public HttpRequestBuilder addBodyParams(Map<String, String> params) {
        bodyParams = putAllParams(bodyParams, params);
        return this;
    }

    String getContentType() {
        return CONTENT_TYPE_FORM;
    }

    public int getMethodValue() {
        return method.value();
    }

    protected String getUrl() {
        return url;
    }

    public String buildUrl() {
        // Writes the resolved URL back into url, so later getUrl and buildUrl calls start from the
        // resolved form, not the one given to setUrl.
        url = needSign ? NetworkClient.getClient().restoreUrl(this.url) : DomainRecovery.redirect(this.url);

        return Method.joinParams(url, queryParams);
    }

    public Map<String, String> getHeaders() {
        return headerStore.getHeaders();
    }

    public Map<String, String> getBodyParams() {
        return bodyParams;
    }

    /**
     * Executes the request synchronously.
     *
     * @return raw http or https response
     */
    public HttpResponse execute() {
        return (new HttpExecutor()).execute(this);
    }

    /**
     * Executes the request synchronously and parses the response body.
     *
     * @return information that builds from the response and json string
     */
    public <T extends ResponseParser> AlResult<T> executeSync(Class<T> cls) {
        return execute().parse(cls);
    }

    /**
     * Executes the request asynchronously and parses the response body.
     *
     * @param callback The callback to be invoked with the parsed result.
     */
    public <T extends ResponseParser> void executeAsync(Class<T> cls, ResultCallback4<T> callback) {
        // A fresh VolleyRequests is made on every call, and the result reaches the caller only
        // through callback.
        VolleyRequests requests = new VolleyRequests();
        requests.enqueue(this, cls, callback);
    }

    /**
     * Executes the request asynchronously.
     *
     * @param callback The callback to be invoked on request completed.
     */
    public void executeAsyncResponse(ResultCallback4<HttpResponse> callback) {
        EntityRequests requests = new EntityRequests();
        requests.enqueue(this, callback);
    }

    /**
     * Send and forget.
     */
    public void sendAndForget() {
        // The callback ignores its result, so failures are dropped.
        executeAsyncResponse(new ResultCallback4<HttpResponse>() {
            @Override
            public void onResult(AlResult<HttpResponse> rsp) {
            }
        });
    }

    public void logRequest() {
        HashMap<String, String> reshaped = headerStore.getHeaders();

        // Only POST logs a body. Calling buildUrl here also rewrites url, as building the request
        // does.
        if (method.equals(Method.POST))
            Logger2.debugFormat("\n%s %s\n \tHeaders:%s\n \tBody: %s", method.name, buildUrl(), reshaped, formatBody(this));
        else // GET or HEAD
            Logger2.debugFormat("\n%s %s\n \tHeaders:%s", method.name, buildUrl(), reshaped);
    }

    /**
     * Both timeouts are 45,000 ms.
     */
    public static final int READ_TIMEOUT = 45 * 1000;
    public static final int CONNECT_TIMEOUT = 45 * 1000;
}
