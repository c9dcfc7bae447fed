/*
 * Wraps an okhttp3 Cookie so equality and hashing depend on its name, domain, path, secure flag
 * and host-only flag but not on its value or expiry, letting a set hold one entry per cookie
 * identity.
 */
package com.tencent.cloud.huiyansdkface.wehttp2;

import com.tencent.cloud.huiyansdkface.okhttp3.Cookie;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class NamedCookie {
    private Cookie cookie;

    /**
     * Returns a new list in the input's iteration order; an empty collection gives an empty list.
     */
    static List<NamedCookie> wrapCookies(Collection<Cookie> cookies) {
        List<NamedCookie> namedCookies = new ArrayList<>(cookies.size());
        for (Cookie cookie : cookies) {
            namedCookies.add(new NamedCookie(cookie));
        }
        return namedCookies;
    }

    private NamedCookie(Cookie cookie) {
        this.cookie = cookie;
    }

    final Cookie getCookie() {
        return cookie;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof NamedCookie)) return false;
        NamedCookie namedCookie = (NamedCookie) other;
        return namedCookie.cookie.name().equals(cookie.name())
                && namedCookie.cookie.domain().equals(cookie.domain())
                && namedCookie.cookie.path().equals(cookie.path())
                && namedCookie.cookie.secure() == cookie.secure()
                && namedCookie.cookie.hostOnly() == cookie.hostOnly();
    }

    @Override
    public int hashCode() {
        int hash = 17;
        hash = 31 * hash + cookie.name().hashCode();
        hash = 31 * hash + cookie.domain().hashCode();
        hash = 31 * hash + cookie.path().hashCode();
        // Booleans map to 0 for true and 1 for false; the same five fields feed equals, so equal
        // cookies always hash alike.
        hash = 31 * hash + (cookie.secure() ? 0 : 1);
        hash = 31 * hash + (cookie.hostOnly() ? 0 : 1);
        return hash;
    }
}
