/*
 * Static checks on a login result's status code and data, plus a session reset through
 * onLoginComplete. Codes 100 and 200 count as logged in, and 201 and 202 extend that to
 * registered. Code 203 means verification is needed, and isAuthFailed holds for any unsuccessful
 * result or for codes 401 to 403.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.PopupConfigResponse;
import cn.m4399.operate.support.AlResult;

public class AccountResultChecks {

    public static void clearSession() {
        AccountLoginManager.getInstance().onLoginComplete();
    }

    public static boolean isLoginOk(AlResult<PopupConfigResponse> result) {
        int code = result.code();
        return code == 100 || code == 200;
    }

    public static boolean isLoginOrRegistered(AlResult<PopupConfigResponse> result) {
        int code = result.code();
        return code == 100 || code == 200 ||
                code == 201 || code == 202;
    }

    public static boolean isNeedVerify(AlResult<PopupConfigResponse> result) {
        return result.code() == 203;
    }

    public static boolean hasUser(AlResult<PopupConfigResponse> result) {
        return result.data().webPopup != null;
    }

    public static boolean isAuthFailed(AlResult<PopupConfigResponse> result) {
        int code = result.code();
        return !result.success() || code == 401 ||
                code == 402 ||
                code == 403;
    }
}
