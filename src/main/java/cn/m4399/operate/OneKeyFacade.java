package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.account.onekey.main.OneKeyLoginManager;

/**
 * Facade of the one-key login.
 */
public class OneKeyFacade {

    /**
     * Returns the manager's SDK flavor string under the operator name.
     */
    public static String getOperator() {
        return OneKeyLoginManager.getSdkFlavor();
    }

    /**
     * Reports only whether the one-key manager has been initialized.
     */
    public static boolean isPrivacyAccepted() {
        return OneKeyLoginManager.getInstance().isInitialized();
    }

    /**
     * Initialize the one-key login.
     *
     * @param options LaunchOptions
     */
    public static void init(LaunchOptions options, SdkAppInfo environment, AuthCallback callback) {
        OneKeyLoginManager.getInstance().init(options, environment, callback);
    }

    public static void fetchClientConfig(AuthCallback callback) {
        OneKeyLoginManager.getInstance()
                .fetchClientConfig(callback);
    }

    /**
     * @return The login result.
     * @see LoginStatus
     */
    public static LoginStatus getAuthResult() {
        return OneKeyLoginManager.getInstance().getLoginStatus();
    }

    /**
     * Start login with one-key, using the default page config.
     *
     * @param activity The context of current page.
     * @param receiver The auth listener.
     * @param callback The login callback.
     */
    public static void login(Activity activity, AuthListener receiver, AccountActionCallback callback) {
        // Uses a fresh default AuthPageConfig2 on every call.
        OneKeyLoginManager.getInstance().doLogin(activity, receiver, callback, new AuthPageConfig2());
    }

    public static void login(Activity activity, AuthListener receiver, AccountActionCallback callback,
                             AuthPageConfig2 config) {
        OneKeyLoginManager.getInstance().doLogin(activity, receiver, callback, config);
    }

    public static void login(Activity activity, AuthListener receiver, AuthPageConfig2 config) {
        // This overload goes through login rather than doLogin and takes no AccountActionCallback.
        OneKeyLoginManager.getInstance().login(activity, receiver, config);
    }

    /**
     * Clears the login listener.
     */
    public static void release() {
        // Only the login listener is cleared.
        OneKeyLoginManager.getInstance().clearLoginListener();
    }
}
