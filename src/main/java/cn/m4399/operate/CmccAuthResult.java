package cn.m4399.operate;

import org.json.JSONObject;

/**
 * An answer of the China Mobile SDK. Its codes become the one-key codes: 103000 success (0),
 * 200020 user cancel (80200).
 */
class CmccAuthResult {
    int code;
    String message;
    String token;

    static CmccAuthResult parse(JSONObject json) {
        CmccAuthResult result = new CmccAuthResult();
        String code = json.optString("resultCode");
        result.code = "103000".equals(code) ? 0 : "200020".equals(code) ? 80200 : json.optInt("resultCode", 80104);
        result.message = json.optString("desc");
        result.token = json.optString("token");
        return result;
    }

    boolean isSuccess() {
        return code == 0;
    }

    /**
     * A back-key cancel closes the page itself.
     */
    boolean shouldFinish() {
        return code != 80200;
    }
}
