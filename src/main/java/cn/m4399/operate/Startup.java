package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.provider.SdkFacade;

/**
 * The login-time steps after the popups (notice, VIP notice, coupons): the float ball's prompts.
 */
class Startup {
    static void proceed(Activity activity) {
        if (PackageChecker.isActivityAlive(activity)) {
            SdkFacade.getInstance().getFabController().refreshPopup(false);
        }
    }
}
