/*
 * Contract for each carrier's one-key login: report its name and whether it is supported,
 * pre-login with a client config, fetch a token, expose the login status, show an authorization
 * page and pass messages. The constant groups name carriers, and UNICOM and UNICOM_ALT hold the
 * same value, so comparing them cannot tell them apart.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.account.onekey.main.ClientConfig;

public interface Operator {
    String CT_MOBILE = "CtMobile";
    String CT_UNICOM = "CtUnicom";
    String CT_TELECOM = "CtTelecom";

    String CU_MOBILE = "CuMobile";
    String CU_UNICOM = "CuUnicom";
    String CU_TELECOM = "CuTelecom";

    String CM_MOBILE = "CmMobile";
    String CM_TELECOM = "CmTelecom";
    String CM_UNICOM = "CmUnicom";

    String MOBILE = "mobile";
    String UNICOM = "unicom";
    String TELECOM = "telecom";
    String CMCC = "cmcc";
    String WO = "wo";
    String UNICOM_ALT = "unicom";
    String TIANYI = "tianyi";

    String getOperatorName();

    boolean isSupported();

    void preLogin(ClientConfig config, AuthCallback callback);

    void fetchToken(AuthCallback callback);

    LoginStatus getLoginResult();

    void authorize(Activity activity, ClientConfig config,
                   AuthPageConfig2 pageConfig, AuthListener listener, AccountActionCallback callback);

    void sendMessage(String msg);
}
