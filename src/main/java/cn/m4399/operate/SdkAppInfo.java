package cn.m4399.operate;

import org.json.JSONObject;

/**
 * The game's one-key login app: its id and channel, from the SDK config's "quick_login".
 */
public class SdkAppInfo {
    private String appId;
    private String channel;

    public SdkAppInfo from(JSONObject json) {
        appId = json.optString("app_id");
        channel = json.optString("channel");
        return this;
    }

    public String getAppId() {
        return appId;
    }

    public String getChannel() {
        return channel;
    }
}
