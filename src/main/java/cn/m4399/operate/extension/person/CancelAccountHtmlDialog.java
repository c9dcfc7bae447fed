/*
 * A web dialog for account cancellation. When its views are built it checks the oauth session,
 * dismissing itself and routing the error if the user is invalid. It exposes finish, logout and
 * getLoginType to the page under the name AppBridge.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.CloseCenterHelper;
import cn.m4399.operate.OauthLogin;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.account.AccountManager;
import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.extension.index.DialogWindowHelper;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;

public class CancelAccountHtmlDialog extends ViceDialog {

    public CancelAccountHtmlDialog(@NonNull Activity activity, String title, String url, boolean isVertical) {
        super(activity, url, new AbsDialog.DialogParams().title(title), isVertical);
    }

    @Override
    protected void initViews() {
        super.initViews();

        OauthLogin.requestOauth(new ResultCallback4<OauthModel>() {
            @Override
            public void onResult(AlResult<OauthModel> result) {
                OauthModel model = result.data();
                if (model == null || !model.userValid()) {
                    dismiss();
                    // Codes 606 to 609 take the quit path, and other failures show a toast.
                    if (result.code() == 606 || result.code() == 607 || result.code() == 608 || result.code() == 609) {
                        AccountManager.handleQuitError(SdkFacade.getInstance().getActivity(), result.code(),
                                result.message());
                    } else {
                        ToastUtils.show(result.message());
                    }
                }
            }
        });

        webView.addJsInterface(this, "AppBridge");
    }

    @Keep
    @JavascriptInterface
    public void finish(boolean continueGame) {
        // true closes the windows through broadcasts to the game activity, and false only
        // dismisses this dialog.
        if (continueGame) {
            DialogWindowHelper.sendCloseBroadcasts(SdkFacade.getInstance().getActivity());
        } else {
            dismiss();
        }
    }

    @Keep
    @JavascriptInterface
    public void logout() {
        // JavaScript interface calls arrive on a WebView background thread, so the UI work is
        // posted to the owner activity's UI thread.
        getOwnerActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shows the floating entry again before the close broadcast goes out.
                AccountManager.setFloatingVisible(true);
                CloseCenterHelper.sendCloseBroadcast(SdkFacade.getInstance().getActivity());
            }
        });
    }

    /**
     * 获取用户登录类型
     */
    @Keep
    @JavascriptInterface
    public String getLoginType() {
        // Returns the stored login type, or a fixed default string when none was saved.
        return Prefs.getString("key_login_type", "4399");
    }
}
