/*
 * Keeps one shared HybridCipher built from an RSA public key and uses it to turn a JSON string
 * into encrypted request parameters. init must run first; a failed construction is only printed
 * and leaves the cipher null, which isReady reports.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.ChainedMap;

import java.security.GeneralSecurityException;

public class EncryptedRequestBuilder {
    public static final EncryptedRequestBuilder INSTANCE = new EncryptedRequestBuilder();

    private HybridCipher cipher;

    public void init(String rsaPublicKey) {
        try {
            cipher = new HybridCipher(rsaPublicKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isReady() {
        return cipher != null;
    }

    public HybridCipher getCipher() {
        return cipher;
    }

    public ChainedMap<String, String> buildParams(String jsonString)
            throws GeneralSecurityException {
        ChainedMap<String, String> params = new ChainedMap<>();
        // The cipher's encrypted key and IV travel with the encrypted data and the configured game
        // key.
        params.put("es", cipher.encryptedSecretKey);
        params.put("eiv", cipher.encryptedIv);
        params.put("data", cipher.encryptString(jsonString));
        params.put("gamekey", OperateCenter.getInstance().getConfig().getGameKey());

        return params;
    }
}
