package cn.m4399.operate;

import android.webkit.WebView;

/**
 * Takes over the loading of the URLs it accepts, e.g. a custom scheme the page navigates to.
 */
public interface UrlInterceptor {
    boolean test(String url);

    /**
     * @return true once the URL is handled; the WebView's client then stops asking interceptors.
     */
    boolean handleUrl(WebView view, String url);
}
