/*
 * Web client for HtmlDialog that rebinds the navigation bar after every finished page. When the
 * web view reports it should go back for that URL, return steps back in history and close shuts
 * the dialog; otherwise return shuts the dialog.
 */
package cn.m4399.operate.support.app;

import android.content.Context;
import android.webkit.WebView;

import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.WebPageClient;

class DialogWebViewClient extends WebPageClient {
    final HtmlDialog dialog;

    DialogWebViewClient(HtmlDialog html, Context context, AlWebView webView) {
        super(context, webView);
        dialog = html;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (dialog.webView.shouldGoBack(url)) {
            dialog.navigationBar
                    .setReturnListener(new DialogReloadClickListener(this))
                    .setCloseListener(new DialogDismissClickListener(this));
        } else {
            dialog.bindNavigationBack();
        }
        // The base handling runs after the bar is rebound.
        super.onPageFinished(view, url);
    }
}
