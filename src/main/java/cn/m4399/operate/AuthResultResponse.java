/*
 * Reads a prompt body once isSuccess accepts it, and the getters return the parsed fields. Both
 * buttons exist from construction, so a missing "buttons" array leaves them non-null with a null
 * text.
 */
package cn.m4399.operate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The confirm prompt shown before a minor's real-name submit: title, content and the confirm and
 * cancel buttons, the first and second of "buttons".
 */
public class AuthResultResponse implements ResponseParser {
    private String title;
    private String content;
    private final Button confirmButton = new Button();
    private final Button cancelButton = new Button();

    @Override
    public boolean isSuccess(int httpStatus, JSONObject body) {
        // Accepts the body only when "code" equals 200 and "result" is non-empty.
        return new JsonChecker()
                .requireEquals(200, "code")
                .requireNotEmpty("result")
                .check(body);
    }

    @Override
    public void parse(JSONObject json) {
        title = json.optString("title");
        content = json.optString("content");
        JSONArray buttons = json.optJSONArray("buttons");
        if (buttons != null) {
            // A missing first or second element leaves that button's text null; elements after the
            // second are ignored.
            confirmButton.parse(buttons.optJSONObject(0));
            cancelButton.parse(buttons.optJSONObject(1));
        }
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public Button getConfirmButton() {
        return confirmButton;
    }

    public Button getCancelButton() {
        return cancelButton;
    }

    public static class Button {
        private String text;

        private void parse(JSONObject json) {
            if (json != null) {
                // A present object without "name" gives an empty text, because optString does not
                // return null here.
                text = json.optString("name");
            }
        }

        public String getText() {
            return text;
        }
    }
}
