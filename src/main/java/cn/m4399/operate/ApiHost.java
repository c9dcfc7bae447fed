package cn.m4399.operate;

import android.util.Base64;

import java.util.Map;
import java.util.TreeMap;

/**
 * The pay API's address, and the encodings and signature some requests carry.
 */
public class ApiHost {
    private static final String PAY_API_URL = "https://pay.example/openapiv2/pay.html";
    public static String payNotifyUrl;

    static void initPayApi() {
        payNotifyUrl = PAY_API_URL;
    }

    /**
     * Base64 of the salt followed by the value.
     */
    public static String encodeBase64Param(String salt, String value) {
        return Base64.encodeToString((salt + value).getBytes(), Base64.NO_WRAP);
    }

    /**
     * The params plus "sign": the MD5 of the url, the params as key=value joined by "&" in key
     * order, and the app key.
     */
    public static Map<String, String> signParams(String url, Map<String, String> params, String appKey) {
        Map<String, String> signed = new TreeMap<>(params);
        StringBuilder sb = new StringBuilder(url);
        for (Map.Entry<String, String> entry : signed.entrySet()) {
            sb.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
        }
        signed.put("sign", Md5Util.stringMd5(sb.append(appKey).toString()));
        return signed;
    }
}
