package cn.m4399.operate.account.onekey.main;

import cn.m4399.operate.Md5Util;

/**
 * Signs the carrier token exchange: the MD5 of the values in the order given.
 */
public class SignHelper {

    public static String sign(String... values) {
        return Md5Util.joinMd5(values);
    }
}
