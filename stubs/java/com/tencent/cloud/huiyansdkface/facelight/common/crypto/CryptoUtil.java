// Stand-in for the Tencent face SDK's reply decryption (com.tencent.cloud.huiyansdkface.facelight.common.crypto.CryptoUtil),
// not in this tree. Its cipher and keys are Tencent's and not here, so every decryption fails and the caller's
// decrypt-failure path runs.
package com.tencent.cloud.huiyansdkface.facelight.common.crypto;

public class CryptoUtil {
    public static <T> T decrypt(boolean isGm, String body, Class<T> type, String key) throws Exception {
        throw new Exception("face SDK decryption is not available");
    }
}
