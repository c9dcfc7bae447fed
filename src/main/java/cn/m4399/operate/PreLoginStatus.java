/*
 * Turns the carrier pre-login JSON reply into a status object and says whether its access code can
 * still be used. Empty input, or input that fails to parse, leaves the default code 80104, which
 * getErrorMessage maps to a localized not-pre-logged-in message.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * 运营商预登录结果。
 */
class PreLoginStatus {

    int code = 80104;
    private String message;
    private String accessCode;
    private long expiredTime;
    String operatorType;

    static PreLoginStatus parse(String result) {
        PreLoginStatus status = new PreLoginStatus();
        if (TextUtils.isEmpty(result)) {
            return status;
        }
        try {
            JSONObject json = new JSONObject(result);
            status.code = json.optInt("result", 80104);
            status.message = json.optString("msg", "");
            // For code -10008, the server's message is replaced with the localized over-limit
            // text.
            if (status.code == -10008) {
                status.message = ResHelper.getString(ResHelper.getStringId("m4399_login_error_over_limit"));
            }

            JSONObject data = json.optJSONObject("data");
            if (data != null) {
                status.accessCode = data.optString("accessCode");
                status.expiredTime = data.optLong("expiredTime");
                status.operatorType = data.optString("operatorType");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return status;
    }

    boolean isValid() {
        // Valid only when code is 0 and the current epoch milliseconds are before expiredTime; a
        // reply without data leaves expiredTime at 0, so it is never valid.
        return code == 0
                && System.currentTimeMillis() < expiredTime;
    }

    String getErrorMessage() {
        // A non-empty server message wins; otherwise code 80104 gets its localized text, and any
        // other code gets "Unknown error".
        if (!TextUtils.isEmpty(message)) {
            return message;
        } else if (code == 80104) {
            return ResHelper.getString(ResHelper.getStringId("ct_account_error_not_pre_login"));
        } else {
            return "Unknown error";
        }
    }

    @NonNull
    @Override
    public String toString() {
        return "CtPreLoginStatus{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", accessCode='" + accessCode + '\'' +
                ", expiredTime=" + expiredTime +
                '}';
    }
}
