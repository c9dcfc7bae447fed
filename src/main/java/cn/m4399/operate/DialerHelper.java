/*
 * Reads the customer service number from the account info. It either opens the system dialer with
 * the number filled in but not called, or returns the number for display.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Startup the system dialer
 */
public class DialerHelper {

    public static void dial(Activity activity) {
        String telNum = String.format("tel:%s", getServiceTel());
        ToastUtils.startActivity(activity, new Intent(Intent.ACTION_DIAL, Uri.parse(telNum)));
    }

    public static String getServiceTelDisplay() {
        // Every comma is swapped for a localized string.
        return getServiceTel().replace(",", ResHelper.getString(ResHelper.getStringId("m4399_ope_pay_help_tel_forwarding")));
    }

    private static String getServiceTel() {
        return AppContext2.getInstance().getAccountInfo().customerTel;

    }
}
