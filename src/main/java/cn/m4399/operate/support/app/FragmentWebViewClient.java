/*
 * Web client for HtmlFragment that rebinds the navigation bar after every finished page. When the
 * web view reports it should go back for that URL, return steps back in history and close ends the
 * fragment; otherwise return ends the fragment.
 */
package cn.m4399.operate.support.app;

import android.content.Context;
import android.webkit.WebView;

import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.component.webview.WebPageClient;

class FragmentWebViewClient extends WebPageClient {
    final HtmlFragment fragment;

    FragmentWebViewClient(HtmlFragment html, Context context, AlWebView webView) {
        super(context, webView);
        fragment = html;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (fragment.webView.shouldGoBack(url)) {
            fragment.navigationBar
                    .setReturnListener(new FragmentReloadClickListener(this))
                    .setCloseListener(new FragmentCloseClickListener(this));
        } else {
            fragment.bindNavigationBack();
        }
        // The base handling runs after the bar is rebound.
        super.onPageFinished(view, url);
    }
}
