package cn.m4399.operate;

import org.json.JSONObject;

/**
 * Answer of the China Mobile SDK: the request code and the answer's JSON.
 */
public interface ResponseCallback {
    void onResult(int code, JSONObject data);
}
