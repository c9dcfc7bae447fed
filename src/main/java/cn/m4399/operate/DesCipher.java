/*
 * Encrypts strings with DES in CBC mode with PKCS5 padding under a fixed key and IV, and writes
 * the ciphertext as uppercase hex. Decryption reverses this by parsing the hex back into bytes
 * first. encrypt runs getBytes, then cipher, then toHex, and decrypt runs fromHex, then cipher,
 * then new String. cipher builds a new key and Cipher on every call, so calls share no state and
 * need no set-up order.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * DES 加解密工具
 */
public class DesCipher {
    // Constants for the key and the CBC vector
    /**
     * DES 加密密钥
     */
    private final static String DES_KEY = "abcdefghigadfasf";
    /**
     * 初始化向量
     */
    private final static String DES_IV = "12345678";

    /**
     * 用 DES 加密字符串。
     *
     * @param toEncrypt 待加密的字符串
     * @return 被加密过的字符串
     */
    public static String encrypt(@NonNull String toEncrypt) {
        // getBytes here and new String in decrypt both use the platform default charset, so a
        // round trip restores the text only when both sides use the same default.
        return toHex(cipher(Cipher.ENCRYPT_MODE, toEncrypt.getBytes()));
    }

    /**
     * 用 DES 解密字符串。
     *
     * @param toDecrypt 待解密的字符串
     * @return 解密后的字符串
     */
    public static String decrypt(@NonNull String toDecrypt) {
        // An odd-length hex string makes fromHex throw IllegalArgumentException, which leaves
        // decrypt uncaught because it happens outside cipher's try block.
        byte[] resultBytes = cipher(Cipher.DECRYPT_MODE, fromHex(toDecrypt.getBytes()));
        return new String(resultBytes);
    }

    /**
     * DES 加、解密二进制数据。
     *
     * @param direction Cipher.ENCRYPT_MODE 或 DECRYPT_MODE
     * @return 加、解密之后的二进制数据，失败时返回原始二进制数据
     */
    private static byte[] cipher(int direction, @NonNull byte[] toCipherBytes) {
        try {
            // DESKeySpec takes only the first 8 bytes of the key bytes as the DES key.
            DESKeySpec desKeySpec = new DESKeySpec(DES_KEY.getBytes());
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey secretKey = keyFactory.generateSecret(desKeySpec);

            // With PKCS5 padding the output is padded up to the next multiple of 8 bytes: 5 input
            // bytes give 8 cipher bytes (16 hex chars), and exactly 8 input bytes give 16.
            Cipher desCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            desCipher.init(direction, secretKey, new IvParameterSpec(DES_IV.getBytes()));

            return desCipher.doFinal(toCipherBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception, so the caller gets back the bytes it passed in.
        return toCipherBytes;
    }

    /**
     * 将指定byte数组转换成16进制。
     */
    public static String toHex(byte[] buf) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; buf != null && i < buf.length; i++) {
            // Masking with 0xFF turns the signed byte into 0..255, so byte -1 gives "ff" and not
            // "ffffffff".
            String hex = Integer.toHexString(buf[i] & 0xFF);
            // Pads one-digit values so that each byte takes exactly two chars, e.g. 0x0A gives "a"
            // and then "0a".
            if (hex.length() == 1) {
                builder.append('0');
            }
            builder.append(hex);
        }
        // Locale.US keeps the case mapping of a to f fixed whatever the device locale is. A null
        // buf skips the loop and yields "".
        return builder.toString().toUpperCase(Locale.US);
    }

    /**
     * 将16进制转换成指定byte数组。
     */
    private static byte[] fromHex(byte[] buf) {
        if (buf.length % 2 == 0) {
            byte[] resultBytes = new byte[buf.length / 2];
            for (int i = 0; i < buf.length; i += 2) {
                // Each pair of chars is read as one hex byte, e.g. "4F" at i = 0 fills
                // resultBytes[0].
                String item = new String(buf, i, 2);
                try {
                    // A pair that is not hex, such as "4G", is printed as an error and leaves that
                    // byte 0, and parsing goes on with the next pair.
                    resultBytes[i / 2] = (byte) Integer.parseInt(item, 16);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            return resultBytes;
        } else {
            throw new IllegalArgumentException();
        }
    }
}
