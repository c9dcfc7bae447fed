/*
 * Collects event fields in a map through chained setters that each return the builder, and turns
 * them into a JSONObject on build. A key set twice keeps the last value: operator and setAppInfo
 * both write appId, so whichever is called later wins.
 */
package cn.m4399.operate;

import org.json.JSONObject;

import cn.m4399.operate.support.AlResult;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the JSON of an event that {@link EventReporter} reports, e.g. a third-party login failure.
 */
public class ErrorEventBuilder {
    private final Map<String, Object> fields = new HashMap<>();

    public ErrorEventBuilder setAction(String action) {
        return put("action", action);
    }

    public ErrorEventBuilder setResult(AlResult<?> result) {
        // data is stored as its String.valueOf text, so null data becomes the string "null".
        return put("code", result.code()).put("message", result.message())
                .put("data", String.valueOf(result.data()));
    }

    public ErrorEventBuilder operator(String sdk, String sdkVersion, String mnc, String appId) {
        return put("sdk", sdk).put("sdkVersion", sdkVersion).put("mnc", mnc).put("appId", appId);
    }

    public ErrorEventBuilder setAppInfo(String appId, String appSecret, String channel, String token) {
        return put("appId", appId).put("appSecret", appSecret).put("channel", channel).put("token", token);
    }

    public ErrorEventBuilder put(String key, Object value) {
        fields.put(key, value);
        return this;
    }

    public JSONObject build() {
        return new JSONObject(fields);
    }
}
