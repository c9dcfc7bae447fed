/*
 * Holds one pre-login outcome: parsed from the SDK's JSON, built from a failed AlResult, or left
 * empty. PreLoginManager uses isValid for caching, toLoginStatus for callers, toJson for error
 * reports and toString for logs and listener messages.
 */
package cn.m4399.operate.account.onekey.cu;

import android.support.annotation.NonNull;

import cn.m4399.operate.LoginStatus;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.support.AlResult;

import org.json.JSONException;
import org.json.JSONObject;

class PreLoginStatus {
    // Default valid time
    private static final int DEFAULT_EXP = 180;

    /**
     * The default of 80104 makes an empty state read as an error until parse or the AlResult
     * constructor overwrites it.
     */
    int resultCode = 80104;
    String resultMsg;

    String accessCode;
    String fakeMobile;
    long exp;
    long expireAt;
    String seq;

    boolean newPhoneNo;
    int operator;

    PreLoginStatus() {
    }

    PreLoginStatus(AlResult<?> result) {
        this.resultCode = result.code();
        this.resultMsg = result.message();
    }

    static PreLoginStatus parse(String json) {
        PreLoginStatus cuStatus = new PreLoginStatus();
        try {
            JSONObject preLoginStatus = new JSONObject(json);
            int code = preLoginStatus.optInt("resultCode");
            // The SDK's success code 100 becomes 0, which isValid requires. Any other code,
            // including a missing one read as 0, is kept as is.
            cuStatus.resultCode = code == 100 ? 0 : code;
            cuStatus.resultMsg = preLoginStatus.optString("resultMsg");
            cuStatus.seq = preLoginStatus.optString("seq");
            JSONObject value = preLoginStatus.optJSONObject("resultData");
            // Without resultData, expireAt stays 0, so the state is never valid even when the code
            // was 100.
            if (value != null) {
                cuStatus.accessCode = value.optString("accessCode");
                cuStatus.fakeMobile = value.optString("fakeMobile");
                cuStatus.exp = value.optLong("exp", DEFAULT_EXP);
                // exp is taken as seconds. With "exp" missing it defaults to 180, giving expireAt
                // = now + 180000 ms.
                cuStatus.expireAt = System.currentTimeMillis() + cuStatus.exp * 1000L;
                cuStatus.operator = value.optInt("operator");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Unparseable JSON yields code 185 with the parse-error message. Fields set before the
            // exception keep their values.
            cuStatus.resultCode = 185;
            cuStatus.resultMsg = ResHelper.getString(
                    ResHelper.getStringId("m4399_network_error_parse"));
        }
        return cuStatus;
    }

    LoginStatus toLoginStatus() {
        int status;
        // Maps the SDK operator to a status value: 1 gives 0, 2 gives 2, 3 gives 1, and anything
        // else, including a missing value read as 0, gives 3.
        if (operator == 1) {
            status = 0;
        } else if (operator == 2) {
            status = 2;
        } else if (operator == 3) {
            status = 1;
        } else {
            status = 3;
        }
        return new LoginStatus(resultCode, status, 1, fakeMobile, newPhoneNo);
    }

    boolean isValid() {
        // expireAt is compared with the current time in milliseconds; a state whose expireAt
        // stays 0 is never valid.
        return resultCode == 0 && System.currentTimeMillis() < expireAt;
    }

    String toJson() {
        JSONObject root = new JSONObject();
        try {
            // putOpt skips null values, so absent message, seq, number or code are left out. exp
            // is always written, as 0 when resultData was missing.
            root.putOpt("code", resultCode);
            root.putOpt("msg", resultMsg);
            root.putOpt("seq", seq);

            JSONObject data = new JSONObject();
            data.putOpt("fakeMobile", fakeMobile);
            data.putOpt("accessCode", accessCode);
            data.putOpt("exp", exp);
            root.putOpt("response", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return root.toString();
    }

    @NonNull
    @Override
    public String toString() {
        return "CuPreLoginStatus{" +
                "resultCode=" + resultCode +
                ", resultMsg='" + resultMsg + '\'' +
                ", operator=" + operator +
                ", resFakeMobile='" + fakeMobile + '\'' +
                ", resAccessCode='" + accessCode + '\'' +
                ", resExp=" + exp +
                ", seq='" + seq + '\'' +
                ", newPhoneNo=" + newPhoneNo +
                '}';
    }
}
