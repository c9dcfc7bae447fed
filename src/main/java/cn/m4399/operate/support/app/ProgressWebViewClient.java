/*
 * Fragment web client that HtmlFragment.setLoadCallback installs. It reports AlResult.OK to the
 * callback whenever a page starts loading. After each finished page it rebinds the navigation bar:
 * when the web view reports it should go back for that URL, return steps back in history and close
 * ends the fragment; otherwise return ends the fragment.
 */
package cn.m4399.operate.support.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebView;

import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.WebPageClient;

class ProgressWebViewClient extends WebPageClient {
    final HtmlFragment fragment;
    final ResultCallback4<Void> callback;

    ProgressWebViewClient(HtmlFragment html,
                          Context context,
                          AlWebView webView,
                          ResultCallback4<Void> cb4) {
        super(context, webView);
        fragment = html;
        callback = cb4;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Runs after the base handling on every page start, including later navigations, so the
        // callback may fire more than once.
        this.callback.onResult(AlResult.OK);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (fragment.webView.shouldGoBack(url)) {
            fragment.navigationBar
                    .setReturnListener(new ProgressReloadClickListener(this))
                    .setCloseListener(new ProgressCloseClickListener(this));
        } else {
            fragment.bindNavigationBack();
        }
        // The base handling runs after the bar is rebound.
        super.onPageFinished(view, url);
    }
}
