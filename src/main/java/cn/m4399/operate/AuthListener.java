package cn.m4399.operate;

/**
 * Result of the one-key auth page: code 0 with the account's tokens, else the failure.
 */
public interface AuthListener {
    void onResult(long code, String message, CopiedAuthInfo authInfo);
}
