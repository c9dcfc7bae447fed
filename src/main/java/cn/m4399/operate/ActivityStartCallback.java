package cn.m4399.operate;

import org.json.JSONObject;

/**
 * Told when the China Mobile auth page has started (code 200087) or could not.
 */
public interface ActivityStartCallback {
    void onStart(String code, JSONObject json);
}
