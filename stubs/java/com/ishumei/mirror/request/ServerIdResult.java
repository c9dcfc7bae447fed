// Stand-in for the Shumei SDK's device-id answer (not in the tree); the upload limits come from
// its detail.
package com.ishumei.mirror.request;

import org.json.JSONObject;

public class ServerIdResult extends ResponseBase {
    private final String deviceId;
    public final int maxCount;
    public final int windowSec;

    public ServerIdResult(int code, String requestId, String deviceId, JSONObject detail) {
        this.code = code;
        this.requestId = requestId;
        this.deviceId = deviceId;
        this.detail = detail;
        maxCount = detail == null ? 0 : detail.optInt("maxCount");
        windowSec = detail == null ? 0 : detail.optInt("windowSec");
    }

    public String getDeviceId() {
        return deviceId;
    }
}
