/*
 * Holds the server-driven settings for one page: texts, input labels and limits, overlay
 * transparency, and nested link, button, account-switch and law-content configs. As a
 * ResponseParser, isSuccess decides whether a response is usable and parse copies its fields.
 * parse always creates every nested config object and fills it only when its key is present, so
 * none of them is null afterwards.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class PageConfig implements ResponseParser {
    public String title;
    public String labelName;
    public String labelIdcard;
    public String nameExample;
    public String idcardExample;
    public int nameLimit, idcardLimit;
    public String content;
    public String tips;
    public int errTipsIcon;
    public String errTips;
    /**
     * Kept when the response has no transparency value or an empty one.
     */
    public float transparency = 0.6F;
    public String idcardPlaceholder;
    public String namePlaceholder;
    public int type = 0;
    public String funcName;
    public String childFunc;
    public int sort = 0;
    public String blankKeyText;
    public boolean onlyFirst;
    public LawContent lawContent;
    public LinkConfig link;
    public LinkConfig blankKeyLink;
    public ButtonConfig buttons;
    public ButtonConfig closeButton;
    public AccountSwitchButton switchAccountButton;
    public AccountSwitchButton paySwitchAccountButton;

    @Override
    public boolean isSuccess(int code, JSONObject data) {
        // The response counts as usable only when JsonChecker finds code equal to 200 and a
        // non-empty result entry.
        return new JsonChecker().requireEquals(200, "code")
                .requireNotEmpty("result").check(data);
    }

    @Override
    public void parse(JSONObject response) {
        // True only when only_first is exactly 1; a missing key reads as 0.
        onlyFirst = response.optInt("only_first") == 1;

        this.blankKeyText = response.optString("");
        this.childFunc = response.optString("child_func");
        // Keys read without a default yield an empty string when absent, as org.json's optString
        // does.
        this.title = response.optString("title");
        this.funcName = response.optString("funcname");
        this.content = response.optString("content");
        this.tips = response.optString("tips", "");
        this.idcardPlaceholder = response.optString("input_idcard_placeholder", "");
        this.namePlaceholder = response.optString("input_name_placeholder", "");

        this.labelName = response.optString("label_name", "");
        this.labelIdcard = response.optString("label_idcard", "");
        this.nameExample = response.optString("name_example", "");
        this.idcardExample = response.optString("idcard_example", "");
        // sort and type keep 0 when absent, matching their field defaults.
        this.sort = response.optInt("sort", 0);

        this.type = response.optInt("type", 0);
        this.errTipsIcon = response.optInt("err_tips_icon", 0);

        this.nameLimit = response.optInt("input_name_limit", 0);
        this.idcardLimit = response.optInt("input_idcard_limit", 0);

        this.errTips = response.optString("err_tips", "");

        String transparencyText = response.optString("transparency");
        if (!TextUtils.isEmpty(transparencyText)) {
            // A non-numeric transparency value throws NumberFormatException out of parse, leaving
            // the later fields unparsed.
            this.transparency = Float.parseFloat(transparencyText);
        }

        JSONObject linkObj;
        this.link = new LinkConfig();
        if ((linkObj = response.optJSONObject("link")) != null) {
            this.link.parse(linkObj);
        }

        this.blankKeyLink = new LinkConfig();
        if ((linkObj = response.optJSONObject("")) != null) {
            blankKeyLink.parse(linkObj);
        }

        JSONObject object;
        this.closeButton = new ButtonConfig();
        if ((object = response.optJSONObject("close_button")) != null) {
            this.closeButton.parseFrom(object);
        }

        JSONArray array;
        this.buttons = new ButtonConfig();
        if ((array = response.optJSONArray("buttons")) != null) {
            // Only the first element of buttons is read; for an empty array optJSONObject(0)
            // yields null, which is passed on to parseFrom.
            this.buttons.parseFrom(array.optJSONObject(0));
        }

        this.switchAccountButton = new AccountSwitchButton();
        if ((object = response.optJSONObject("switch_account_button")) != null) {
            this.switchAccountButton.parseFrom(object);
        }

        this.paySwitchAccountButton = new AccountSwitchButton();
        if ((object = response.optJSONObject("pay_switch_account_button")) != null) {
            this.paySwitchAccountButton.parseFrom(object);
        }

        this.lawContent = new LawContent();
        if ((object = response.optJSONObject("law_content")) != null) {
            this.lawContent.parse(object);
        }
    }

    /**
     * Legal text with its title, link URL and link text; each field defaults to an empty string
     * once parsed.
     */
    public static class LawContent {
        public String content;
        public String title;
        public String url;
        public String linkText;

        private void parse(JSONObject json) {
            if(json==null){
                // With no json the fields stay null.
                return;
            }
            this.content = json.optString("content", "");
            this.title = json.optString("title", "");
            this.url = json.optString("url", "");
            this.linkText = json.optString("link_txt", "");
        }
    }

    public static class AccountSwitchButton extends ButtonConfig {
        public boolean show;

        @Override
        public void parseFrom(JSONObject json) {
            // A null json leaves show false and skips the inherited parsing.
            if (json == null) {
                return;
            }
            super.parseFrom(json);
            // show is false when the key is missing.
            this.show = json.optBoolean("show");
        }
    }
}
