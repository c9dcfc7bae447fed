/*
 * Holds the app id, phone number, operator name, token and auth code from a one-key login attempt,
 * all fixed at construction. submitLogin passes the whole object to OneKeyLoginManager's
 * loginWithAccount on the singleton instance.
 */
package cn.m4399.operate;

import cn.m4399.operate.account.onekey.main.OneKeyLoginManager;

/**
 * 存储取号、取token 的信息
 */
public class OneKeyAuthInfo {

    private final String appId;
    private final String phoneNumber;
    private final String operatorName;
    private final String token;
    private final String authCode;

    public OneKeyAuthInfo(String appId, String phoneNumber, String operatorName, String token, String authCode) {
        this.appId = appId;
        this.phoneNumber = phoneNumber;
        this.operatorName = operatorName;
        this.token = token;
        this.authCode = authCode;
    }

    public String getAppId() {
        return appId;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getOperatorName() {
        return operatorName;
    }

    public String getToken() {
        return token;
    }

    public String getAuthCode() {
        return authCode;
    }

    /**
     * Each call submits the same stored values again; nothing here prevents repeat calls.
     */
    public void submitLogin() {
        OneKeyLoginManager.getInstance().loginWithAccount(this);
    }
}
