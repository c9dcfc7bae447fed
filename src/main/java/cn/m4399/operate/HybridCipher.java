/*
 * Holds one random AES-128 key and IV per instance and exposes them only in RSA-encrypted Base64
 * form through encryptedSecretKey and encryptedIv, so the holder of the matching private key can
 * recover them. encryptAes, encryptString and decryptAes all use that same key and IV, so their
 * data round-trips within one instance or with the recovered key and IV. verifySignature checks
 * MD5withRSA signatures against the same public key.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Hybrid encryption: a random AES key and IV are generated and both are
 * RSA-encrypted with the given public key.
 */
public class HybridCipher {
    private static final String RSA_TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    private static final String AES_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private final PublicKey publicKey;
    private final SecretKey secretKey;
    private final IvParameterSpec ivSpec;

    /**
     * Base64.DEFAULT output, which contains line breaks; left package-visible so callers can send
     * both values along with the encrypted data.
     */
    final String encryptedSecretKey, encryptedIv;

    private static final String PUBLIC_KEY_PATTERN = "(-----BEGIN PUBLIC KEY-----)|[\n\r ]|(-----END PUBLIC KEY-----)";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    HybridCipher(@NonNull String publicKeyString)
            throws NoSuchAlgorithmException, IllegalBlockSizeException, InvalidKeyException,
            BadPaddingException, NoSuchPaddingException, InvalidKeySpecException {
        // Remove `-----BEGIN PUBLIC KEY-----`, `-----END PUBLIC KEY-----`, `\r`, `\n` and space
        publicKeyString = publicKeyString.replaceAll(PUBLIC_KEY_PATTERN, "");
        // The stripped text must decode to X.509 SubjectPublicKeyInfo bytes, or generatePublic
        // throws InvalidKeySpecException.
        byte[] publicBytes = Base64.decode(publicKeyString, Base64.DEFAULT);

        publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicBytes));

        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(128);
        secretKey = generator.generateKey();
        // The IV takes the key's encoded length: 128 bits gives 16 bytes, which is the AES block
        // size that CBC mode needs.
        byte[] ivBytes = new byte[secretKey.getEncoded().length];
        new SecureRandom().nextBytes(ivBytes);
        ivSpec = new IvParameterSpec(ivBytes);

        Cipher rsa = Cipher.getInstance(RSA_TRANSFORMATION);
        rsa.init(Cipher.ENCRYPT_MODE, publicKey);
        encryptedSecretKey = Base64.encodeToString(rsa.doFinal(secretKey.getEncoded()), Base64.DEFAULT);

        // The IV gets its own Cipher so the key and IV come out as two separate ciphertexts.
        rsa = Cipher.getInstance(RSA_TRANSFORMATION);
        rsa.init(Cipher.ENCRYPT_MODE, publicKey);
        encryptedIv = Base64.encodeToString(rsa.doFinal(ivSpec.getIV()), Base64.DEFAULT);
    }

    /**
     * Encrypt with the AES key and IV
     *
     * @param plain Plain bytes
     * @return Encrypted bytes
     */
    @NonNull
    public byte[] encryptAes(@NonNull byte[] plain) throws IllegalBlockSizeException,
            InvalidKeyException, BadPaddingException, NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidAlgorithmParameterException {
        // A new Cipher per call, always initialised with the same key and IV, so each call starts
        // from the same IV state.
        Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
        return cipher.doFinal(plain);
    }

    @NonNull
    public String encryptString(@NonNull String server) throws GeneralSecurityException {
        // Plain text is encoded as UTF-8, encrypted, then Base64-encoded with line breaks;
        // decryptAes undoes these steps in reverse.
        return Base64.encodeToString(encryptAes(server.getBytes(UTF8)), Base64.DEFAULT);
    }

    @NonNull
    public String decryptAes(@NonNull String encrypted) throws IllegalBlockSizeException,
            NoSuchPaddingException, BadPaddingException, NoSuchAlgorithmException,
            InvalidKeyException, InvalidAlgorithmParameterException {
        // Input from another key or IV, or altered bytes, normally fails the padding check with
        // BadPaddingException.
        byte[] encryptedBytes = Base64.decode(encrypted, Base64.DEFAULT);

        Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
        return new String(cipher.doFinal(encryptedBytes), UTF8);
    }

    /**
     * orderResign is a Base64 signature over the UTF-8 bytes of orderSn; a mismatch returns false,
     * while malformed signature data throws SignatureException.
     */
    public boolean verifySignature(@NonNull String orderSn, @NonNull String orderResign)
            throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        byte[] content = orderSn.getBytes(UTF8);
        byte[] signature = Base64.decode(orderResign, Base64.DEFAULT);
        Signature verifier = Signature.getInstance("MD5withRSA");
        verifier.initVerify(publicKey);
        verifier.update(content);
        return verifier.verify(signature);
    }
}
