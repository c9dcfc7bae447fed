package cn.m4399.operate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A popup with up to two buttons, the first of "buttons" positive and the second negative. Both
 * are never null after parse.
 */
public class BaseJsonModel {
    private final ButtonConfig positive = new ButtonConfig();
    private final ButtonConfig negative = new ButtonConfig();

    void parse(JSONObject json) {
        JSONArray buttons = json.optJSONArray("buttons");
        if (buttons != null) {
            positive.parseFrom(buttons.optJSONObject(0));
            negative.parseFrom(buttons.optJSONObject(1));
        }
    }

    public ButtonConfig positiveButton() {
        return positive;
    }

    public ButtonConfig negativeButton() {
        return negative;
    }

    public String positiveLabel() {
        return positive.label;
    }

    public String negativeLabel() {
        return negative.label;
    }
}
