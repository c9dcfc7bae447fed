/*
 * Encrypts and decrypts UTF-8 text with AES in CBC mode with PKCS5 padding, carries the ciphertext
 * as Base64 text, and makes random 16-byte IVs for it. Decryption needs the same key and IV that
 * were used to encrypt. Both cipher methods return null instead of throwing when any step fails.
 */
package cn.m4399.operate;

import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
    /**
     * Mode 1 is Cipher.ENCRYPT_MODE. A key that is not 16, 24 or 32 bytes makes init throw, so the
     * method returns null.
     */
    public static String encrypt(byte[] key, String data, byte[] iv) {
        try {
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(1, keySpec, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(data.getBytes("utf-8"));
            return Base64.encodeToString(encrypted, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public static String decrypt(byte[] key, String data, byte[] iv) {
        try {
            byte[] dataBytes = Base64.decode(data, 0);
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(2, keySpec, new IvParameterSpec(iv));
            byte[] decrypted = cipher.doFinal(dataBytes);
            return new String(decrypted, "utf-8");
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public static byte[] randomIv() {
        byte[] iv = new byte[16];
        (new SecureRandom()).nextBytes(iv);
        return iv;
    }
}
