/*
 * Parses a single-button popup description from JSON, reading "close_btn" and only the first entry
 * of "buttons".
 */
package cn.m4399.operate.fv;

import org.json.JSONArray;
import org.json.JSONObject;

public class FVPopupInfo {
    public boolean onlyFirst;
    public String title;
    public String content;
    public FVActionButton closeButton;
    public FVActionButton button;

    public void fromJson(JSONObject jo) {
        // jo must be non-null here, since it is dereferenced without a check.
        onlyFirst = jo.optInt("only_first") == 1;
        title = jo.optString("title");
        content = jo.optString("content");

        // Both buttons are created anew on each call, so a missing "close_btn" or "buttons" leaves
        // a fresh default button rather than a previous value.
        closeButton = new FVActionButton();
        JSONObject close_btn = jo.optJSONObject("close_btn");
        if (null != close_btn) {
            closeButton.fromJson(close_btn);
        }

        JSONArray buttons = jo.optJSONArray("buttons");
        button = new FVActionButton();
        if (null != buttons && buttons.length() > 0) {
            JSONObject jobj = buttons.optJSONObject(0);
            button.fromJson(jobj);
        }
    }
}
