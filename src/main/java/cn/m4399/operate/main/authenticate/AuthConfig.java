/*
 * Turns the authentication server's response into dialog text, button descriptions, a mapped
 * status and a layout kind. isSuccess accepts a response only when both the HTTP code and the
 * body's "code" are 200 and "result" is not empty. parse then reads "status" and the optional
 * "config" object. Buttons come from nested objects, and their links come from each button's "url"
 * array. kind is chosen from which of these are present.
 */
package cn.m4399.operate.main.authenticate;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.ResponseParser;

import org.json.JSONArray;
import org.json.JSONObject;

class AuthConfig implements ResponseParser {
    String title,
    // Body
    content;
    AuthAction skipButton, closeButton;
    AuthButton otherLink, mainButton;
    String tips;
    /**
     * status holds the value from toStatus (50, 51 or 54), not the raw server number, and kind
     * holds one of the KIND constants.
     */
    int status, kind;

    final static int KIND_CLOSE = 1;
    final static int KIND_DEFAULT = 2, KIND_CONFIRM = 3;
    /**
     * Both names have the value 4, so a parsed kind of 4 does not show which branch chose it.
     */
    final static int KIND_LINK = 4, KIND_LINK_ONLY = 4;

    /**
     * A raw 2 becomes 54 and a raw 1 becomes 50. Anything else becomes 51, including a missing
     * field, which optInt reads as 0.
     */
    private int toStatus(int status) {
        if (status == 2) {
            return 54;
        } else if (status == 1) {
            return 50;
        }
        return 51;
    }

    @Override
    public boolean isSuccess(int httpCode, JSONObject resp) {
        return httpCode == 200
                && new JsonChecker().requireEquals(200, "code")
                .requireNotEmpty("result")
                .check(resp);
    }

    @Override
    public void parse(JSONObject json) {
        status = toStatus(json.optInt("status"));

        // kind keeps this value only when the response has no "config" object.
        kind = KIND_LINK;

        JSONObject config = json.optJSONObject("config");
        if (config != null) {
            title = config.optString("title");
            content = config.optString("content");
            tips = config.optString("tips");

            skipButton = parseAction(config.optJSONObject("btn_skip"));
            otherLink = parseButton(config.optJSONObject("other_link"));
            closeButton = parseAction(config.optJSONObject("btn_x"));

            JSONArray buttons = config.optJSONArray("buttons");
            if (buttons != null) {
                // Only the first entry of "buttons" is used, so an empty array or a non-object
                // entry leaves mainButton null.
                mainButton = parseButton(buttons.optJSONObject(0));
            }

            // Each later test overrides the earlier ones. Example: raw status 2 (mapped to 54)
            // with a "close" main button gives KIND_CLOSE, a main button with two urls gives
            // KIND_CONFIRM, and any "other_link" gives KIND_LINK whatever came before.
            kind = KIND_DEFAULT;
            if (mainButton != null) {
                if (status == 54) {
                    if (mainButton.isClose()) {
                        kind = KIND_CLOSE;
                    } else {
                        kind = KIND_LINK_ONLY;
                    }
                }

                if (mainButton.hasSecondLink()) {
                    kind = KIND_CONFIRM;
                }
            }
            if (otherLink != null) {
                kind = KIND_LINK;
            }
        }
    }

    AuthAction parseAction(JSONObject json) {
        if (json != null) {
            AuthAction action = new AuthAction();
            action.name = json.optString("name");
            action.func = json.optString("func");
            return action;
        }
        return null;
    }

    AuthButton parseButton(JSONObject json) {
        if (json != null) {
            AuthButton button = new AuthButton();
            button.name = json.optString("name");
            String func;
            button.func = func = json.optString("func");
            JSONArray urlArray;
            // A "close" button never gets links, even when the response lists urls for it. Only
            // the first two url entries are read, and any further entries are ignored.
            if (!"close".equals(func) && (urlArray = json.optJSONArray("url")) != null) {
                int count = urlArray.length();
                if (count > 0) {
                    JSONObject one = urlArray.optJSONObject(0);
                    button.firstLink = new AuthLink(one.optString("type"), one.optString("value"));
                }
                if (count > 1) {
                    JSONObject one = urlArray.optJSONObject(1);
                    button.secondLink = new AuthLink(one.optString("type"), one.optString("value"));
                }
            }
            return button;
        }
        return null;
    }

    /**
     * AuthDialog makes itself cancelable exactly when this is true.
     */
    boolean hasSkipButton() {
        return skipButton != null;
    }

    static class AuthLink {
        String type, value;

        public AuthLink(String type, String url) {
            this.type = type;
            this.value = url;
        }
    }

    static class AuthAction {
        String name, func;
    }

    static class AuthButton extends AuthAction {
        AuthLink firstLink, secondLink;
        String type;

        boolean hasSecondLink() {
            return secondLink != null;
        }

        boolean isClose() {
            return TextUtils.equals(func, "close");
        }

        @NonNull
        @Override
        public String toString() {
            return "BtnComplex{" +
                    "name='" + name + '\'' +
                    ", func='" + func + '\'' +
                    ", firstLink=" + firstLink +
                    ", secondLink=" + secondLink +
                    ", type='" + type + '\'' +
                    '}';
        }
    }

}
