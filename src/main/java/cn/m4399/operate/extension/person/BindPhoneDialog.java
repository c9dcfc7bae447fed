/*
 * A web dialog for phone binding. It checks the oauth session when its views are built and
 * dismisses itself if the user is not valid. The page reports its status through the
 * bindPhoneCallback interface into the public result field, which stays -2 until the page calls
 * back.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.OauthLogin;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.account.AccountManager;
import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;

public class BindPhoneDialog extends ViceDialog {
    public static final int TYPE_BIND = 1;
    public static final int TYPE_UNBIND = 2;
    public int result = -2;

    public BindPhoneDialog(@NonNull Activity context, String title, String url, boolean isVertical) {
        super(context, url,
                new AbsDialog.DialogParams().title(title), isVertical);
    }

    @Override
    protected void initViews() {
        super.initViews();

        OauthLogin.requestOauth(new ResultCallback4<OauthModel>() {
            @Override
            public void onResult(AlResult<OauthModel> result) {
                OauthModel model = result.data();
                // Codes 606 to 609 go to the account quit handling. Any other failure only shows
                // its message.
                if (model == null || !model.userValid()) {
                    dismiss();
                    if (result.code() == 606 || result.code() == 607 || result.code() == 608 || result.code() == 609) {
                        AccountManager.handleQuitError(SdkFacade.getInstance().getActivity(), result.code(),
                                result.message());
                    } else {
                        ToastUtils.show(result.message());
                    }
                }
            }
        });

        webView.addJsInterface(this, "bindPhoneCallback");
    }

    @Keep
    @JavascriptInterface
    public void onResult(int statusCode, String message) {
        // Stores the page's status and closes the dialog, whereas result() stores the status
        // without closing.
        result = statusCode;
        dismiss();
    }

    @Keep
    @JavascriptInterface
    public void result(int statusCode, String message) {
        result = statusCode;
    }
}
