// Stand-in for the Shumei SDK's device-id request body builder (not in the tree): the flags, the
// id stored so far and what tells the device (its Android id and model), as JSON.
package com.ishumei.mirror.appscan;

import android.os.Build;
import android.provider.Settings;

import com.ishumei.mirror.cache.DeviceIdManager;
import com.ishumei.mirror.storage.NetworkResponse2;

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
                    .put("deviceId", DeviceIdManager.getInstance().getStoredValue())
                    .put("androidId", Settings.Secure.getString(NetworkResponse2.appContext.getContentResolver(),
                            Settings.Secure.ANDROID_ID))
                    .put("model", Build.MODEL).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
