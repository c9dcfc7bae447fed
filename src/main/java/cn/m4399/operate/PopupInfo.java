/*
 * Holds one popup's content, id, "last" value and opacity parsed from a reply, accepted only when
 * code is 200 and "result" is non-empty.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import org.json.JSONObject;

public class PopupInfo implements ResponseParser {
    public String content;
    public String popupId;
    /**
     * Stays 0.6 when "transparency" is absent or empty.
     */
    public float transparency = 0.6F;
    public int last;

    @Override
    public boolean isSuccess(int code, JSONObject response) {
        return new JsonChecker()
                .requireEquals(200, "code")
                .requireNotEmpty("result")
                .check(response);
    }

    @Override
    public void parse(JSONObject json) {
        content = json.optString("content");
        popupId = json.optString("popup_id", "");
        last = json.optInt("last");
        final String opacity = json.optString("transparency");
        if (!TextUtils.isEmpty(opacity)) {
            // A non-numeric value makes parseFloat throw NumberFormatException out of parse.
            transparency = Float.parseFloat(opacity);
        }
    }
}
