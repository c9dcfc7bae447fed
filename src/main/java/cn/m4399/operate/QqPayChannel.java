/*
 * OrderPayment channel that pays through the QQ app. It cleans the subject parameter, opens the
 * server-supplied URL in QQ and reports a processing result. It also checks whether an intent
 * aimed at QQ resolves.
 */
package cn.m4399.operate;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;

import java.util.Map;

import org.json.JSONObject;

class QqPayChannel extends OrderPayment {
    private static final String EMPTY_STRING = "";

    @Override
    protected Map<String, String> extraParams() {
        // Strip '+' from the subject.
        String subject = currentOrder().getProduct().getSubject().replaceAll("\\+", "");
        // The pattern escapes the plus sign because a bare plus is a regex quantifier; for
        // example, "60+10 coins" becomes "6010 coins".
        return new ChainedMap<String, String>().chain("subject", subject);
    }

    @Override
    protected void doPay(FragmentActivity activity, JSONObject data, ResultCallback4<PayResult> callback) {
        // Launch QQ with the pay url.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.optString("url")));
        // setPackage limits the intent to QQ, so without QQ startActivity throws and the catch
        // branch reports code 3.
        intent.setPackage("com.tencent.mobileqq");
        try {
            activity.startActivity(intent);
            AppContext.Settings2 theme = AppContext.getSettings();
            activity.overridePendingTransition(theme.enterAnim, theme.exitAnim);
            // Pending status while the user pays in QQ.
            updateStatus(2);
            // Success here only means QQ was opened; the processing message is reported with code
            // 2 through toResult.
            callback.onResult(toResult(new AlResult<>(2,
                    true, ResHelper.getStringId("m4399_ope_pay_status_processing_details"))));
        } catch (Exception e) {
            // The failure is reported with the intent and a launch-event key before the callback
            // hears code 3.
            reportError(e, intent, "pay.third.qq.launch_app");
            callback.onResult(toResult(new AlResult<>(3,
                    false, ResHelper.getStringId("m4399_ope_pay_impl_qq_not_launched"))));
        }
    }

    @Override
    protected AlResult<Void> checkChannel(String channel) {
        // If QQ installed.
        Intent intent = new Intent();
        intent.setData(Uri.parse(EMPTY_STRING));
        intent.setPackage("com.tencent.mobileqq");
        // Asks PackageChecker whether the QQ-targeted intent resolves; otherwise the result is
        // code 3 with a not-installed message.
        if (PackageChecker.canResolveIntent(intent)) {
            return AlResult.OK;
        }
        return new AlResult<Void>(3, false,
                ResHelper.getStringId("m4399_ope_pay_impl_qq_not_installed"));
    }
}
