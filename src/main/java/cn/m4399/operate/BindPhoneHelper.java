package cn.m4399.operate;

import cn.m4399.operate.provider.SdkFacade;

/**
 * Checks that a phone can be bound now: only for a logged-in user. Code 0 lets the bind page open.
 */
public class BindPhoneHelper {
    public static void checkBindPhone(OpeResultListener listener) {
        if (SdkFacade.getInstance().isLoggedIn()) {
            listener.onResult(0, "");
        } else {
            listener.onResult(1, ResHelper.getString(ResHelper.getStringId("m4399_login_error_not_init")));
        }
    }
}
