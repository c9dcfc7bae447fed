/*
 * Parses the server object for the narrative dialog: the first-only flag, title, content, and the
 * first two "buttons" entries as confirm and cancel.
 */
package cn.m4399.operate.fv;

import org.json.JSONArray;
import org.json.JSONObject;

public class FVNarrativeInfo {
    public boolean onlyFirst;
    public String title;
    public String content;
    public FVActionButton confirmButton = new FVActionButton();
    public FVActionButton cancelButton = new FVActionButton();

    public void fromJson(JSONObject jo) {
        if (null == jo) {
            return;
        }

        // Only the integer 1 counts as true; a missing key reads as 0 and gives false.
        onlyFirst = jo.optInt("only_first") == 1;
        title = jo.optString("title");
        content = jo.optString("content");

        JSONArray buttons = jo.optJSONArray("buttons");
        if (null != buttons) {
            if (buttons.length() > 0) {
                confirmButton.fromJson(buttons.optJSONObject(0));
            }
            if (buttons.length() > 1) {
                cancelButton.fromJson(buttons.optJSONObject(1));
            }
        }
    }
}
