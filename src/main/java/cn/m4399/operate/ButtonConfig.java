package cn.m4399.operate;

import org.json.JSONObject;

/**
 * A popup button: its label, the action it runs and the popup that action may open.
 */
public class ButtonConfig {
    public String label;
    public String action;
    public String popupKey;
    public String iconUrl;

    /**
     * A null object leaves every field unset.
     */
    public void parseFrom(JSONObject json) {
        if (json == null) {
            return;
        }
        label = json.optString("name");
        action = json.optString("func");
        popupKey = json.optString("popup_id", "");
        iconUrl = json.optString("icon", "");
    }
}
