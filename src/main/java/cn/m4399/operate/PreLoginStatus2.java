/*
 * Parses an operator pre-login JSON answer into a code, description, operator type, trace id and
 * an absolute expiry time; isValid accepts only code 0 before that expiry.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

import org.json.JSONObject;

/**
 * Pre-login status parsed from the operator SDK's JSON result.
 */
class PreLoginStatus2 {
    // 预取号状态标识
    int resultCode = 80104;
    // 预取号返回的描述信息
    String resultDesc;
    // 运营商类型
    String operatorType;
    // 追踪标识
    String traceId;
    // 预取号结果过期时间
    long expiresAt;

    static PreLoginStatus2 fromJson(JSONObject json) {
        PreLoginStatus2 result = new PreLoginStatus2();
        try {
            // A missing "resultCode" key yields 80104, the same default the field starts with.
            result.resultCode = IntUtil.orDefault(
                    json.optInt("resultCode", 80104),
                    80104);
            result.resultDesc = json.optString("desc", "false");
            result.operatorType = json.optString("operatorType", "");
            // The expiry is fixed at parse time: now plus "scripExpiresIn", which is added to
            // milliseconds, or 120000 when the key is absent.
            result.expiresAt = System.currentTimeMillis()
                    + json.optLong("scripExpiresIn", DEFAULT_EXPIRES_MS);
            result.traceId = json.optString("traceId", "");

        } catch (Throwable tr) {
            tr.printStackTrace();
        }
        return result;
    }

    private static final int DEFAULT_EXPIRES_MS = 120000;

    boolean isValid() {
        // Valid when succeeded and not yet expired.
        return resultCode == 0 && System.currentTimeMillis() < expiresAt;
    }

    @NonNull
    @Override
    public String toString() {
        return "CmPreLoginStatus{" +
                "resultCode=" + resultCode +
                ", resultDesc='" + resultDesc + '\'' +
                ", operatorType='" + operatorType + '\'' +
                ", traceId='" + traceId + '\'' +
                ", expiredAt=" + expiresAt +
                '}';
    }
}
