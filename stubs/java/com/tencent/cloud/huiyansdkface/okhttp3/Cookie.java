// Stand-in for the part of okhttp3's Cookie shaded into the Tencent face SDK (com.tencent.cloud.huiyansdkface.okhttp3), not in this tree.
package com.tencent.cloud.huiyansdkface.okhttp3;

public final class Cookie {
    private static final long MAX_DATE = 253402300799999L;

    private final String name;
    private final String value;
    private final long expiresAt;
    private final String domain;
    private final String path;
    private final boolean secure;
    private final boolean httpOnly;
    private final boolean hostOnly;

    private Cookie(String name, String value, long expiresAt, String domain, String path, boolean secure,
                   boolean httpOnly, boolean hostOnly) {
        this.name = name;
        this.value = value;
        this.expiresAt = expiresAt;
        this.domain = domain;
        this.path = path;
        this.secure = secure;
        this.httpOnly = httpOnly;
        this.hostOnly = hostOnly;
    }

    public String name() {
        return name;
    }

    public long expiresAt() {
        return expiresAt;
    }

    public String domain() {
        return domain;
    }

    public String path() {
        return path;
    }

    public boolean secure() {
        return secure;
    }

    public boolean hostOnly() {
        return hostOnly;
    }

    /**
     * Unlike okhttp3, an IP-address host can match a cookie's domain by suffix here, and a cookie
     * whose expiry has passed still matches; okhttp3 lets an IP host match only exactly.
     */
    public boolean matches(HttpUrl url) {
        String host = url.host();
        boolean domainMatch = hostOnly ? host.equals(domain)
                : host.equals(domain) || host.endsWith("." + domain);
        if (!domainMatch || (secure && !url.isHttps())) {
            return false;
        }
        String urlPath = url.encodedPath();
        return urlPath.equals(path)
                || urlPath.startsWith(path) && (path.endsWith("/") || urlPath.charAt(path.length()) == '/');
    }

    /**
     * Parses one Set-Cookie header for url; attributes Max-Age, Domain, Path, Secure
     * and HttpOnly (an Expires date is not read). Returns null for a malformed cookie or a domain that does not cover the url's host.
     */
    public static Cookie parse(HttpUrl url, String setCookie) {
        String[] parts = setCookie.split(";");
        int eq = parts[0].indexOf('=');
        if (eq <= 0) {
            return null;
        }
        String name = parts[0].substring(0, eq).trim();
        String value = parts[0].substring(eq + 1).trim();
        // Unlike okhttp3, control or non-ASCII characters in the name or value do not make the
        // cookie null here.
        if (name.isEmpty()) {
            return null;
        }
        long expiresAt = MAX_DATE;
        String domain = null;
        String path = null;
        boolean secure = false;
        boolean httpOnly = false;
        for (int i = 1; i < parts.length; i++) {
            String part = parts[i].trim();
            int split = part.indexOf('=');
            String key = (split < 0 ? part : part.substring(0, split)).trim();
            String attr = split < 0 ? "" : part.substring(split + 1).trim();
            if ("max-age".equalsIgnoreCase(key)) {
                try {
                    long seconds = Long.parseLong(attr);
                    // okhttp3 caps a huge Max-Age at its latest date and reads an out-of-range
                    // integer as the extreme value; here the product can overflow and such a value
                    // is skipped.
                    expiresAt = seconds <= 0 ? Long.MIN_VALUE : System.currentTimeMillis() + seconds * 1000L;
                } catch (NumberFormatException ignored) {
                }
            } else if ("domain".equalsIgnoreCase(key) && !attr.isEmpty()) {
                // Unlike okhttp3, a domain ending in a dot or naming a public suffix is not
                // rejected here.
                domain = (attr.startsWith(".") ? attr.substring(1) : attr).toLowerCase();
            } else if ("path".equalsIgnoreCase(key) && attr.startsWith("/")) {
                path = attr;
            } else if ("secure".equalsIgnoreCase(key)) {
                secure = true;
            } else if ("httponly".equalsIgnoreCase(key)) {
                httpOnly = true;
            }
        }
        String host = url.host();
        boolean hostOnly = domain == null;
        if (hostOnly) {
            domain = host;
        } else if (!host.equals(domain) && !host.endsWith("." + domain)) {
            return null;
        }
        if (path == null) {
            String urlPath = url.encodedPath();
            int last = urlPath.lastIndexOf('/');
            path = last > 0 ? urlPath.substring(0, last) : "/";
        }
        return new Cookie(name, value, expiresAt, domain, path, secure, httpOnly, hostOnly);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name).append('=').append(value);
        if (!hostOnly) {
            sb.append("; domain=").append(domain);
        }
        // Unlike okhttp3, no expires or max-age part is written for a persistent cookie.
        sb.append("; path=").append(path);
        if (secure) {
            sb.append("; secure");
        }
        if (httpOnly) {
            sb.append("; httponly");
        }
        return sb.toString();
    }
}
