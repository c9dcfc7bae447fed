package cn.m4399.operate;

import org.json.JSONObject;

/**
 * A link in a popup: its text and url, and the game box tool that may open it instead.
 */
public class LinkConfig {
    public String url;
    public String text;
    public int toolId;
    public String toolParams;
    public String linkKey;

    /**
     * A null object leaves every field unset.
     */
    void parse(JSONObject json) {
        if (json == null) {
            return;
        }
        url = json.optString("url");
        text = json.optString("text");
        toolId = json.optInt("tool_id");
        toolParams = json.optString("tool_params");
        linkKey = json.optString("link_key");
    }
}
