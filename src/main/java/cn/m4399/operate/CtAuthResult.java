package cn.m4399.operate;

import org.json.JSONObject;

/**
 * An answer of the China Telecom auth page: result 0 with the access and auth codes, else the
 * failure (80200 user cancel).
 */
class CtAuthResult {
    private int code = 80104;
    private String message;
    String accessCode;
    String authCode;

    static CtAuthResult parse(String json) {
        CtAuthResult result = new CtAuthResult();
        try {
            JSONObject answer = new JSONObject(json);
            result.code = answer.optInt("result", 80104);
            result.message = answer.optString("msg");
            JSONObject data = answer.optJSONObject("data");
            if (data != null) {
                result.accessCode = data.optString("accessCode");
                result.authCode = data.optString("authCode");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    boolean isSuccess() {
        return code == 0;
    }

    int getCode() {
        return code;
    }

    String getMessage() {
        return message;
    }
}
