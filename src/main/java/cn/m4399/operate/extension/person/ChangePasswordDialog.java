/*
 * A web dialog for changing the password, with a titled navigation bar whose return button
 * dismisses it. After the oauth check, a custom page client runs a response-check script after
 * each page load. That client reports error pages and watches for a URL containing result=success.
 * On that URL it shows a confirm dialog whose button re-shows the floating entry and sends the
 * close broadcasts for the owner activity.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.view.View;
import android.webkit.WebView;

import cn.m4399.operate.ErrorReporter;
import cn.m4399.operate.OauthLogin;
import cn.m4399.operate.PageErrorCallback;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.UrlInterceptor;
import cn.m4399.operate.account.AccountManager;
import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.extension.index.DialogWindowHelper;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.app.NavigationBar;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.WebPageClient;

public class ChangePasswordDialog extends ViceDialog {
    /**
     * The title is kept here for the navigation bar, since the dialog params passed to the parent
     * carry no title.
     */
    private final String title;

    public ChangePasswordDialog(@NonNull Activity activity, String url, String title,
                                boolean isVertical) {
        super(activity, url, new AbsDialog.DialogParams(), isVertical);
        this.title = title;
    }

    @Override
    protected void initViews() {
        super.initViews();

        OauthLogin.requestOauth(new ResultCallback4<OauthModel>() {
            @Override
            public void onResult(AlResult<OauthModel> result) {
                OauthModel model = result.data();
                // An invalid user closes the dialog. Codes 606 to 609 go to quit handling and
                // other codes show a toast.
                if (model == null || !model.userValid()) {
                    dismiss();
                    if (result.code() == 606 || result.code() == 607 || result.code() == 608 || result.code() == 609) {
                        AccountManager.handleQuitError(SdkFacade.getInstance().getActivity(),
                                result.code(), result.message());
                    } else {
                        ToastUtils.show(result.message());
                    }
                }
            }
        });

        // Replaces the default client so that each finished page runs the check script below.
        webView.setWebViewClient(new PasswordWebViewClient(this, getContext(), webView));

        new NavigationBar(findViewById(ResHelper.getViewId("m4399_ope_id_container")))
                .setTitle(title).setReturnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private static class PasswordWebViewClient extends WebPageClient {

        /**
         * The owning dialog, used for its web view, its error view and its owner activity.
         */
        final ChangePasswordDialog dialog;

        PasswordWebViewClient(ChangePasswordDialog dialog, Context context, AlWebView webView) {
            super(context, webView);
            this.dialog = dialog;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Runs window.TimeoutCheck.checkResponse on the loaded body. The error callback shows
            // the dialog's error view and reports the URL, user agent and HTML. The interceptor
            // watches for the success URL.
            dialog.webView
                    .loadUrlWithHandlers("javascript:window.TimeoutCheck.checkResponse(document.body.innerHTML);",
                            new PageErrorCallback() {
                                @Override
                                public void showErrorView(String url, String html) {
                                    dialog.showErrorView(url, html);
                                    new ErrorReporter().url(url)
                                            .userAgent(dialog.webView.getUserAgent())
                                            .content(html).report();
                                }
                            }, new UrlInterceptor[]{new ResultInterceptor()});
        }

        private class ResultInterceptor implements UrlInterceptor {

            @Override
            public boolean test(String url) {
                // Matches any URL that contains result=success anywhere in it.
                return url.contains("result=success");
            }

            @Override
            public boolean handleUrl(WebView view, String url) {
                DialogInterface.OnClickListener passwordChangedListener = new DialogInterface
                        .OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Here dialog is the click's DialogInterface, which shadows the outer
                        // field. That is why the owner activity is reached through
                        // PasswordWebViewClient.this.dialog.
                        dialog.dismiss();

                        AccountManager.setFloatingVisible(true);
                        DialogWindowHelper
                                .sendCloseBroadcasts(PasswordWebViewClient.this.dialog.getOwnerActivity());
                    }
                };

                // Only one button is set, and it runs the listener above.
                new ConfirmDialog(PasswordWebViewClient.this.dialog.getOwnerActivity(),
                        new AbsDialog.DialogParams()
                                .negativeButton(ResHelper.getStringId("m4399_ope_confirm"),
                                        passwordChangedListener)
                                .message(ResHelper.getStringId("m4399_ope_uc_change_pwd_warning_msg"))
                ).show();

                // Returns true for the success URL once the confirm dialog is shown.
                return true;
            }
        }
    }
}
