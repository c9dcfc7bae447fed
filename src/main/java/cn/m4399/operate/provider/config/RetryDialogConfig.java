package cn.m4399.operate.provider.config;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The dialog shown after the anti-addiction heartbeat has failed maxCount times: its title,
 * message and up to two buttons, each naming the event it runs (kill_process, exit_popup, retry).
 */
public class RetryDialogConfig {
    public boolean enabled;
    public int maxCount = 1;
    public String title = "";
    public String message = "";
    public Button[] buttons;

    public void parse(JSONObject json) {
        enabled = json.optBoolean("enabled", enabled);
        maxCount = json.optInt("max_count", maxCount);
        title = json.optString("title", title);
        message = json.optString("message", message);
        JSONArray array = json.optJSONArray("buttons");
        if (array != null) {
            buttons = new Button[array.length()];
            for (int i = 0; i < buttons.length; i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    buttons[i] = new Button();
                    buttons[i].text = item.optString("text");
                    buttons[i].event = item.optString("event");
                }
            }
        }
    }

    public static class Button {
        public String text;
        public String event;
    }
}
