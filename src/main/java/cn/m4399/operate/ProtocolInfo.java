/*
 * Holds the protocol dialog's texts and its version as package fields. isSuccess needs code 200
 * and a non-empty result before parse copies them.
 */
package cn.m4399.operate;

import org.json.JSONObject;

/**
 * The game protocol to agree to, with the texts of its dialog and of the exit confirm.
 */
class ProtocolInfo implements ResponseParser {
    String title;
    String content;
    String agreeText;
    String disagreeText;
    String exitTip;
    String reviewText;
    String exitText;
    int version;

    @Override
    public boolean isSuccess(int httpStatus, JSONObject body) {
        return new JsonChecker().requireEquals(200, "code").requireNotEmpty("result").check(body);
    }

    @Override
    public void parse(JSONObject json) {
        title = json.optString("title");
        content = json.optString("content");
        agreeText = json.optString("agree");
        disagreeText = json.optString("disagree");
        exitTip = json.optString("exit_tip");
        reviewText = json.optString("review");
        exitText = json.optString("exit");
        // A missing version reads as 0 and missing texts read as empty strings.
        version = json.optInt("version");
    }
}
