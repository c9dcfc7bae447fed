/*
 * Keeps cookies in memory, one per NamedCookie identity (name, domain, path, secure, host-only),
 * so a newer cookie with the same identity replaces the older one. Saving, loading and clearing
 * are synchronized on the jar, and loading also drops expired cookies through the iterator's
 * remove.
 */
package com.tencent.cloud.huiyansdkface.wehttp2;

import com.tencent.cloud.huiyansdkface.okhttp3.Cookie;
import com.tencent.cloud.huiyansdkface.okhttp3.HttpUrl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class MemoryCookieJar implements WeCookie, Iterable<Cookie> {
    private HashSet<NamedCookie> cookies = new HashSet<>();

    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        for (NamedCookie namedCookie : NamedCookie.wrapCookies(cookies)) {
            // Remove before add, because HashSet.add keeps an existing equal element; without the
            // removal the old cookie's value and expiry would stay.
            this.cookies.remove(namedCookie);
            this.cookies.add(namedCookie);
        }
    }

    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> result = new ArrayList<>();
        for (Iterator<Cookie> iterator = iterator(); iterator.hasNext(); ) {
            Cookie cookie = iterator.next();
            // Remove expired cookies
            if (cookie.expiresAt() < System.currentTimeMillis()) {
                iterator.remove();
            } else if (cookie.matches(url)) {
                result.add(cookie);
            }
        }
        return result;
    }

    @Override
    public Iterator<Cookie> iterator() {
        final Iterator<NamedCookie> iterator = cookies.iterator();
        return new Iterator<Cookie>() {
            private Iterator delegate = iterator;

            @Override
            public boolean hasNext() {
                return delegate.hasNext();
            }

            @Override
            public Cookie next() {
                return ((NamedCookie) delegate.next()).getCookie();
            }

            @Override
            public void remove() {
                delegate.remove();
            }
        };
    }

    @Override
    public synchronized void clearCookie() {
        cookies.clear();
    }
}
