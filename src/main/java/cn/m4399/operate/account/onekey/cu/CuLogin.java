/*
 * Drives one-key login through the Unicom account SDK as an Operator. preLogin validates the
 * config, initializes the SDK and starts a pre-login through PreLoginManager. fetchToken and
 * authorize both go through ensurePreLogin, which reuses a still-valid pre-login or requests a new
 * one. On success, authorize opens CuLoginActivity with the masked number and access code and
 * parks a LoginCallback in loginCallback. That callback's CallbackTask later reads accessToken,
 * apiUrl, loginParams and newerCheck from this object and calls buildParams.
 */
package cn.m4399.operate.account.onekey.cu;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import cn.m4399.operate.AccountActionCallback;
import cn.m4399.operate.AppContext;
import cn.m4399.operate.AppUtils;
import cn.m4399.operate.AuthCallback;
import cn.m4399.operate.AuthListener;
import cn.m4399.operate.AuthPageConfig2;
import cn.m4399.operate.LoginStatus;
import cn.m4399.operate.Logger2;
import cn.m4399.operate.Operator;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.account.onekey.main.ClientConfig;
import cn.m4399.operate.account.onekey.main.LoginExchanger;
import cn.m4399.operate.account.onekey.main.MNC;
import cn.m4399.operate.account.onekey.main.OneKeyLoginManager;
import cn.m4399.operate.account.onekey.main.SignHelper;
import cn.m4399.operate.support.AlResult;

import com.unicom.online.account.shield.UniAccountHelper;

import java.util.HashMap;
import java.util.Map;

public class CuLogin implements Operator {
    /**
     * Passed by PreLoginManager to the SDK's cuGetToken.
     */
    static final int TIMEOUT = 10000;

    final PreLoginManager preLogin;
    final LoginExchanger apiClient;
    private final String appKey;
    private final String service;

    /**
     * Set in preLogin from the config. When true, pre-login also checks whether the number is new,
     * fetchToken turns a new number into error 6, and CallbackTask sends action "confirm_login".
     */
    boolean newerCheck;
    AuthPageConfig2 loginParams;
    String apiUrl;
    String accessToken;
    /**
     * Set by startLoginActivity and reset to null by CallbackTask after each login result.
     */
    ResultCallback4<String> loginCallback;

    /**
     * Set only by initThirdSdk and returned by isSupported. fetchToken therefore fails with 80103
     * until preLogin or authorize has initialized the SDK.
     */
    private boolean initialized;

    public CuLogin(String appKey, String service) {
        this.appKey = appKey;
        this.service = service;
        this.preLogin = new PreLoginManager();
        this.apiClient = new LoginExchanger("unicom", "2.9.0", "unicom");
    }

    private void initThirdSdk(ClientConfig config) {
        UniAccountHelper ins = UniAccountHelper.getInstance();
        // Initialize third-part service SDK.
        ins.setUseCacheFlag(false);
        ins.init(AppContext.getContext(), config.cuKey(), false);

        initialized = true;
        Logger2.infoFormat("====== 1.2 Init 3rd service: %s, %s ", getOperatorName(), isSupported());
    }

    private void startLoginActivity(Activity from, AuthPageConfig2 loginWindowParams, AccountActionCallback callback) {
        // A null page config is replaced by a default, so getLoginParams and CallbackTask's
        // getExtraParams call never see null.
        loginParams = loginWindowParams == null ? new AuthPageConfig2() : loginWindowParams;
        AuthListener authListener = OneKeyLoginManager.getInstance().getLoginListener();
        // Wait for callback
        loginCallback = new LoginCallback(this, from, authListener, callback);

        Logger2.printChunked("====== 3.2 Login-Cu start activity...");

        MNC.showP3rdAndMNC(ResHelper.getStringId("m4399_login_3rd_uc"));

        // Start activity, then pass the desensitized phone and access code.
        Intent intent = new Intent(from, CuLoginActivity.class);
        // These getters return "" only when no pre-login state exists at all. After resetState
        // they return the fields' null.
        intent.putExtra("UcLoginActivity.KEY_DESENSITISED_PHONE_NO", preLogin.getFakeMobile());
        intent.putExtra("UcLoginActivity.KEY_DESENSITISED_ACCESS_CODE", preLogin.getAccessCode());
        from.startActivity(intent);

        // Must follow startActivity to apply to this transition.
        from.overridePendingTransition(0, 0);
    }

    /**
     * Fills the caller's map in place and returns it; "packageName" carries the device id. The
     * signature covers the token, client id, device id, service and phone number in that order.
     * For example, sendMessage passes the phone number as username while CallbackTask passes "",
     * and each signs the value it sends. Entries already in the map, such as "action", are sent
     * but not signed.
     */
    Map<String, String> buildParams(String phoneNo, Map<String, String> params) {
        params.put("accessToken", accessToken);
        String clientId = OneKeyLoginManager.getInstance().getAppId();
        params.put("clientId", clientId);
        String deviceId = AppUtils.getDeviceId();
        params.put("packageName", deviceId);
        params.put("service", service);
        params.put("username", phoneNo);
        params.put("sign", SignHelper.sign(accessToken, clientId, deviceId, service, phoneNo));
        return params;
    }

    @Override
    public String getOperatorName() {
        return appKey;
    }

    @Override
    public boolean isSupported() {
        return initialized;
    }

    @Override
    public void preLogin(ClientConfig config, final AuthCallback callback) {
        // This local shadows the field. The config's cu key goes to the SDK, the pre-login and the
        // api client token, while the field this.appKey (the operator name) is what
        // enableNewerCheck receives.
        final String appKey = config.cuKey();
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(config.cuPublicKey())) {
            // A missing key or public key stops here with code 180, before the SDK is initialized,
            // so initialized stays false.
            callback.onResult(180L, ResHelper.getString(
                    ResHelper.getStringId("m4399_login_error_config_miss")));
            return;
        }

        initThirdSdk(config);

        // Do pre-login to get fakeMobile and an access code for a later login.
        newerCheck = config.enableNewerCheck(this.appKey);
        preLogin.startPreLogin(appKey, service, newerCheck, callback);
        // Set token for api client
        apiClient.setToken(appKey);
    }

    @Override
    public void fetchToken(final AuthCallback callback) {
        if (!isSupported()) {
            callback.onResult(80103L, ResHelper.getString(
                    ResHelper.getStringId("m4399_login_error_not_init")));
            return;
        }

        preLogin.ensurePreLogin(new ResultCallback4<PreLoginStatus>() {
            @Override
            public void onResult(AlResult<PreLoginStatus> preLogin) {
                // Only a successful pre-login with new-number checking on and a new number becomes
                // error 6. Every other outcome passes pre-login's own code and message through.
                if (preLogin.success() && newerCheck && CuLogin.this.preLogin.getStatus().isNewPhoneNo()) {
                    callback.onResult(6L, ResHelper.getString(
                            ResHelper.getStringId("m4399_login_error_new_user_disabled")));
                } else {
                    callback.onResult(preLogin.code(), preLogin.message());
                }
            }
        });
    }

    @Override
    public LoginStatus getLoginResult() {
        return preLogin.getStatus();
    }

    @Override
    public void authorize(final Activity from, ClientConfig config, final AuthPageConfig2 loginWindowParams, final AuthListener authListener, final AccountActionCallback callback) {
        // If not pre-login and init manually, re-init for once here.
        if (!initialized) {
            initThirdSdk(config);
            Logger2.infoFormat("====== 3.1 Login-Cu: 3rd service OK: %s", initialized);
        }

        preLogin.ensurePreLogin(new ResultCallback4<PreLoginStatus>() {
            @Override
            public void onResult(AlResult<PreLoginStatus> preLogin) {
                if (preLogin.success()) {
                    // Set here before the activity starts. sendMessage and CallbackTask read
                    // apiUrl, so they rely on authorize having reached this point first.
                    apiUrl = ClientConfig.cuApi();
                    startLoginActivity(from, loginWindowParams, callback);
                } else {
                    OneKeyLoginManager.notifyLoginFailed(authListener, preLogin.code(),
                            preLogin.message());
                }
            }
        });
    }

    @Override
    public void sendMessage(String phone) {
        // Signs the phone number as username and sends the request through
        // exchangeTokenForMultiLogin to the manager's current login listener, reusing the token
        // and apiUrl from the last login.
        Map<String, String> params = new HashMap<>();
        apiClient.exchangeTokenForMultiLogin(apiUrl, buildParams(phone, params),
                OneKeyLoginManager.getInstance().getLoginListener());
    }

    ResultCallback4<String> getLoginCallback() {
        return loginCallback;
    }

    AuthPageConfig2 getLoginParams() {
        return loginParams;
    }
}
