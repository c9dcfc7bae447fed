// Stand-in for the Shumei SDK's device-id request body builder (not in the tree): the flags and
// the id stored so far, as JSON.
package com.ishumei.mirror.appscan;

import com.ishumei.mirror.cache.DeviceIdManager;

import org.json.JSONException;
import org.json.JSONObject;

public final class RequestBodyBuilder {
    private static final RequestBodyBuilder instance = new RequestBodyBuilder();

    public static RequestBodyBuilder getInstance() {
        return instance;
    }

    public String build(int flag) {
        try {
            return new JSONObject().put("flag", flag)
                    .put("deviceId", DeviceIdManager.getInstance().getStoredValue()).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
