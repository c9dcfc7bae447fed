/*
 * Implements the Operator contract for a one-key carrier login built on the UiConfigManager auth
 * client. preLogin checks the config and starts the credential helper. fetchToken and authorize
 * both wait on loader.ensurePreLogin, and authorize then opens the auth page through authClient,
 * which only preLogin assigns, so preLogin must run first. A successful page result stores its
 * token in authResult, and buildRequestParams signs that token for LoginExchanger, both for the
 * first login and for later sendMessage calls. A lifecycle callback registered for each attempt
 * injects the custom view into the auth activity and removes itself when that activity is
 * destroyed.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import cn.m4399.operate.account.onekey.main.ClientConfig;
import cn.m4399.operate.account.onekey.main.LoginExchanger;
import cn.m4399.operate.account.onekey.main.MNC;
import cn.m4399.operate.account.onekey.main.OneKeyLoginManager;
import cn.m4399.operate.account.onekey.main.SignHelper;
import cn.m4399.operate.support.AlResult;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CmccLogin implements Operator {
    /**
     * Request code handed to authClient.login with every auth attempt.
     */
    private static final int LOGIN_REQUEST_CODE = 110;
    /**
     * The activity start callback compares its code string against this value, and any other code
     * is reported to the listener as a login failure.
     */
    public static final String APP_ID = "200087";
    private final String vendorName;
    private final String serviceId;
    private final CmccAuthHelper loader;
    private final LoginExchanger requester;
    /**
     * Set only in preLogin; startCmAuth and the lifecycle callback dereference it.
     */
    private UiConfigManager authClient;
    /**
     * Holds the last successful auth result, whose token buildRequestParams reads for both the
     * first exchange and sendMessage.
     */
    private CmccAuthResult authResult;
    /**
     * Copied from the config in authorize once pre-login succeeds, then reused by sendMessage.
     */
    private String apiUrl;

    public CmccLogin(String provider, String sid) {
        vendorName = provider;
        serviceId = sid;
        loader = new CmccAuthHelper();
        requester = new LoginExchanger("cmcc", "5.9.6", sid);
    }

    public static UiConfigManager createAuthClient() {
        return UiConfigManager.getInstance(AppContext.getContext());
    }

    @Override
    public String getOperatorName() {
        return vendorName;
    }

    @Override
    public boolean isSupported() {
        // Always true, so support does not depend on whether preLogin has run.
        return true;
    }

    @Override
    public void preLogin(ClientConfig config, AuthCallback cb) {
        // The id, key and api url must all be non-empty; if any one is missing, preLogin ends with
        // code 180 and a localized config-missing message, and authClient stays unset.
        if (TextUtils.isEmpty(config.cmId())
                || TextUtils.isEmpty(config.cmKey())
                || TextUtils.isEmpty(config.cmApi())) {
            cb.onResult(180,
                    ResHelper.getString(ResHelper.getStringId("m4399_login_error_config_miss")));
            return;
        }
        Logger2.debugFormat("****** 0 CmUnion version: %s",
                "quick_login_android_5.9.6");
        authClient = createAuthClient();

        // Init the credentials.
        loader.init(this.serviceId, config, cb);
        // The exchanger's token is the config id; the access token is added per request by
        // buildRequestParams.
        requester.setToken(config.cmId());
    }

    @Override
    public void fetchToken(final AuthCallback cb) {
        // Only relays the pre-login outcome's code and message; no auth page is opened.
        loader.ensurePreLogin(result -> cb.onResult(result.code(), result.message()));
    }

    @Override
    public LoginStatus getLoginResult() {
        return loader.buildLoginResult();
    }

    @Override
    public void authorize(final Activity activity, final ClientConfig config,
                          final AuthPageConfig2 pageConfig, final AuthListener listener,
                          final AccountActionCallback cb) {

        // The auth page opens only after pre-login succeeds; on failure the listener gets the
        // helper's code and message, and apiUrl is left unchanged.
        loader.ensurePreLogin(result -> {
            if (result.success()) {
                // Assigned before startCmAuth because the success callback reads apiUrl when it
                // exchanges the token.
                apiUrl = config.cmApi();
                startCmAuth(activity, config.cmId(), config.cmKey(),
                        pageConfig, cb);
            } else {
                OneKeyLoginManager.notifyLoginFailed(listener, result.code(), result.message());
            }
        });
    }

    @Override
    public void sendMessage(String username) {
        // Reuses the last authResult token and apiUrl, adds the username so the sign covers it,
        // and passes no AccountActionCallback.
        requester.exchangeTokenForMultiLogin(apiUrl, buildRequestParams(username, new HashMap<>()),
                OneKeyLoginManager.getInstance().getLoginListener());
    }

    /**
     * Steps in order: install the start callback, show the third-party notice, register the
     * lifecycle hook, then call login; its callback either exchanges the token or reports the
     * failure.
     */
    private void startCmAuth(final Activity activity, final String appId, final String appKey,
                             final AuthPageConfig2 pageConfig, final AccountActionCallback cb) {
        final AuthListener listener = OneKeyLoginManager.getInstance().getLoginListener();

        // Only aim to activity start.
        authClient.setStartCallback(new ActivityStartCallback() {
            @Override
            public void onStart(String code, JSONObject jsonObject) {
                Logger2.infoFormat("====== 3.3 CmUnion activity start result: %s(%s)",
                        code, APP_ID);
                if (!code.equals(APP_ID)) {
                    OneKeyLoginManager.notifyLoginFailed(listener, Integer.parseInt(code), String.valueOf(jsonObject));
                }
            }
        });
        Logger2.printChunked("====== 3.2 CmUnion use 3rd service...");
        MNC.showP3rdAndMNC(ResHelper.getStringId("m4399_login_3rd_cm"));
        // Registered before login so the hook is in place when the auth activity is created.
        registerLoginActivityCallback(activity, pageConfig);
        authClient.login(appId, appKey, new ResponseCallback() {
            @Override
            public void onResult(int code, JSONObject resp) {
                CmccAuthResult res = CmccAuthResult.parse(resp);
                Logger2.infoFormat("====== 3.3 CmUnion callback: %s", res.isSuccess());
                Logger2.debugFormat("****** 3.3 CmUnion callback: %s, %s", code, res.message);

                if (res.isSuccess()) {
                    // Must be stored before buildRequestParams below, which reads
                    // authResult.token.
                    authResult = res;

                    authClient.dismiss();
                    // The page config's extra params are copied into a new map, so the puts in
                    // buildRequestParams leave pageConfig's own map untouched.
                    requester.exchangeTokenForLogin(apiUrl,
                            buildRequestParams("", new HashMap<>(pageConfig.getExtraParams())),
                            listener, cb);
                } else {
                    // Codes 80200 and 80201 count as a user cancel. For example, 80200 with
                    // shouldFinish false keeps the page open and sends no failure report, while
                    // any other failing code dismisses the page and is reported.
                    boolean isUserCancel = res.code == 80200 || res.code == 80201;
                    // Close the auth page unless the user cancelled and the result asks to keep it.
                    if (!isUserCancel || res.shouldFinish()) {
                        authClient.dismiss();
                    }

                    // Report failure.
                    if (!isUserCancel) {
                        reportLoginFailure(res.code, res, appId);
                    }

                    // Every failure reaches the listener, cancels included.
                    OneKeyLoginManager.notifyLoginFailed(listener, res.code, res.message);
                }

                // Clears the helper's token after every result, whether it succeeded or failed.
                loader.resetToken();
            }
        }, LOGIN_REQUEST_CODE);
    }

    /**
     * Registered on the Application, because the auth activity is started by the auth library
     * rather than by this activity.
     */
    private void registerLoginActivityCallback(final Activity activity,
                                               final AuthPageConfig2 pageConfig) {
        activity.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleAdapter() {
            // Builds a fresh custom page from pageConfig and hands its view to authClient; this
            // can run on pre-create, create and resume of the same auth activity.
            private void handleActivity(Activity activity) {
                if (isAuthActivity(activity)) {
                    AuthPageBuilder builder = new AuthPageBuilder();
                    builder.configure(pageConfig);
                    UiStyle.Builder authView = builder.setupNavigation(activity, pageConfig);
                    authClient.setView(authView.getView());
                }
            }

            private boolean isAuthActivity(Activity activity) {
                return activity.getClass().getName()
                        .equals("com.cmic.gen.sdk.view.GenLoginAuthActivity");
            }

            public void onActivityPreCreated(@NonNull Activity activity, @Nullable Bundle bundle) {
                Logger2.debugValue("---- onActivityPreCreated  ----");
                handleActivity(activity);
            }

            @Override
            public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
                Logger2.debugValue("++++ onActivityCreated  ++++");
                handleActivity(activity);
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                if (isAuthActivity(activity)) {
                    handleActivity(activity);
                    // Each time the auth page resumes, the view is applied again and labels are
                    // refreshed from the manager's cache.
                    OneKeyLoginManager.getInstance().getCache().updateLabels(activity);
                }
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                // The callbacks are unregistered when the auth page is destroyed.
                if (isAuthActivity(activity)) {
                    activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                }
            }
        });
    }

    /**
     * Only failures that are not cancels reach this method; the event carries the action, vendor
     * tag, version string, current MNC value and the config id used as appId.
     */
    private void reportLoginFailure(int code, CmccAuthResult result, String appId) {
        JSONObject log = new ErrorEventBuilder().setAction("3rd_login")
                .setResult(new AlResult<>(code, false,
                        "cm union login failure", result))
                .operator("cmcc", "4.5.9", MNC.value(), appId)
                .build();
        EventReporter.report(log);
    }

    /**
     * Fills params in place and returns the same map, and authResult must already be set. The sign
     * covers token, client id, device id, service id and username, so those must equal the values
     * sent; the first login passes "" as the username.
     */
    private Map<String, String> buildRequestParams(String username, Map<String, String> params) {
        // Sign
        params.put("accessToken", authResult.token);

        // Global params
        String cid = OneKeyLoginManager.getInstance().getAppId();
        params.put("clientId", cid);
        String did = AppUtils.getDeviceId();
        params.put("packageName", did);
        params.put("service", serviceId);
        params.put("username", username);  // For multi login.
        params.put("sign", SignHelper.sign(authResult.token, cid, did, serviceId, username));
        return params;
    }
}
