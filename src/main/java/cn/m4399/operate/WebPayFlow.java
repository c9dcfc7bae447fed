/*
 * Pays an order by showing the "url" from the pay parameters in a full-screen HTML dialog titled
 * with the product name. WebPayDialog reports every outcome through its abstract onResult, which
 * doPay's subclass converts with toResult for the caller. The flow ends in one of three ways.
 * Confirming exit after close or back reports code 1, cancelled. A "pay_info_display" URL reports
 * code 3, failed. An "ac=display" URL makes DisplayUrlHandler query the final status through
 * owner, then reset and dismiss the dialog.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import cn.m4399.operate.component.HtmlFullScreenDialog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

import org.json.JSONObject;

/**
 * Payment flow that shows the pay page in a full-screen web dialog.
 */
class WebPayFlow extends OrderPayment {

    @Override
    protected void doPay(final FragmentActivity activity,
                         JSONObject payParams,
                         final ResultCallback4<PayResult> callback) {
        // The dialog title is the current order's product title.
        String title = currentOrder().getProduct().title;
        // optString gives an empty string when the "url" key is absent.
        final String url = payParams.optString("url");
        WebPayDialog display =
                new WebPayDialog(activity, title, url) {
                    @Override
                    void onResult(AlResult<Void> result) {
                        callback.onResult(toResult(result));
                    }
                };
        display.show();
    }

    abstract class WebPayDialog extends HtmlFullScreenDialog {
        final WebPayFlow owner;

        /**
         * owner holds the enclosing flow so helpers such as DisplayUrlHandler can reach
         * queryStatus.
         */
        public WebPayDialog(@NonNull Activity activity, String title, String url) {
            super(
                    activity,
                    url,
                    new AbsDialog.DialogParams().title(title));
            owner = WebPayFlow.this;
        }

        /**
         * Confirming reports a cancellation and closes both dialogs; cancelling closes only the
         * confirmation and keeps the pay page open.
         */
        private void showRetainConfirm() {
            ConfirmDialog confirm =
                    new ConfirmDialog(
                            getOwnerActivity(),
                            new AbsDialog.DialogParams()
                                    .message(
                                            ResHelper.getStringId(
                                                    "m4399_ope_pay_impl_web_retain_title"))
                                    .positiveButton(
                                            ResHelper.getStringId("m4399_action_confirm"),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog, int which) {
                                                    // The confirmation is dismissed first, then the
                                                    // cancellation is reported, and only then is the pay
                                                    // dialog closed.
                                                    dialog.dismiss();
                                                    onResult(
                                                            new AlResult<Void>(
                                                                    1,
                                                                    false,
                                                                    ResHelper.getStringId(
                                                                            "m4399_ope_pay_status_cancelled_details")));
                                                    // This dismiss is the pay dialog's own, because the
                                                    // listener's parameter is the confirmation.
                                                    dismiss();
                                                }
                                            })
                                    .negativeButton(
                                            ResHelper.getStringId("m4399_action_cancel"),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                                    int which) {
                                                    dialog.dismiss();
                                                }
                                            })
                                    .cancelable(true),
                            ResHelper.getStringId("m4399_ope_pay_impl_web_retain_message"));
            confirm.show();
        }

        abstract void onResult(AlResult<Void> result);

        @Override
        protected void close() {
            showRetainConfirm();
        }

        @Override
        public void onBackPressed() {
            showRetainConfirm();
        }

        @Override
        protected UrlInterceptor[] createJsBridges() {
            // updateStatus(2) runs as a side effect each time the bridges are built.
            updateStatus(2);

            return new UrlInterceptor[]{
                    // the pay info page reports a failed payment
                    new UrlInterceptor() {
                        @Override
                        public boolean test(String url) {
                            return url.contains("pay_info_display");
                        }

                        @Override
                        public boolean handleUrl(WebView view, String url) {
                            // Reports code 3 with the pay-failed text.
                            onResult(
                                    new AlResult<Void>(
                                            3,
                                            false,
                                            ResHelper.getStringId("m4399_ope_pay_impl_web_pay_failed")));
                            // The web view is released and the dialog is dismissed here.
                            // Returning true marks the url as handled.
                            webView.reset();
                            dismiss();
                            return true;
                        }
                    },
                    // the display page: query the final status
                    new DisplayUrlHandler(this)
            };
        }
    }
}
