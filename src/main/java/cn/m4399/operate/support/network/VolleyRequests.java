/*
 * Queues requests on the shared Volley queue, turns each JSON reply into a model of a
 * caller-chosen ResponseParser type, and maps Volley errors to AlResult codes. enqueue logs the
 * request and adds a TypedJsonRequest. Volley then decodes the body into a JSONObject in
 * parseNetworkResponse, and deliverResponse passes that JSON, with the status code saved there, to
 * HttpResponse.parseResult. Failures at any stage, an unparsable body included, go to the error
 * listener, which relies on parseVolleyError, as EntityRequests does too.
 */
package cn.m4399.operate.support.network;

import cn.m4399.operate.Logger2;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ResponseParser;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.support.AlResult;

import com.android.volley.AuthFailureError;
import com.android.volley.ClientError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VolleyRequests {

    /**
     * Logs what the error carries, then maps its Volley subtype to a failed AlResult holding a
     * code from 181 to 188 and a string resource ID. These codes match the ones HttpExecutor sets
     * for the same failures, for example 184 for no connection and 187 for timeouts.
     */
    static AlResult<?> parseVolleyError(VolleyError error) {
        error.printStackTrace();

        NetworkResponse networkResponse = error.networkResponse;

        if (networkResponse != null) {
            // The body is decoded only for the log, using the charset from the response headers or
            // UTF-8 if none is given. Any failure is ignored so that logging can't stop the
            // mapping below.
            try {
                String json = new String(
                        networkResponse.data,
                        HttpHeaderParser.parseCharset(networkResponse.headers, "UTF-8"));
                Logger2.debugFormat("\nVolleyError: %s, \n\tContent-length: %s"
                                + " \n\tNetworkTime(ms): %s \n\tHeaders:%s \n\tBody: %s",
                        networkResponse.statusCode,
                        json.length(),
                        error.getNetworkTimeMs(),
                        networkResponse.headers,
                        json);
            } catch (Exception ignore) {
            }
        } else {
            Logger2.debugFormat("VolleyError: NetworkTime %s ms", error.getNetworkTimeMs());
        }

        // Order matters because Volley's error classes overlap: NoConnectionError extends
        // NetworkError and ClientError extends ServerError. Each subclass is tested first,
        // otherwise it would get its parent's code (183 instead of 184, or 186 instead of 182).
        // Any other VolleyError falls through to 188.
        if (error instanceof AuthFailureError) {
            return new AlResult<>(181, false,
                    ResHelper.getStringId("m4399_network_error_auth_failure"));
        } else if (error instanceof ClientError) {
            return new AlResult<>(182, false,
                    ResHelper.getStringId("m4399_network_error_client"));
        } else if (error instanceof NoConnectionError) {
            return new AlResult<>(184, false,
                    ResHelper.getStringId("m4399_network_error_no_connection"));
        } else if (error instanceof NetworkError) {
            return new AlResult<>(183, false,
                    ResHelper.getStringId("m4399_network_error_network"));
        } else if (error instanceof ParseError) {
            return new AlResult<>(185, false,
                    ResHelper.getStringId("m4399_network_error_parse"));
        } else if (error instanceof ServerError) {
            return new AlResult<>(186, false,
                    ResHelper.getStringId("m4399_network_error_server"));
        } else if (error instanceof TimeoutError) {
            return new AlResult<>(187, false,
                    ResHelper.getStringId("m4399_network_error_timeout"));
        }
        return new AlResult<>(188, false, ResHelper.getStringId("m4399_network_error_normal"));
    }

    /**
     * Make an HTTP request.
     */
    public <T extends ResponseParser> void enqueue(HttpRequestBuilder requestBuilder,
                                                   Class<T> modelClass,
                                                   ResultCallback4<T> callback) {
        // Before all, we trace the request data.
        requestBuilder.logRequest();

        // Request a json object.
        TypedJsonRequest<T> request = new TypedJsonRequest<>(requestBuilder, modelClass, callback);
        // Add it to the RequestQueue
        NetworkClient.queue.add(request);
    }

    private static class TypedJsonRequest<T extends ResponseParser> extends Request<JSONObject> {

        final HttpRequestBuilder requestData;
        final Class<T> modelClass;
        final ResultCallback4<T> callback;
        /**
         * Set in parseNetworkResponse and read in deliverResponse, carrying the HTTP status from
         * the parse step to the delivery step.
         */
        int statusCode;

        TypedJsonRequest(final HttpRequestBuilder requestData,
                         Class<T> modelClass,
                         final ResultCallback4<T> callback) {
            super(requestData.getMethodValue(), requestData.buildUrl(), new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The callback hears of the failure before the high-error report, which runs
                    // only when a server response with a status code exists.
                    callback.onResult(new AlResult<>(parseVolleyError(error)));

                    if (error.networkResponse != null) {
                        NetworkClient.getClient().reportHighError(
                                requestData.url, error.networkResponse.statusCode);
                    }
                }
            });

            this.requestData = requestData;
            this.modelClass = modelClass;
            this.callback = callback;
            setRetryPolicy(NetworkClient.retryPolicy());
        }

        protected Map<String, String> getParams() {
            return requestData.getBodyParams();
        }

        @Override
        public Map<String, String> getHeaders() {
            return new HashMap<>(requestData.getHeaders());
        }

        @Override
        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
            try {
                String json;
                // A HEAD response has no body, so the empty object "{}" is parsed instead, which
                // lets HEAD requests succeed.
                if (requestData.getMethodValue() == Request.Method.HEAD) {
                    json = "{}";
                } else {
                    json = new String(
                            response.data,
                            HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                }

                Logger2.debugFormat("\nResponse: %s, \n\tContent-length: %s "
                                + "\n\tHeaders:%s \n\tBody: %s",
                        response.statusCode,
                        json.length(),
                        response.headers,
                        json);
                this.statusCode = response.statusCode;
                // A body that isn't valid JSON, or an unsupported charset, becomes a ParseError.
                // Volley routes it to the error listener, where parseVolleyError maps it to 185.
                return Response.success(new JSONObject(json),
                        HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                return Response.error(new ParseError(e));
            } catch (JSONException je) {
                return Response.error(new ParseError(je));
            }
        }

        @Override
        protected synchronized void deliverResponse(JSONObject response) {
            // With no callback, the parsed response is simply dropped.
            if (callback == null) {
                return;
            }

            // parseResult builds the result from the saved status, the JSON and the model class
            // the caller asked for.
            AlResult result = HttpResponse.parseResult(statusCode, response, modelClass);
            callback.onResult(result);
        }
    }
}
