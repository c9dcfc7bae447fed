/*
 * Parses the server's device id reply into a ServerIdResult and reports success only when the
 * reply carries a non-empty deviceId; otherwise the reply's code is passed back as an error.
 */
package com.ishumei.mirror.request;

import android.text.TextUtils;

import com.ishumei.mirror.cache.retry.NetworkResponse;
import com.ishumei.mirror.cache.retry.Response;
import com.ishumei.mirror.cache.retry.ResponseError;

import org.json.JSONObject;

/**
 * Device id request implementation
 */
public class DeviceInfoRequest extends Request<ServerIdResult> {

    public DeviceInfoRequest(String url, String content, Response.ResponseListener<ServerIdResult> successListener, Response.ErrorListener errorListener) {
        super(1, url, content, null, successListener, errorListener);
    }

    @Override
    public final Response<ServerIdResult> parseNetworkResponse(NetworkResponse response) {
        try {
            String responseData = new String(response.data);
            JSONObject jsonResponse = new JSONObject(responseData);
            int code = jsonResponse.optInt("code", -1);
            ServerIdResult serverIdResult = new ServerIdResult(
                    code,
                    jsonResponse.optString("requestId"),
                    jsonResponse.optString("deviceId"),
                    jsonResponse.optJSONObject("detail"));
            // Success depends on deviceId alone, so a reply with any code, even -1 when "code" is
            // absent, succeeds if it names a device id.
            if (!TextUtils.isEmpty(serverIdResult.getDeviceId())) {
                return Response.create(serverIdResult);
            }

            // For code 1902, the value ResponseBase holds as retryCode, the inherited cachedState
            // is cleared before the error is returned.
            if (code == 1902) {
                cachedState = null;
            }

            return Response.create(new ResponseError(code));

        } catch (Exception e) {
            return Response.create(new ResponseError(-3));
        }
    }
}
