/*
 * A full-screen web dialog for phone binding that is cancelable, full width and uses a fixed
 * platform theme id. The page reports through bindPhoneCallback: onResult stores the status and
 * dismisses, while result only stores it. The result field stays -2 until either method is called.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.ResHelper;
import cn.m4399.operate.component.HtmlFullScreenDialog;
import cn.m4399.operate.support.app.AbsDialog;

public class BindPhoneFullScreenDialog extends HtmlFullScreenDialog {
    public static final int RESULT_CONFIRM = 1;
    public static final int RESULT_CANCEL = 2;

    public int result = -2;

    public BindPhoneFullScreenDialog(@NonNull Activity context, String url) {
        super(context, url, 2, new AbsDialog.DialogParams().cancelable(true)
                .width(-1)
                .layout(ResHelper.getLayoutId("m4399_ope_support_fragment_html"))
                .theme(16973834));
    }

    @Override
    protected void initViews() {
        super.initViews();

        webView.addJsInterface(this, "bindPhoneCallback");
    }

    @Keep
    @JavascriptInterface
    public void onResult(int statusCode, String message) {
        result = statusCode;

        dismiss();
    }

    @Keep
    @JavascriptInterface
    public void result(int statusCode, String message) {
        result = statusCode;
    }

}
