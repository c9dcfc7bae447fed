package cn.m4399.operate;

import org.json.JSONObject;

/**
 * The close button of a popup.
 */
public class CloseButtonConfig extends ButtonConfig {

    public void parse(JSONObject json) {
        parseFrom(json);
    }
}
