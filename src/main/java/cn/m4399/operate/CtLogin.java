/*
 * Implements the Operator contract on top of the CtAuth SDK. preLogin checks key, secret and api
 * url, initializes CtAuth and starts a pre-login through CtPreLoginHelper; authorize can also
 * initialize the SDK itself when preLogin never ran. fetchToken and authorize both go through
 * loader.loginWithPreLogin, and on success startCtAuth opens the SDK auth activity with views from
 * CtAuthUiBuilder. The result listener stores the access and auth codes in authResult, which
 * buildRequestParams signs for the token exchange and later for sendMessage. A lifecycle callback
 * bound to the auth activity rebinds custom clicks, refreshes labels and keeps the privacy
 * checkbox state across pauses.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.CheckBox;

import cn.com.chinatelecom.account.sdk.AuthViewConfig;
import cn.com.chinatelecom.account.sdk.CtAuth;
import cn.com.chinatelecom.account.sdk.ResultListener;
import cn.m4399.operate.account.onekey.main.ClientConfig;
import cn.m4399.operate.account.onekey.main.LoginExchanger;
import cn.m4399.operate.account.onekey.main.MNC;
import cn.m4399.operate.account.onekey.main.OneKeyLoginManager;
import cn.m4399.operate.account.onekey.main.SignHelper;
import cn.m4399.operate.support.AlResult;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CtLogin implements Operator {
    private final String vendorName;
    private final String serviceId;
    private final CtPreLoginHelper loader;
    private final LoginExchanger requester;
    /**
     * Set true only by initSdk and never cleared; isSupported and fetchToken depend on it.
     */
    private boolean initialized;
    /**
     * The config key, used as the SDK app key, as the exchanger token and as the id in failure
     * reports.
     */
    private String appKey;
    /**
     * Last successful result; buildRequestParams reads accessCode and authCode from it.
     */
    private CtAuthResult authResult;
    private String apiUrl;

    public CtLogin(String provider, String sid) {
        vendorName = provider;
        serviceId = sid;
        loader = new CtPreLoginHelper();
        requester = new LoginExchanger("tianyi", "4.5.9", sid);
    }

    @Override
    public String getOperatorName() {
        return vendorName;
    }

    @Override
    public boolean isSupported() {
        return initialized;
    }

    @Override
    public void preLogin(ClientConfig config, AuthCallback callback) {
        // If any of the three values is empty, preLogin returns code 180 before appKey is set or
        // the SDK is initialized, so initialized keeps its previous value.
        if (TextUtils.isEmpty(config.ctKey())
                || TextUtils.isEmpty(config.ctSecret())
                || TextUtils.isEmpty(config.ctApi())) {
            callback.onResult(180,
                    ResHelper.getString(ResHelper.getStringId("m4399_login_error_config_miss")));
            return;
        }
        // Set before initSdk, which reads this field rather than the config.
        appKey = config.ctKey();

        // Init sdk as the earliest time:
        initSdk(config);

        // Perform preLogin.
        loader.preLogin(appKey, serviceId, callback);
        // The exchanger's token is the app key; the per-login codes are added by
        // buildRequestParams.
        requester.setToken(appKey);
    }

    @Override
    public LoginStatus getLoginResult() {
        return loader.getPreLoginStatus();
    }

    @Override
    public void fetchToken(final AuthCallback cb) {
        // If no initSdk call has happened yet, returns 80103 with a not-initialized message
        // instead of running pre-login.
        if (!isSupported()) {
            cb.onResult(80103,
                    ResHelper.getString(ResHelper.getStringId("m4399_login_error_not_init")));
            return;
        }

        loader.loginWithPreLogin(result -> cb.onResult(result.code(), result.message()));
    }

    @Override
    public void authorize(Activity activity, ClientConfig config, AuthPageConfig2 pageConfig,
                          AuthListener listener, AccountActionCallback cb) {
        // authorize can start the SDK itself when preLogin never ran; initSdk reads the
        // appKey field, so it is set here first.
        if (!initialized) {
            appKey = config.ctKey();
            initSdk(config);
            Logger2.infoFormat("====== 3.1 CtUnion: 3rd service OK: %s", initialized);
        }

        // The auth page opens only after pre-login succeeds; otherwise the listener gets the
        // helper's code and message.
        loader.loginWithPreLogin(result -> {
            if (result.success()) {
                // Assigned before startCtAuth because the result listener reads apiUrl when it
                // exchanges the token.
                apiUrl = config.ctApi();
                startCtAuth(activity, pageConfig, cb);
            } else {
                OneKeyLoginManager.notifyLoginFailed(listener, result.code(), result.message());
            }
        });
    }

    /**
     * Passes the app key field, the config secret and the debug flag from settings to CtAuth.
     * preLogin calls this on every valid config, even when the SDK is already initialized.
     */
    private void initSdk(ClientConfig config) {
        // SDK init
        CtAuth.getInstance().init(AppContext.getContext(),
                appKey,
                config.ctSecret(),
                AppContext.getSettings().debug);
        // Set only after the init call returns, so if init throws, the flag stays false.
        initialized = true;
        Logger2.infoFormat("====== 1.2 Init 3rd service: %s ======",
                getOperatorName() + ", " + isSupported());
    }

    private void startCtAuth(final Activity activity, final AuthPageConfig2 pageConfig,
                             final AccountActionCallback cb) {
        final AuthListener listener = OneKeyLoginManager.getInstance().getLoginListener();
        // One builder serves both view configs and the result listener, which later reads its
        // mHasOtherLoginWay field.
        final CtAuthUiBuilder uiBuilder = new CtAuthUiBuilder(activity.getLayoutInflater());
        Logger2.printChunked("====== 3.2 CtUnion use 3rd service...");
        MNC.showP3rdAndMNC(ResHelper.getStringId("m4399_login_3rd_ct"));
        // Registered before openAuthActivity so the callback sees the auth activity's first
        // resume.
        registerAuthActivityCallback(activity, pageConfig);
        AuthViewConfig authPageConfig = uiBuilder.buildViewConfig(pageConfig);
        CtAuth.getInstance().openAuthActivity(activity,
                uiBuilder.buildPageConfig(pageConfig),
                authPageConfig,
                new ResultListener() {
                    @Override
                    public void onResult(String jsonString) {
                        CtAuthResult res = CtAuthResult.parse(jsonString);
                        Logger2.infoFormat("====== 3.3 CtUnion callback: %s", res.isSuccess());
                        Logger2.debugFormat("****** 3.3 CtUnion callback: %s", res.getMessage());

                        if (res.isSuccess()) {
                            // The auth activity is finished before the exchange starts; the
                            // exchange outcome reaches both the listener and cb.
                            CtAuth.getInstance().finishAuthActivity();

                            // Must be stored before buildRequestParams below, which reads both
                            // codes from it.
                            authResult = res;
                            // The extra params are copied into a new map, so the puts in
                            // buildRequestParams leave pageConfig's map unchanged.
                            requester.exchangeTokenForLogin(apiUrl,
                                    buildRequestParams("", new HashMap<>(pageConfig.getExtraParams())),
                                    listener, cb);
                        } else {
                            int requestCode = res.getCode();
                            // For example, code 80200 on a page with no custom views and no other
                            // login way finishes the activity without a report, while 80200 on a
                            // page with custom views keeps it open; any other failing code
                            // finishes and is reported.
                            boolean isUserCancel = requestCode == 80200 || requestCode == 80201;

                            // finish activity conditions:
                            // 1. not cancel
                            // 2. cancel, but block dialog and no extra login ways in page.
                            if (!isUserCancel || (pageConfig.hasNoCustomViews() && !uiBuilder.mHasOtherLoginWay)) {
                                CtAuth.getInstance().finishAuthActivity();
                            }

                            // Report failure.
                            if (!isUserCancel) {
                                reportLoginFailure(requestCode, res);
                            }

                            // Every failure reaches the listener, cancels included.
                            OneKeyLoginManager.notifyLoginFailed(listener, requestCode, res.getMessage());
                        }

                        // Clears the pre-login state after every result, whether it succeeded or
                        // failed.
                        loader.resetPreLogin();
                    }
                });
    }

    private void registerAuthActivityCallback(final Activity activity,
                                              final AuthPageConfig2 pageConfig) {
        activity.getApplication()
                .registerActivityLifecycleCallbacks(new ActivityLifecycleAdapter() {
                    // Only the -1 case is tested on resume, so the full-screen default is applied
                    // just once; later resumes keep whatever state the user left.
                    private int pausedState = -1;  // -1: no set, 0: checked, 1: unchecked

                    private boolean isAuthActivity(Activity activity) {
                        return activity.getClass().getName()
                                .equals("cn.com.chinatelecom.account.sdk.ui.AuthActivity");
                    }

                    @Override
                    public void onActivityResumed(@NonNull Activity activity) {
                        if (isAuthActivity(activity)) {
                            // Each resume rebinds the custom view clicks and refreshes labels from
                            // the manager's cache.
                            ClickBinder.bindClicks(activity, pageConfig.getCustomViews());
                            OneKeyLoginManager.getInstance().getCache().updateLabels(activity);

                            CheckBox checkBox = (CheckBox) activity
                                    .findViewById(ResHelper.getViewId("ct_auth_privacy_checkbox"));
                            // For example, the first resume of a full-screen page checks the box;
                            // after a pause with it unchecked, pausedState is 1 and the next
                            // resume leaves it unchecked.
                            if (checkBox != null && pausedState == -1) {
                                checkBox.setChecked(pageConfig.isFullScreen());
                            }
                        }
                    }

                    @Override
                    public void onActivityPaused(@NonNull Activity activity) {
                        if (!isAuthActivity(activity)) {
                            return;
                        }
                        CheckBox checkBox = (CheckBox) activity
                                .findViewById(ResHelper.getViewId("ct_auth_privacy_checkbox"));
                        if (checkBox != null) {
                            // Recorded on every pause of the auth activity in which the checkbox
                            // is found.
                            pausedState = !checkBox.isChecked() ? 1 : 0;
                        }
                    }

                    @Override
                    public void onActivityDestroyed(@NonNull Activity activity) {
                        if (isAuthActivity(activity)) {
                            // Each startCtAuth call registers a new callback, and each one lives
                            // only as long as one auth activity.
                            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                        }
                    }
                });
    }

    /**
     * The event carries the action, vendor tag, version string, current MNC value and appKey; only
     * failures that are not cancels reach this method.
     */
    private void reportLoginFailure(int code, CtAuthResult result) {
        JSONObject log = new ErrorEventBuilder().setAction("3rd_login")
                .setResult(new AlResult<>(code, false, "3rd login failure", result))
                .operator("tianyi", "4.5.9", MNC.value(), appKey)
                .build();
        EventReporter.report(log);
    }

    /**
     * Fills params in place and returns the same map, and authResult must already be set. The sign
     * covers accessCode, authCode, client id, device id, service id and account; the first login
     * passes "" as the account.
     */
    private Map<String, String> buildRequestParams(String account, Map<String, String> params) {
        // Sign components
        params.put("accessCode", authResult.accessCode);
        params.put("authCode", authResult.authCode);

        // Globally params
        String cid = OneKeyLoginManager.getInstance().getAppId();
        params.put("clientId", cid);
        String did = AppUtils.getDeviceId();
        params.put("packageName", did);
        params.put("service", serviceId);
        params.put("username", account); // "username" for supporting multi login.
        params.put("sign", SignHelper.sign(authResult.accessCode, authResult.authCode,
                cid, did, serviceId, account));
        return params;
    }

    @Override
    public void sendMessage(String username) {
        // Reuses the last authResult and apiUrl with the given username, and passes no
        // AccountActionCallback.
        requester.exchangeTokenForMultiLogin(apiUrl, buildRequestParams(username, new HashMap<>()),
                OneKeyLoginManager.getInstance().getLoginListener());
    }
}
