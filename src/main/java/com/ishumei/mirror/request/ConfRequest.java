/*
 * Turns a server reply into a configuration result. The body is parsed as JSON, and only a
 * "detail" object that has a "data" key counts as success; anything else becomes an error
 * response.
 */
package com.ishumei.mirror.request;

import com.ishumei.mirror.cache.retry.NetworkResponse;
import com.ishumei.mirror.cache.retry.Response;
import com.ishumei.mirror.cache.retry.ResponseError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取配置信息的请求实现
 */
public class ConfRequest extends Request<ConfResult> {

    public ConfRequest(String url, String content, Response.ResponseListener<ConfResult> successListener, Response.ErrorListener errorListener) {
        super(1, url, content, null, successListener, errorListener);
    }

    @Override
    public final Response<ConfResult> parseNetworkResponse(NetworkResponse response) {
        // The body is decoded with the platform default charset, so non-ASCII replies depend on
        // that setting.
        String responseData = new String(response.data);
        try {
            JSONObject jsonResponse = new JSONObject(responseData);
            JSONObject jsonDetail = jsonResponse.optJSONObject("detail");
            // A detail without "data" is handled like unparseable JSON, and both fall through to
            // the -4 error below. A missing code becomes -1 and a missing requestId becomes an
            // empty string.
            if (jsonDetail != null && jsonDetail.has("data")) {
                return Response.create(new ConfResult(jsonResponse.optInt("code", -1),
                        jsonResponse.optString("requestId", ""),
                        jsonDetail
                ));
            }
        } catch (JSONException ignore) {
        }
        return Response.create(new ResponseError("no conf data", -4));
    }
}
