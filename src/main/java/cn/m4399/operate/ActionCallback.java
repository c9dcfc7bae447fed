package cn.m4399.operate;

import android.content.Context;

import org.json.JSONObject;

/**
 * Loading hooks of the China Mobile auth page: onOpen when its loading starts, onClose when it ends.
 */
public interface ActionCallback {
    void onOpen(Context context, JSONObject args);

    void onClose(Context context, JSONObject args);
}
