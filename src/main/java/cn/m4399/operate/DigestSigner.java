package cn.m4399.operate;

import org.json.JSONObject;

/**
 * Signs messages with a digest.
 */
public abstract class DigestSigner {

    /**
     * Returns the lower-case digest of the value built by {@link #hashRaw}.
     *
     * @param message The message to sign.
     * @return The signature.
     */
    public String sign(String message) {
        // Lower-cased so the signature is lower case whatever case Md5Util returns.
        return Md5Util.stringMd5(hashRaw(message)).toLowerCase();
    }

    /**
     * Builds the value that {@link #sign} digests.
     *
     * @param message The message to sign.
     * @return The value to digest.
     */
    protected abstract String hashRaw(String message);

    public abstract String getSecret();

    public abstract JSONObject buildParams();
}
