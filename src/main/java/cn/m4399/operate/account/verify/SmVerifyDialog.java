/*
 * Full-screen web dialog for a page-driven verification that reports back through a JavaScript
 * bridge registered as SmJsInterface. When the page reports JSON with pass true, the bridge builds
 * a RetValue of rid, pass, the constructor's abId and type "2". It delivers that as AlResult.OK
 * and closes the dialog through the parent dismiss. Any call to the overridden dismiss instead
 * reports a cancellation result with code 3.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.Logger2;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.component.HtmlFullScreenDialog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class SmVerifyDialog extends HtmlFullScreenDialog {
    private final String abId;
    protected final ResultCallback4<RetValue> callback;

    public SmVerifyDialog(@NonNull Activity activity, String url, String abId,
            ResultCallback4<RetValue> callback) {
        super(activity, url, new AbsDialog.DialogParams()
                .message(ResHelper.getStringId("m4399_ope_verify_dialog_title")));
        this.abId = abId;
        this.callback = callback;
    }

    @Override
    protected void initViews() {
        super.initViews();
        addJsInterface(new SmJsInterface(), "SmJsInterface");
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Any dismiss through this override, including a user close, reports this cancellation.
        callback.onResult(new AlResult<RetValue>(3, false,
                ResHelper.getStringId("m4399_ope_verify_cancelled")));
    }

    @Keep
    private class SmJsInterface {
        private static final String VERIFY_TYPE = "2";
        @JavascriptInterface
        public void onSuccess(String msg) {
            try {
                final JSONObject jObj = new JSONObject(msg);
                // A result with pass false or missing is ignored, and the dialog stays open.
                if (jObj.optBoolean("pass")) {
                    RetValue value = new RetValue()
                            .chain("rid", jObj.optString("rid"))
                            .chain("pass", String.valueOf(jObj.optBoolean("pass")))
                            .chain("ab_id", abId)
                            .chain("type", VERIFY_TYPE);
                    callback.onResult(new AlResult<>(AlResult.OK, value));
                    // Close without reporting a cancellation
                    SmVerifyDialog.super.dismiss();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Unparseable JSON only shows a toast; the callback receives nothing.
                ToastUtils.show(ResHelper.getStringId("m4399_network_error_parse"));
            }
        }

        @JavascriptInterface
        public void onError(String code, String msg) {
            // Errors are only logged and toasted; the dialog stays open for another attempt.
            Logger2.debugFormat("******> validate failed: %s, %s", new Object[]{code, msg});
            ToastUtils.show(msg);
        }
    }
}
