/*
 * Sends an HTTP request through the shared Volley queue and hands the caller the raw response as
 * an HttpResponse rather than parsed JSON. enqueue logs the builder's request, wraps the builder
 * and the callback in an EntityRequest and adds it to NetworkClient.queue. Volley then reads
 * getHeaders and getParams while sending and calls parseNetworkResponse on the reply. It ends in
 * either deliverResponse or the error listener, and both report to the callback as an AlResult.
 */
package cn.m4399.operate.support.network;

import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.support.AlResult;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.HashMap;
import java.util.Map;

public class EntityRequests {

    public void enqueue(HttpRequestBuilder requestBuilder, ResultCallback4<HttpResponse> callback) {
        // Before all, we trace the request data.
        requestBuilder.logRequest();

        // Request a raw response entity.
        EntityRequest request = new EntityRequest(requestBuilder, callback);
        // Add it to the RequestQueue
        NetworkClient.queue.add(request);
    }

    private static class EntityRequest extends Request<HttpResponse> {

        final HttpRequestBuilder requestData;
        final ResultCallback4<HttpResponse> callback;

        EntityRequest(final HttpRequestBuilder requestBuilder, final ResultCallback4<HttpResponse> callback) {
            // On failure the callback gets the mapped AlResult first. The high-error report
            // follows only when Volley holds a server response, since it needs the HTTP status
            // code.
            super(requestBuilder.getMethodValue(), requestBuilder.buildUrl(), new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    callback.onResult(new AlResult<>(VolleyRequests.parseVolleyError(error)));

                    if (error.networkResponse != null) {
                        NetworkClient.getClient().reportHighError(
                                requestBuilder.url, error.networkResponse.statusCode);
                    }
                }
            });

            this.requestData = requestBuilder;
            this.callback = callback;
            // Every request uses the retry policy supplied by NetworkClient instead of Volley's
            // default.
            setRetryPolicy(NetworkClient.retryPolicy());
        }

        protected Map<String, String> getParams() {
            return requestData.getBodyParams();
        }

        @Override
        public Map<String, String> getHeaders() {
            // Returns a copy, so changes Volley makes to the returned map don't reach the
            // builder's map.
            return new HashMap<>(requestData.getHeaders());
        }

        @Override
        protected Response<HttpResponse> parseNetworkResponse(NetworkResponse response) {
            HttpResponse entity = new HttpResponse();
            // Only status 200 is marked as JSON, so deliverResponse reports OK for 200 and BAD for
            // any other status that reaches this success path. The body keeps the raw bytes with
            // their length.
            entity.setStatusCode(response.statusCode)
                    .setJson(response.statusCode == 200)
                    .setHeaders(response.headers)
                    .setBody(response.data, response.data.length);
            entity.logResponse();
            return Response.success(entity, HttpHeaderParser.parseCacheHeaders(response));
        }

        @Override
        protected synchronized void deliverResponse(HttpResponse response) {
            AlResult result;
            if (response.isJson()) {
                result = new AlResult<>(AlResult.OK, response);
            } else {
                result = new AlResult<>(AlResult.BAD, response);
            }

            callback.onResult(result);
        }
    }
}
