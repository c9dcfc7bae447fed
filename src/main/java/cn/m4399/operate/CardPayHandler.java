/*
 * Handles card payments in two stages. checkOrder checks the card serial and password lengths
 * against a per-channel table before the order goes out. doPay opens a fullscreen HTML dialog on
 * the url returned by the server, and URL interceptors watch the page's navigation. An "error" or
 * "pay_info_display" url ends the payment with a failure. An "ac=display" url records the url and
 * queries the order status, and that query's result ends it. Every ending goes through finishWith,
 * which reports to the callback, resets the web view and dismisses the dialog.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.WindowManager;
import android.webkit.WebView;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;

import org.json.JSONObject;

class CardPayHandler extends OrderPayment {
    @Override
    public AlResult<Void> checkOrder(PayParams order) {
        // Both card fields come from the order's extras map. A missing field (null) fails here
        // before any length check, but an empty string goes on to the length check.
        final String cardNumber = order.extras.get("kastr");
        final String cardPwd = order.extras.get("kapwd");
        if (cardNumber == null || cardPwd == null) {
            int error = ResHelper.getStringId("m4399_ope_pay_impl_card_empty_input");
            // Every input failure in this method uses code 3 with the success flag false.
            return new AlResult<>(3, false, error);
        }
        // Only the row whose first column equals the numeric channel id is checked, and a channel
        // with no row passes with no length check. For example, channel 161 needs a 17-character
        // serial and an 18-character password. A 16-character serial returns the serial error,
        // formatted with the channel's short name, 17 and 18. getChannelId must parse as an int,
        // or parseInt throws NumberFormatException.
        for (int[] card : CARD_RULES) {
            if (card[0] == Integer.parseInt(order.getChannelId())) {
                final int snLen = card[1];
                final int pwdLen = card[2];
                PayChannel2 channel = order.channel();
                // The serial is checked before the password, so when both are wrong only the
                // serial error comes back.
                if (snLen != cardNumber.length()) {
                    int errorFormat = ResHelper.getStringId(
                            "m4399_ope_pay_impl_card_error_serial");
                    String error = ResHelper.getFormattedStringById(
                            errorFormat, channel.shortName, snLen, pwdLen);
                    return new AlResult<>(3, false, error);
                }
                if (pwdLen != cardPwd.length()) {
                    int errorFormat = ResHelper.getStringId(
                            "m4399_ope_pay_impl_card_error_cipher");
                    String error = ResHelper.getFormattedStringById(
                            errorFormat, channel.shortName, snLen, pwdLen);
                    return new AlResult<>(3, false, error);
                }
            }
        }
        return AlResult.OK;
    }

    @Override
    protected void doPay(FragmentActivity activity, JSONObject data,
                         ResultCallback4<PayResult> callback) {
        // optString gives an empty string rather than null when the response has no url.
        String url = data.optString("url");
        CardPayDialog pay = new CardPayDialog(this, activity, url, 2,
                new AbsDialog.DialogParams().theme(ResHelper.getStyleId("m4399.Operate.Theme.Dialog.Fullscreen"))
                        .layout(ResHelper.getLayoutId("m4399_ope_support_fragment_html")),
                callback);
        // The dialog stays invisible while the page loads
        WindowManager.LayoutParams attributes = pay.getWindow().getAttributes();
        // The changed attributes are written back with setAttributes before show(), so the window
        // is transparent from the moment it appears.
        attributes.alpha = 0.0f;
        pay.getWindow().setAttributes(attributes);
        pay.show();
    }

    class CardPayDialog extends HtmlDialog {
        final CardPayHandler handler;
        final ResultCallback4<PayResult> callback;

        CardPayDialog(CardPayHandler handler, Activity activity, String url, int type,
                      AbsDialog.DialogParams params, ResultCallback4<PayResult> callback) {
            super(activity, url, type, params);
            this.handler = handler;
            this.callback = callback;
        }

        /**
         * The callback gets the converted result before the web view is reset and the dialog
         * dismissed.
         */
        private void finishWith(AlResult<Void> result) {
            callback.onResult(handler.toResult(result));
            webView.reset();
            dismiss();
        }

        @Override
        protected UrlInterceptor[] createJsBridges() {
            return new UrlInterceptor[]{
                    new UrlInterceptor() {
                        @Override
                        public boolean test(String url) {
                            // The match is a plain substring test, so "error" anywhere in the url,
                            // including its query string, triggers this interceptor.
                            return url.contains("error");
                        }

                        @Override
                        public boolean handleUrl(WebView view, String url) {
                            // The page's own msg query parameter becomes the failure text. If it
                            // is missing or empty, the generic card-failure string is used
                            // instead.
                            String message = Uri.parse(url).getQueryParameter("msg");
                            if (TextUtils.isEmpty(message)) {
                                message = ResHelper.getString(ResHelper.getStringId(
                                        "m4399_ope_pay_impl_card_failed_details_card"));
                            }
                            finishWith(new AlResult<>(3, false, message));
                            return true;
                        }
                    }, new UrlInterceptor() {
                @Override
                public boolean test(String url) {
                    return url.contains("pay_info_display");
                }

                @Override
                public boolean handleUrl(WebView view, String url) {
                    // Ends with the same generic card-failure message, passed here as a resource
                    // id rather than resolved text.
                    int msg = ResHelper.getStringId("m4399_ope_pay_impl_card_failed_details_card");
                    finishWith(new AlResult<>(3, false, msg));
                    return true;
                }
            }, new DisplayUrlHandler(this)};
        }

        class DisplayUrlHandler implements UrlInterceptor {
            final CardPayDialog dialog;

            DisplayUrlHandler(CardPayDialog dialog) {
                this.dialog = dialog;
            }

            @Override
            public boolean test(String url) {
                return url.contains("ac=display");
            }

            @Override
            public boolean handleUrl(WebView view, String url) {
                // The url is handed to the handler's status recorder before the status query
                // starts.
                dialog.handler.getStatusRecorder().record(url);
                // Query the order status and finish with its result
                dialog.handler.queryStatus(new CardPayCallback(this));
                return true;
            }

            class CardPayCallback implements ResultCallback4<Void> {
                final DisplayUrlHandler urlHandler;

                CardPayCallback(DisplayUrlHandler urlHandler) {
                    this.urlHandler = urlHandler;
                }

                @Override
                public void onResult(AlResult<Void> result) {
                    // Whatever the query returns, success or failure, the dialog closes through
                    // finishWith with that result.
                    urlHandler.dialog.finishWith(result);
                }
            }
        }
    }

    // channel id, serial length, cipher length
    private static final int[][] CARD_RULES = new int[][]{
            {160, 16, 16},
            {161, 17, 18},
            {162, 15, 19},
            {163, 19, 18},
            {222, 16, 16}
    };
}
