package cn.m4399.operate;

/**
 * Adds query text to a URL.
 */
public class UrlBuilder {
    /**
     * @param query "k=v" pairs joined by '&', appended after '?' or '&' as the URL needs
     */
    public static String appendParams(String url, String query) {
        return url + (url.contains("?") ? '&' : '?') + query;
    }
}
