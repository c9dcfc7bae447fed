package cn.m4399.operate.account.verify;

import org.json.JSONObject;

/**
 * The verification a risky login needs (oauth codes 101, 103 and 104). type picks the dialog:
 * 2 slider, 3 click words, 4 web page, 5 a notice with one button, any other the SMS check.
 */
public class VerifyModel {
    public int type;
    public String title;
    public String buttonText;
    public String buttonAction;
    /**
     * The captcha's URL: the puzzle to load for types 2 and 3, the page for type 4.
     */
    public String payload;
    public String extra;
    public String message;

    public void parse(JSONObject json, String message) {
        this.message = message;
        JSONObject verify = json.optJSONObject("verify");
        if (verify == null) {
            verify = new JSONObject();
        }
        type = verify.optInt("type");
        title = verify.optString("title", message);
        payload = verify.optString("url");
        extra = verify.optString("ab_id");
        JSONObject button = verify.optJSONObject("button");
        if (button == null) {
            button = new JSONObject();
        }
        buttonText = button.optString("name");
        buttonAction = button.optString("action");
    }
}
