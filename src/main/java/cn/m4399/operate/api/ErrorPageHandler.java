/*
 * Swaps the web view for an error view when the coupon page fails to load, and wires that view's
 * retry and settings actions.
 */
package cn.m4399.operate.api;

import android.app.Activity;
import android.view.View;
import android.view.ViewStub;

import cn.m4399.operate.PageErrorCallback;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.support.component.webview.AlWebView;

class ErrorPageHandler implements PageErrorCallback {

    final View view;

    final AlWebView webView;

    final String url;

    final Activity activity;

    final CloudGameCouponViewProvider provider;

    ErrorPageHandler(CloudGameCouponViewProvider provider, View view,
                     AlWebView webView, String url, Activity activity) {
        this.provider = provider;
        this.view = view;
        this.webView = webView;
        this.url = url;
        this.activity = activity;
    }

    @Override
    public void showErrorView(String errorCode, String description) {
        // The stub is inflated only once, since a ViewStub can be inflated a single time; later
        // errors reuse the view stored in the provider.
        if (this.provider.errorView == null) {
            ViewStub stub = (ViewStub) this.view.findViewById(
                    ResHelper.getViewId("m4399_webview_stub_error_view"));
            this.provider.errorView = stub.inflate();
        }
        this.provider.errorView.setVisibility(View.VISIBLE);
        // The web view is hidden so only the error view shows; RetryClickListener reverses both
        // changes.
        this.webView.setVisibility(View.GONE);
        // Listeners are set again on every error, replacing earlier ones with listeners bound to
        // this handler and its URL.
        this.provider.errorView.findViewById(
                ResHelper.getViewId("m4399_webview_error_view_container"))
                .setOnClickListener(new RetryClickListener(this));
        this.provider.errorView.findViewById(
                ResHelper.getViewId("m4399_webview_error_view_header"))
                .setOnClickListener(new SettingsClickListener(this));
    }
}
