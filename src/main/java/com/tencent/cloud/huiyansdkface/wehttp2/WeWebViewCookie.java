/*
 * Bridges the HTTP client's cookie handling to the Android WebView cookie store, so cookies from
 * network responses and from WebViews share one store. The constructor must run first, because it
 * creates the CookieSyncManager that saveFromResponse later syncs. Responses write each cookie in
 * against the full URL, and requests parse them back out of the store's combined header string.
 */
package com.tencent.cloud.huiyansdkface.wehttp2;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.tencent.cloud.huiyansdkface.okhttp3.Cookie;
import com.tencent.cloud.huiyansdkface.okhttp3.HttpUrl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WeWebViewCookie implements WeCookie {
    public WeWebViewCookie(Context context) {
        // A null context is rejected with an exception, and only the application context is handed
        // to the sync manager.
        if (context != null) {
            CookieSyncManager.createInstance(context.getApplicationContext());
            CookieManager.getInstance();
        } else {
            throw new IllegalArgumentException("ctx 不能为null");
        }
    }


    @Override
    public void clearCookie() {
        CookieManager.getInstance().removeAllCookie();
    }

    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        if (cookies == null || cookies.size() == 0)
            return;
        for (int i = 0; i < cookies.size(); i++) {
            CookieManager.getInstance().setCookie(url.toString(),
                    cookies.get(i).toString());

        }

        // Flushes all cookies written for this response with one sync call instead of one per
        // cookie.
        CookieSyncManager.getInstance().sync();
    }


    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        String cookie = CookieManager.getInstance().getCookie(url.toString());
        if (cookie != null) {
            // The store returns every cookie for the URL as one "name=value; name=value" string,
            // so each piece is parsed on its own and pieces Cookie.parse rejects are dropped.
            String[] cookies = cookie.split(";");
            List<Cookie> cookieList = new ArrayList<Cookie>();
            for (String str : cookies) {
                if (str != null) {
                    Cookie parse = Cookie.parse(url, str);
                    if (parse != null) {
                        cookieList.add(parse);
                    }
                }
            }
            return cookieList;
        }
        // When nothing is stored for this URL, the result is an empty list rather than null.
        return Collections.emptyList();


    }

}
