/*
 * Full-screen web page for binding a phone number during authentication. The page reports through
 * the "bindPhoneCallback" JavaScript bridge, and the result is stored in resultCode and
 * resultMessage. PhoneDismissListener passes them to the caller when the dialog closes. Closing
 * without any callback reports 55 with an empty message.
 */
package cn.m4399.operate.main.authenticate;

import android.app.Activity;
import android.support.annotation.Keep;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.Logger2;
import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.component.HtmlFullScreenDialog;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.app.AbsDialog;

class PhoneBindDialog extends HtmlFullScreenDialog {
    int resultCode = 55;
    String resultMessage = "";
    final OpeResultListener listener;
    final AuthStep.StPhone phone;

    PhoneBindDialog(final AuthStep.StPhone phone, Activity context, String url, int displayMode,
                    AbsDialog.DialogParams params, OpeResultListener listener) {
        super(context, url, displayMode, params);

        this.phone = phone;
        this.listener = listener;
    }

    @Override
    protected void initViews() {
        super.initViews();
        webView.addJsInterface(new JsInterface(), "bindPhoneCallback");
        setOnDismissListener(new PhoneDismissListener(this));
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Cleared on every dismiss so the owning StPhone can open a new dialog.
        this.phone.started = false;
    }

    @Keep
    class JsInterface {
        @JavascriptInterface
        public void onResult(int code, String msg) {
            Logger2.debugFormat("///=== Authentication after phone: %d, %s", code, msg);
            // Example: code 1 is ignored and the page stays open, 2 gives 50 and marks the phone
            // as bound, and -2 gives 55. Any other code keeps the earlier resultCode but still
            // takes the message and closes.
            if (code != PHONE_BOUNDED_FAILED) {
                if (code == PHONE_BOUNDED_SUCCESSFUL) {
                    resultCode = 50;
                    SdkFacade.getInstance().getUser().phoneBound = 2;
                } else if (code == PHONE_USER_CANCEL) {
                    resultCode = 55;
                }
                resultMessage = msg;
                PhoneBindDialog.this.dismiss();
            }
        }
    }

    final static int PHONE_BOUNDED_FAILED = 1, PHONE_BOUNDED_SUCCESSFUL = 2,
            PHONE_USER_CANCEL = -2;
}
