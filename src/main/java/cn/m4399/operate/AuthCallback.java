package cn.m4399.operate;

/**
 * Result of a one-key login step (init, pre-login, environment check).
 */
public interface AuthCallback {
    void onResult(long code, String message);
}
