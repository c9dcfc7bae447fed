/*
 * Process-wide singleton that drives one-key login. init stores the app info and starts loading a
 * ClientConfig through a TaskRunner. Each login or token fetch then waits for that config, asks
 * LoginImplSelector for a carrier Operator and hands control to it. doLogin and fetchClientConfig
 * check isInitialized, so init must come first. The listener of the running login is kept in
 * loginListener so later steps such as loginWithAccount can reach it. Token fetches move through
 * the config's list of third-party providers until one succeeds or none is left.
 */
package cn.m4399.operate.account.onekey.main;

import android.annotation.SuppressLint;
import android.app.Activity;

import cn.m4399.operate.AccountActionCallback;
import cn.m4399.operate.AppContext;
import cn.m4399.operate.AuthCallback;
import cn.m4399.operate.AuthListener;
import cn.m4399.operate.AuthPageConfig2;
import cn.m4399.operate.CopiedAuthInfo;
import cn.m4399.operate.DeviceInfo;
import cn.m4399.operate.LaunchOptions;
import cn.m4399.operate.Logger2;
import cn.m4399.operate.LoginStatus;
import cn.m4399.operate.Md5Util;
import cn.m4399.operate.OneKeyAuthInfo;
import cn.m4399.operate.Operator;
import cn.m4399.operate.PackageChecker;
import cn.m4399.operate.QuickLoginHelper;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.SdkAppInfo;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.NetworkAgent;

import java.util.Locale;

public class OneKeyLoginManager {
    private static final String unionLoginType = "login_union";
    /**
     * Upper-cased MD5 digest of the creation time in milliseconds, fixed for the singleton's
     * lifetime.
     */
    private final String sessionId;

    /**
     * Null until init runs; isInitialized, getAppId and getSdkChannel all depend on it.
     */
    private SdkAppInfo sdkInfo;

    /**
     * Runs init and the config callbacks submitted by the login and fetch paths; notifyLoginFailed
     * resets it for every error code except 80200 and 80201.
     */
    private final TaskRunner taskRunner = new TaskRunner();

    final LoginImplSelector loginImplSelector = new LoginImplSelector();

    private final QuickLoginHelper sdkCache;

    /**
     * Listener of the login in progress. It is set only once an operator is ready to authorize,
     * and notifyLoginFailed clears it.
     */
    AuthListener loginListener;

    private OneKeyLoginManager() {
        sessionId = Md5Util.stringMd5(String.valueOf(System.currentTimeMillis())).toUpperCase();
        sdkCache = new QuickLoginHelper();
    }

    public static String getSdkFlavor() {
        return "";
    }

    public static OneKeyLoginManager getInstance() {
        return OneKeyLoginManager.InstanceHolder.instance;
    }

    private NetworkAgent buildUserAgentRequest() {
        // Example: on a screen 1920 pixels high and 1080 wide the text ends "(<system
        // version>;1920x1080;100)". Height comes before width, and the replace leaves "2.9.0"
        // unchanged because it has no -SNAPSHOT suffix.
        String userAgentContent = String.format(Locale.getDefault(),
                "OneKeyLoginSDK/%s(%s;%dx%d;%d)",
                "2.9.0".replace("-SNAPSHOT", ""),
                DeviceInfo.systemVersion,
                ResHelper.getScreenHeight(), ResHelper.getScreenWidth(),
                100);
        return new NetworkAgent(0, userAgentContent);
    }

    /**
     * Each call runs a fresh selection; LoginImplCallback calls back into this method after it
     * advances the config to the next provider.
     */
    void tryLogin(ClientConfig clientConfig, AuthCallback callback) {
        loginImplSelector.selectLoginImpl(clientConfig, new OneKeyLoginManager.LoginImplCallback(this, callback, clientConfig));
    }

    /**
     * Checks run in a fixed order and stop at the first failure. Without a listener nothing can be
     * notified, so only a log line is written. The later checks report codes 4, 1, 80103 and 5 to
     * the listener. The activity check comes before any activity.getString call.
     */
    private boolean checkLoginArgs(Activity activity, AuthListener listener,
                                   AccountActionCallback actionCallback,
                                   AuthPageConfig2 authPageConfig) {
        if (listener == null) {
            Logger2.errorFormat("OnLoginFinishedListener invalid, error code: %s", 2);
            return false;
        } else if (actionCallback == null) {
            notifyLoginFailed(listener, 4, ResHelper.getString(ResHelper.getStringId("m4399_login_error_invalid_negotiation")));
            return false;
        } else if (!PackageChecker.isActivityAlive(activity)) {
            notifyLoginFailed(listener, 1, "'activity invalid: null or is finishing");
            return false;
        } else if (!this.isInitialized()) {
            notifyLoginFailed(listener, 80103, activity.getString(ResHelper.getStringId("m4399_login_error_not_init")));
            return false;
        }
        // validate returns a string resource id describing the problem, or 0 when the clause text
        // passes.
        int errorStrId = authPageConfig.getClauseText().validate();
        if (errorStrId != 0) {
            notifyLoginFailed(listener, 5, activity.getString(errorStrId));
            return false;
        }
        Logger2.debugValue("====== 2.0 Login-Check args: OK ======");
        return true;
    }

    /**
     * Delivers a failure with null auth info and then drops the stored login listener. Codes 80200
     * and 80201 leave the task runner as it is; every other code resets it. A null listener
     * produces only a log line.
     */
    public static void notifyLoginFailed(AuthListener listener, long errorCode, String message) {
        if (listener != null) {
            listener.onResult(errorCode, message, null);
            OneKeyLoginManager loginManager = OneKeyLoginManager.getInstance();
            loginManager.clearLoginListener();
            if (errorCode != 80200 && errorCode != 80201) {
                loginManager.taskRunner.reset();
            }
        } else {
            Logger2.debugFormat("OnLoginFinishedListener invalid, maybe disposed, error code: %s",
                    errorCode);
        }

    }

    public boolean isInitialized() {
        // True only when init has stored the app info and an application context is available.
        return this.sdkInfo != null && AppContext.getContext() != null;
    }

    public void init(LaunchOptions options, SdkAppInfo paramsWrapper, final AuthCallback callback) {
        this.sdkInfo = paramsWrapper;
        Logger2.errorMessage("====== 1.0 Init SDK: %s, %s, %s",
                OneKeyLoginManager.getSdkFlavor(), options.isEnabled(),
                paramsWrapper.getAppId());
        ResultCallback4<ClientConfig> cb = new OneKeyLoginManager.InitConfigCallback(this, callback);
        this.taskRunner.runInit(cb);
    }

    public NetworkAgent getUserAgentRequest() {
        return this.buildUserAgentRequest();
    }

    public synchronized void clearLoginListener() {
        this.loginListener = null;
    }

    /**
     * Requires init; a null callback only produces a log line. Otherwise, once the config is
     * ready, recycle is called on it and a token fetch starts. The callback gets that fetch's
     * result after any fallback providers have been tried.
     */
    public void fetchClientConfig(final AuthCallback callback) {
        if (!this.isInitialized()) {
            callback.onResult(80103,
                    ResHelper.getString(ResHelper.getStringId("m4399_login_error_not_init")));
        } else if (callback == null) {
            Logger2.errorFormat("OnResultListener invalid, error code: %s", 2);
        } else {
            this.taskRunner.submit(new ResultCallback4<ClientConfig>() {
                public void onResult(AlResult<ClientConfig> result) {
                    if (result.success()) {
                        ClientConfig config = result.data();
                        config.recycle();
                        OneKeyLoginManager.this.tryLogin(config, callback);
                    } else {
                        callback.onResult(result.code(), result.message());
                    }

                }
            });
        }
    }

    public LoginStatus getLoginStatus() {
        // Without a cached operator, a placeholder status with code 80103 is returned.
        return this.loginImplSelector.getCurrentLoginImpl() != null ?
                this.loginImplSelector.getCurrentLoginImpl().getLoginResult() :
                new LoginStatus(80103L, "", 3, "");
    }

    public void doLogin(Activity activity, AuthListener listener,
                        AccountActionCallback actionCallback, AuthPageConfig2 pageConfig) {
        if (this.checkLoginArgs(activity, listener, actionCallback, pageConfig)) {
            this.taskRunner.submit(new OneKeyLoginManager.ConfigLoginCallback(this, listener,
                    activity, pageConfig, actionCallback));
        }

    }

    /**
     * With DefaultActionCallback, LoginExchanger.exchangeTokenForLogin treats a multi-account
     * reply as a failure instead of calling showAccounts.
     */
    public void login(Activity activity, AuthListener listener, AuthPageConfig2 pageConfig) {
        this.doLogin(activity, listener, new DefaultActionCallback(), pageConfig);
    }

    /**
     * Continues a login after an account is picked; a failure goes to the listener stored by the
     * running login, which may already have been cleared.
     */
    public void loginWithAccount(OneKeyAuthInfo info) {
        Logger2.infoFormat("======= Account Negotiation: %s", info);
        if (this.loginImplSelector.getCurrentLoginImpl() == null) {
            notifyLoginFailed(this.loginListener, 100002L,
                    ResHelper.getString(ResHelper.getStringId("m4399_login_error_object_dead")));
        } else {
            this.loginImplSelector.getCurrentLoginImpl().sendMessage(info.getPhoneNumber());
        }

    }

    public String getAppId() {
        return this.sdkInfo.getAppId();
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public String getSdkChannel() {
        return this.sdkInfo.getChannel();
    }

    public Operator getCurrentLoginImpl() {
        return this.loginImplSelector.getCurrentLoginImpl();
    }

    /**
     * Never returns null: with no stored listener, a listener that only logs an error is returned.
     */
    public AuthListener getLoginListener() {
        return this.loginListener != null ? this.loginListener :
                new AuthListener() {
                    public void onResult(long code, String message, CopiedAuthInfo authInfo) {
                        Logger2.errorMessage("Why OnLoginFinishedListener is null?");
                    }
                };
    }

    public QuickLoginHelper getCache() {
        return this.sdkCache;
    }

    /**
     * The instance is created the first time getInstance runs, and class initialization guarantees
     * that happens only once.
     */
    private static final class InstanceHolder {
        @SuppressLint("StaticFieldLeak")
        private static final OneKeyLoginManager instance = new OneKeyLoginManager();

        private InstanceHolder() {
        }
    }

    private class InitConfigCallback implements ResultCallback4<ClientConfig> {
        final OneKeyLoginManager manager;
        final AuthCallback callback;

        InitConfigCallback(OneKeyLoginManager manager, AuthCallback callback) {
            this.manager = manager;
            this.callback = callback;
        }

        public void onResult(AlResult<ClientConfig> result) {
            Logger2.errorMessage("====== 1.1 Init SDK: %s", result);
            if (result.success()) {
                final ClientConfig clientConfig = result.data();
                this.manager.loginImplSelector.selectLoginImpl(clientConfig,
                        new InitConfigCallback.InitRetryCallback(clientConfig));
            } else {
                this.callback.onResult(result.code(), result.message());
            }

        }

        private class InitRetryCallback implements LoginImplSelector.ImplResultCallback {
            final ClientConfig config;

            InitRetryCallback(ClientConfig config) {
                this.config = config;
            }

            /**
             * When the config has no further provider, this selection's own code and message reach
             * the init callback unchanged, including code 0 on success. Otherwise "success" is
             * reported whatever this selection's outcome was, and the operator argument is not
             * used.
             */
            public void onResult(long errorCode, String message, Operator operator) {
                // Init still counts as successful while another third-party provider remains
                if (this.config.hasNextP3rd()) {
                    InitConfigCallback.this.callback.onResult(0L, "success");
                } else {
                    InitConfigCallback.this.callback.onResult(errorCode, message);
                }

            }
        }
    }

    private class ConfigLoginCallback implements ResultCallback4<ClientConfig> {
        final OneKeyLoginManager manager;
        final AuthListener listener;
        final Activity activity;
        final AuthPageConfig2 authConfig;
        final AccountActionCallback actionCallback;

        ConfigLoginCallback(OneKeyLoginManager manager, AuthListener listener, Activity activity,
                            AuthPageConfig2 authPageConfig, AccountActionCallback actionCallback) {
            this.manager = manager;
            this.listener = listener;
            this.activity = activity;
            this.authConfig = authPageConfig;
            this.actionCallback = actionCallback;
        }

        /**
         * Runs once the config is loaded; a config failure goes through notifyLoginFailed, which
         * also clears the stored listener.
         */
        public void onResult(AlResult<ClientConfig> result) {
            if (result.success()) {
                this.manager.loginImplSelector.selectLoginImpl(result.data(), new LoginStartCallback(
                        result));
            } else {
                OneKeyLoginManager.notifyLoginFailed(this.listener, result.code(),
                        result.message());
            }
        }

        private class LoginStartCallback implements LoginImplSelector.ImplResultCallback {

            /**
             * Kept so the loaded ClientConfig can be passed to authorize.
             */
            private final AlResult result;

            LoginStartCallback(AlResult result) {
                this.result = result;
            }

            /**
             * The listener is stored before authorize so loginWithAccount and getLoginListener can
             * reach it during the operator's flow. On failure the listener is called directly, so
             * unlike notifyLoginFailed this path neither clears loginListener nor resets the task
             * runner.
             */
            public void onResult(long errorCode, String message, Operator operator) {
                if (errorCode == 0L && operator != null) {
                    ConfigLoginCallback.this.manager.loginListener = ConfigLoginCallback.this.listener;
                    operator.authorize(ConfigLoginCallback.this.activity,
                            (ClientConfig) this.result.data(), authConfig, listener, actionCallback);
                } else {
                    ConfigLoginCallback.this.listener.onResult(errorCode, message, null);
                }

            }
        }
    }


    private class LoginImplCallback implements LoginImplSelector.ImplResultCallback {
        final OneKeyLoginManager manager;
        final AuthCallback callback;
        final ClientConfig config;

        LoginImplCallback(OneKeyLoginManager manager, AuthCallback callback, ClientConfig config) {
            this.manager = manager;
            this.callback = callback;
            this.config = config;
        }

        /**
         * Advances the config to the next provider and runs a new selection. Once the list is
         * exhausted, the callback sees only the last provider's error.
         */
        final void handleFailure(long errorCode, String message) {
            if (this.config.hasNextP3rd()) {
                Logger2.debugValue("/=/=/=/======== WARING: retry more p3rd....");
                this.config.nextP3rd();
                this.manager.tryLogin(this.config, this.callback);
            } else {
                this.callback.onResult(errorCode, message);
            }

        }

        public void onResult(long errorCode, String message, Operator operator) {
            Logger2.infoFormat("====== 2.0 Login-%s canSupport? %s, %s",
                    operator == null ? "None" : operator.getOperatorName(), errorCode, message);
            if (errorCode == 0L && operator != null) {
                Logger2.debugFormat("////// %s available", operator.getOperatorName());
                // Selection succeeded. A fetched token ends the chain with code 0, and a fetch
                // failure falls back the same way a selection failure does.
                operator.fetchToken(
                        new LoginImplCallback.LoginRetryCallback());
            } else {
                Logger2.debugFormat("////// cannot support service, has next p3rd? %s",
                        this.config.hasNextP3rd());
                this.handleFailure(errorCode, message);
            }
        }

        private class LoginRetryCallback implements AuthCallback {
            LoginRetryCallback() {
            }

            public void onResult(long errorCode, String message) {
                if (errorCode == 0L) {
                    LoginImplCallback.this.callback.onResult(errorCode, message);
                } else {
                    LoginImplCallback.this.handleFailure(errorCode, message);
                }

            }
        }
    }
}
