package cn.m4399.operate;

import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.component.webview.AlWebView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class WechatH5PayChannel extends PayChannel {
    public static final String PAY_BASE_URL = "https://pay.example";

    @Override
    protected void startPay(
            final FragmentActivity activity, JSONObject model, final ResultCallback4<PayResult> callback) {
        // optString yields an empty string when the model has no url.
        String url = model.optString("url");
        Logger2.debugFormat("*********: load wechat h5 url: %s", url);
        final AlWebView webView = new AlWebView(activity);
        // Bound to the activity's main looper, so the timeout runs on the UI thread where the web
        // view is used.
        final Handler handler = new Handler(activity.getMainLooper());
        final Runnable timeoutTask =
                new Runnable() {
                    @Override
                    public void run() {
                        // Code 3, false and the launch-timeout text, converted by toResult before
                        // reaching the callback.
                        AlResult<Void> result =
                                new AlResult<>(
                                        3,
                                        false,
                                        ResHelper.getStringId(
                                                "m4399_ope_pay_impl_wechat_launch_timeout"));
                        callback.onResult(WechatH5PayChannel.this.toResult(result));
                        WechatH5PayChannel.this.hideLoading();
                        webView.stopPageLoading();
                        webView.reset();
                        // The task has already run, so this only clears any duplicate post of it.
                        handler.removeCallbacks(this);
                    }
                };
        // 80 * 1000 ms, that is 80 seconds.
        handler.postDelayed(timeoutTask, 80 * 1000);
        Map<String, String> extHeader = new HashMap<>();
        extHeader.put("Referer", PAY_BASE_URL);
        webView.loadUrlWithHeadersAndFlag(
                url,
                extHeader,
                false,
                new PageErrorCallback() {
                    @Override
                    public void showErrorView(String failedUrl, String description) {
                        // Cancels the timeout first so it cannot report a second result
                        // afterwards.
                        handler.removeCallbacks(timeoutTask);
                        new ErrorReporter()
                                .event("pay.third.wechat.request_scheme")
                                .url(failedUrl)
                                .message(description)
                                .code(3)
                                .report();
                        AlResult<Void> result =
                                new AlResult<>(
                                        3,
                                        false,
                                        ResHelper.getStringId(
                                                "m4399_ope_pay_impl_wechat_error_miss_protocol"));
                        callback.onResult(WechatH5PayChannel.this.toResult(result));
                        webView.reset();
                    }
                },
                new UrlInterceptor[]{
                        new UrlInterceptor() {
                            @Override
                            public boolean test(String url) {
                                // Matches the scheme anywhere in the URL, not only at its start.
                                return url.contains("weixin://");
                            }

                            @Override
                            public boolean handleUrl(WebView view, String url) {
                                // Removes the timeout before passing the link on, so the timer
                                // cannot report after openScheme takes over.
                                handler.removeCallbacks(timeoutTask);
                                WechatH5PayChannel.this.openScheme(activity, url, callback);
                                WechatH5PayChannel.this.hideLoading();
                                webView.reset();
                                // Returning true marks the URL as handled by this interceptor.
                                return true;
                            }
                        }
                });
    }
}
