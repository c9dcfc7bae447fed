/*
 * Encrypts strings to Base64 text and decrypts them back using AES in CBC mode with PKCS5 padding.
 * The key and IV are built once in the constructor from fixed constants. Each call creates its own
 * Cipher, so calls share nothing but the key and IV. Any exception from the cipher is printed and
 * turned into a null return.
 */
package cn.m4399.operate.provider;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class AesCipher {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String KEY = "AES_KEY_16_BYTES";
    private static final String IV = "AES_IV__16_BYTES";

    private final SecretKey secretKey;
    private final IvParameterSpec ivSpec;

    AesCipher() {
        this.secretKey = new SecretKeySpec(KEY.getBytes(), "AES");
        this.ivSpec = new IvParameterSpec(IV.getBytes());
    }

    /**
     * The bytes come from the platform default charset, and decrypt rebuilds the string the same
     * way, so a round trip only matches when both ends use the same charset.
     */
    String encrypt(String data) {
        byte[] plain = data.getBytes();
        byte[] cipherText;

        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
            cipherText = cipher.doFinal(plain);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // Base64.DEFAULT inserts line breaks into long output, so the result can contain newlines.
        return Base64.encodeToString(cipherText, Base64.DEFAULT);
    }

    String decrypt(String data) {
        // Decoding runs before the try block, so malformed Base64 throws IllegalArgumentException
        // to the caller instead of returning null.
        byte[] encryptedData = Base64.decode(data, Base64.DEFAULT);
        byte[] descrypted;

        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
            descrypted = cipher.doFinal(encryptedData);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return new String(descrypted);
    }
}
