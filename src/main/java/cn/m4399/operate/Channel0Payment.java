/*
 * Opens the order's "url" with ACTION_VIEW. A successful launch marks status 2 and reports
 * processing as a success. If the launch throws, the error is reported and the payment fails with
 * status 3.
 */
package cn.m4399.operate;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.support.AlResult;

import org.json.JSONObject;

/**
 * Channel 0: the order's pay page opens in the browser; the result is processing until the
 * status query settles it.
 */
class Channel0Payment extends OrderPayment {
    @Override
    protected void doPay(FragmentActivity activity, JSONObject data, ResultCallback4<PayResult> callback) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.optString("url")));
        // updateStatus runs only after startActivity returns; a throw, for example when no app
        // handles the url, goes straight to the catch.
        try {
            activity.startActivity(intent);
            updateStatus(2);
            callback.onResult(toResult(new AlResult<>(2,
                    true, ResHelper.getStringId("m4399_ope_pay_status_processing_details"))));
        } catch (Exception e) {
            reportError(e, intent, "pay.third.browser.launch_app");
            callback.onResult(toResult(new AlResult<>(3,
                    false, ResHelper.getStringId("m4399_ope_pay_impl_web_pay_failed"))));
        }
    }
}
