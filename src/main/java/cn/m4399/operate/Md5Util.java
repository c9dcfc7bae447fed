/*
 * Computes lowercase hex MD5 digests of files and UTF-8 strings, and compares a file's digest with
 * an expected value. fileMd5 streams the file through a DigestInputStream and hands the digest to
 * digestToHex. stringMd5 hashes a string's UTF-8 bytes, and joinMd5 joins values before hashing
 * them. On failure these methods return null instead of throwing.
 */
package cn.m4399.operate;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

    /**
     * 判断文件的md5是否一致
     */
    public static boolean verifyFile(String path, String md5) {
        // A missing file gives false, and a null digest from fileMd5 compares unequal. md must be
        // non-null, and the match is case-sensitive against lowercase hex.
        File file = new File(path);
        // 校验文件是否存在
        if (!file.exists()) {
            return false;
        }
        String nativeMd5 = fileMd5(file);

        return md5.equals(nativeMd5);
    }

    public static String fileMd5(File file) {
        if (file == null || !file.exists() || !file.canRead()) {
            return null;
        }

        MessageDigest md = null;
        // A directory passes the earlier checks but fails isFile, so md stays null and the result
        // is null.
        if (file.exists() && file.isFile()) {
            InputStream fis = null;
            try {
                md = MessageDigest.getInstance("MD5");
                fis = new DigestInputStream(new FileInputStream(file), md);
                byte[] buffer = new byte[16384];
                // Reading through the DigestInputStream feeds every byte into md, so the loop body
                // has nothing to do.
                while (fis.read(buffer) != -1) {
                    //nothing to do here
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Clearing md on any error makes digestToHex return null rather than a partial
                // digest.
                md = null;
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException io) {
                        io.printStackTrace();
                    }
                }
            }
        }

        return digestToHex(md);
    }

    public static String stringMd5(String string) {
        String result = null;
        // A null or empty input returns null, not the digest of an empty string.
        if (string == null || string.length() == 0) {
            return result;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(string.getBytes(Charset.forName("UTF-8")));
            byte[] bytes = digest.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // Adds 256 to negative bytes to get 0..255, and pads single hex digits. For
                // example, byte -1 becomes 255, giving "ff", and byte 10 gives "0a". Every byte
                // yields two characters, 32 in all.
                int i = b;
                if (i < 0) {
                    i += 256;
                }
                if (i < 16) {
                    sb.append("0");
                }
                sb.append(Integer.toHexString(i));
            }
            result = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 对多个字符串拼接后求md5，如果是null，则用空字符串替代
     */
    public static String joinMd5(Object[] obj) {
        // For example, {"a", null, 3} becomes "a3" before hashing. An empty array gives an empty
        // string, which stringMd5 turns into null.
        StringBuilder sb = new StringBuilder();
        for (Object o : obj) {
            sb.append(o == null ? "" : String.valueOf(o));
        }
        return stringMd5(sb.toString());
    }

    private static String digestToHex(MessageDigest md) {
        if (md == null) {
            return null;
        }

        StringBuilder md5Str = new StringBuilder();
        byte[] bytes = md.digest();
        int tmp;
        for (byte b : bytes) {
            // Masking with 0xFF maps a signed byte to 0..255; for example, -16 becomes 240, giving
            // "f0".
            tmp = b & 0xFF;
            if (Integer.toHexString(tmp).length() == 1) {
                md5Str.append("0").append(Integer.toHexString(tmp));
            } else {
                md5Str.append(Integer.toHexString(tmp));
            }
        }

        return md5Str.toString();
    }
}
