package cn.m4399.operate;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Encoding utils.
 */
public class EncodeUtils {

    /**
     * Encode URL text into utf-8 with a escaped result.
     *
     * @param u The URL text.
     * @return Escaped text.
     */
    public static String urlEncode(String u) {
        try {
            u = URLEncoder.encode(u, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // the universal encoding.
            Logger2.wtfFormat(e.getMessage());
        }
        return u;
    }

    /**
     * Encode text by url-safe base64 with no wrap text.
     *
     * @param text The text.
     * @return A encoded text.
     */
    public static String base64Encode(CharSequence text) {
        return Base64.encodeToString(text.toString().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    public static String joinAndEncode(Object[] array) {
        StringBuilder sb = new StringBuilder();
        for (Object str : array) {
            sb.append(str == null ? "" : String.valueOf(str));
        }
        return base64Encode(sb.toString());
    }
}
