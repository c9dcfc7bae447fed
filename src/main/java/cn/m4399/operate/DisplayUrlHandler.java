/*
 * Intercepts pay-page URLs that contain "ac=display". Instead of loading them, it asks the owning
 * WebPayFlow to query the payment status, and the dialog closes when that query answers.
 */
package cn.m4399.operate;

import android.webkit.WebView;

class DisplayUrlHandler implements UrlInterceptor {
    final WebPayFlow.WebPayDialog dialog;

    DisplayUrlHandler(WebPayFlow.WebPayDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public boolean test(String url) {
        return url.contains("ac=display");
    }

    @Override
    public boolean handleUrl(WebView view, String url) {
        dialog.owner.queryStatus(new DismissingResultCallback(this));
        return true;
    }
}
