/*
 * Parses the agreement response into the texts and button entries that AgreementDialog shows. A
 * response counts as successful only when its code is 200 and its result is non-empty.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.ResponseParser;

import org.json.JSONObject;

class AgreementInfo implements ResponseParser {
    String title;
    String content;
    String tips;
    String read;

    String okButtonName;
    String okButtonFunc;
    String cancelButtonName;
    String cancelButtonFunc;

    @Override
    public boolean isSuccess(int statusCode, JSONObject json) {
        return new JsonChecker().requireEquals(200, "code").requireNotEmpty("result").check(json);
    }

    @Override
    public void parse(JSONObject json) {
        title = json.optString("title");
        content = json.optString("content");
        tips = json.optString("tips");
        read = json.optString("read");

        JSONObject okButton = json.optJSONObject("btn_ok");
        // A missing button object leaves both its name and its func null, so the dialog gets a
        // null label for that slot.
        okButtonName = okButton == null ? null : okButton.optString("name");
        okButtonFunc = okButton == null ? null : okButton.optString("func");
        JSONObject cancelButton = json.optJSONObject("btn_cancel");
        cancelButtonName = cancelButton == null ? null : cancelButton.optString("name");
        cancelButtonFunc = cancelButton == null ? null : cancelButton.optString("func");
    }
}
