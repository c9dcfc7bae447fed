package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.support.AlResult;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A channel that pays in another app (WeChat): the order's url, or a scheme it leads to, is
 * handed to that app and the result stays open (code 2) until a status query settles it.
 */
abstract class PayChannel extends OrderPayment {
    /**
     * The channel's own request parameters.
     */
    protected Map<String, String> channelMap() {
        return new HashMap<>();
    }

    @Override
    protected Map<String, String> extraParams() {
        return channelMap();
    }

    @Override
    protected void doPay(FragmentActivity activity, JSONObject data, ResultCallback4<PayResult> callback) {
        startPay(activity, data, callback);
    }

    protected void startPay(FragmentActivity activity, JSONObject data, ResultCallback4<PayResult> callback) {
        openScheme(activity, data.optString("url"), callback);
    }

    protected final void openScheme(Activity activity, String url, ResultCallback4<PayResult> callback) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            activity.startActivity(intent);
            finishPay(callback);
        } catch (Exception e) {
            reportError(e, intent, "pay.third.wechat.launch_app");
            callback.onResult(toResult(new AlResult<>(3,
                    false, ResHelper.getStringId("m4399_ope_pay_impl_wechat_not_launched"))));
        }
    }

    /**
     * The other app has the order: the result is processing until queried.
     */
    protected final void finishPay(ResultCallback4<PayResult> callback) {
        updateStatus(2);
        callback.onResult(toResult(new AlResult<>(2,
                true, ResHelper.getStringId("m4399_ope_pay_status_processing_details"))));
    }
}
