package cn.m4399.operate.provider;

import android.support.annotation.Keep;

/**
 * Callers compare against these values, so renumbering changes the public result contract. No
 * constant here takes 17, 19 or 43 to 48.
 */
@Keep
public interface OperateCode {
    /**
     * Common result codes.
     */
    // Success.
    int SUCCESS = 0;
    // User cancels the operation.
    int CANCELLED = 1;
    // The operation is processing.
    int PROCESSING = 2;
    // Failed to invoke operation.
    int FAILED = 3;
    // The operation is timeout.
    int TIMEOUT = 4;
    // The operation is aborted.
    int ABORTED = 5;

    /**
     * Results of login.
     */
    // Successfully logged in.
    int LOGIN_SUCCESS = 16;
    // Logged in cancelled by user.
    int LOGIN_USER_CANCELLED = 18;
    // Already logged in.
    int LOGIN_SUCCESS_ALREADY_LOGIN = 20;
    // SDK hasn't been initialized.
    int LOGIN_FAILED_SDK_NOT_INIT = 21;
    // One key login failed.
    int LOGIN_FAILED_ONE_KEY = 22;
    // Invalid url.
    int LOGIN_FAILED_INVALID_URL = 23;
    // User denied agreement.
    int LOGIN_FAILED_DENY_AGREEMENT = 24;
    // Unknown error.
    int LOGIN_FAILED_ERROR_UNKNOWN = 25;
    // Failed to request one key login parameters.
    int LOGIN_FAILED_ONE_KEY_REQUEST_ERROR = 26;

    /**
     * Results of bind phone.
     */
    // Unknown error.
    int BIND_PHONE_FAILED_UNKNOWN = -1;
    // User needs logged in firstly.
    int BIND_PHONE_NOT_LOGIN = 6;

    /**
     * Actions.
     */
    int ACTION_USE_APP = 31;
    /**
     * Actions run from 31 to 37 without gaps.
     */
    int ACTION_USE_INNER_LINK = 32;
    int ACTION_USE_OUTER_LINK = 33;
    int ACTION_USE_DOWNLOAD = 34;
    int ACTION_USE_POPUP = 35;
    int ACTION_USE_TOAST = 36;
    int ACTION_NO_SUCH_PROTOCOL = 37;

    /**
     * Results of pay.
     */
    int PAY_BZ_SUCCESS = 41;
    /**
     * Pay results are 41, 42 and 49 only.
     */
    int PAY_ON_CLOUD = 42;
    int PAY_FAILED_SDK_NOT_INIT = 49;

    /**
     * Results of authentication.
     */
    int AUTH_PASSED = 50;
    /**
     * Auth results run from 50 to 57 without gaps.
     */
    int AUTH_PENDING = 51;
    int AUTH_DENY = 52;
    int AUTH_SKIP = 53;
    int AUTH_AUDITING = 54;
    int AUTH_CANCEL = 55;
    int AUTH_ABORT = 56;
    int AUTH_ERROR = 57;
}
