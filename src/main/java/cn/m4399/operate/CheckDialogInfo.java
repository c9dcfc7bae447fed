/*
 * Holds the settings for one server-driven check dialog, filled from a JSON response. isSuccess
 * accepts a body only when its "code" is 200 and its "result" is not empty; parse then copies the
 * scalar fields and builds each nested config. All six nested config objects are created even when
 * their JSON key is absent, so after parse those fields are non-null and keep their own defaults.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckDialogInfo implements ResponseParser {
    public String id;
    public int sort;
    public String tips;
    public String title;
    public String content;
    public String childFunc;
    public String funcName;
    public int type;
    public boolean onlyFirst;
    public String errTips;
    public int errTipsIcon;
    public LinkConfig link;
    public LinkConfig autLink;
    // 透明度
    public float transparency = .6f;
    // 关闭按钮
    public CloseButtonConfig closeButton;
    // 切换账号按钮
    public SwitchAccountConfig switchAccountButton;
    // 按钮盒子
    public ButtonConfig buttons;
    // 协议
    public LawConfig lawContent;

    @Override
    public boolean isSuccess(int code, JSONObject object) {
        // The code argument is not consulted; only the body's "code" and "result" fields decide.
        return new JsonChecker().requireEquals(200, "code").requireNotEmpty("result").check(object);
    }

    @Override
    public void parse(JSONObject object) {
        // Any value other than the integer 1, including a missing key (optInt gives 0), leaves
        // onlyFirst false.
        onlyFirst = object.optInt("only_first") == 1;

        // optString without a fallback gives an empty string for a missing key, so these string
        // fields are not left null by a missing key.
        id = object.optString("id");
        childFunc = object.optString("child_func");
        title = object.optString("title");
        funcName = object.optString("funcname");
        content = object.optString("content");
        tips = object.optString("tips", "");
        sort = object.optInt("sort", 0);
        type = object.optInt("type", 0);
        errTipsIcon = object.optInt("err_tips_icon", 0);
        errTips = object.optString("err_tips", "");


        // Each config is created before its key is looked up, so a missing or non-object value
        // leaves a default instance rather than null.
        link = new LinkConfig();
        JSONObject jsonObject = object.optJSONObject("link");
        if (jsonObject != null) {
            link.parse(jsonObject);
        }

        autLink = new LinkConfig();
        jsonObject = object.optJSONObject("aut_link");
        if (jsonObject != null) {
            autLink.parse(jsonObject);
        }

        // transparency arrives as a string, e.g. "0.8" gives 0.8f, while an empty or missing value
        // keeps the 0.6 default. A non-numeric string makes Float.parseFloat throw
        // NumberFormatException out of parse.
        String transparencyS = object.optString("transparency");

        if (!TextUtils.isEmpty(transparencyS)) {
            transparency = Float.parseFloat(transparencyS);
        }

        closeButton = new CloseButtonConfig();
        jsonObject = object.optJSONObject("close_button");
        if (jsonObject != null) {
            closeButton.parse(jsonObject);
        }

        buttons = new ButtonConfig();
        JSONArray jsonArray = object.optJSONArray("buttons");
        if (jsonArray != null) {
            // Only the first array element is used. An empty array gives null, and parse then
            // leaves every field unset.
            buttons.parse(jsonArray.optJSONObject(0));
        }

        switchAccountButton = new SwitchAccountConfig();
        jsonObject = object.optJSONObject("switch_account_button");
        if (jsonObject != null) {
            switchAccountButton.parse(jsonObject);
        }

        lawContent = new LawConfig();
        jsonObject = object.optJSONObject("law_content");
        if (jsonObject != null) {
            lawContent.parse(jsonObject);
        }
    }

    /**
     * Adds a visibility flag to the fields the superclass parses; a missing "show" key gives
     * false. A null object returns before super.parse is reached.
     */
    public static class SwitchAccountConfig extends CloseButtonConfig {
        public boolean show;

        @Override
        public void parse(JSONObject object) {
            if (object == null) {
                return;
            }
            super.parse(object);
            show = object.optBoolean("show");
        }
    }

    public static class LawConfig {
        public String content;
        public String title;
        public String url;
        public String linkText;

        /**
         * Keys are read as content, title, url and link_txt, and missing keys become empty
         * strings. A null object leaves all four fields null.
         */
        private void parse(JSONObject object) {
            if (object == null) {
                return;  // Nothing to be parsed!
            }

            content = object.optString("content", "");
            title = object.optString("title", "");
            url = object.optString("url", "");
            linkText = object.optString("link_txt", "");
        }
    }

    public static class ButtonConfig {
        public String name;
        public String popupId;
        public String url;
        public String func;

        /**
         * name and func use optString's own empty-string fallback, and popup_id and url use an
         * explicit one, so a non-null object leaves all four fields non-null.
         */
        void parse(JSONObject object) {
            if (object == null) {
                return;
            }
            name = object.optString("name");
            func = object.optString("func");
            popupId = object.optString("popup_id", "");
            url = object.optString("url", "");
        }
    }
}
