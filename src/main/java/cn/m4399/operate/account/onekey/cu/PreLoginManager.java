/*
 * Runs and caches the Unicom SDK pre-login that yields a masked phone number and an access code.
 * requestPreLogin clears the SDK cache, asks cuGetToken for a token and parses the JSON into
 * preLoginState. If the state is valid and newerCheck is on, it first posts a check request to
 * learn whether the number is new, then calls back. startPreLogin records the appKey, service and
 * newerCheck that later requests use, and ensurePreLogin skips the request while the cached state
 * is still valid. resetState swaps in an empty, never-valid state after each login.
 */
package cn.m4399.operate.account.onekey.cu;

import cn.m4399.operate.AppUtils;
import cn.m4399.operate.AuthCallback;
import cn.m4399.operate.ErrorEventBuilder;
import cn.m4399.operate.EventReporter;
import cn.m4399.operate.LoginStatus;
import cn.m4399.operate.Logger2;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.StatEvent;
import cn.m4399.operate.account.onekey.main.ClientConfig;
import cn.m4399.operate.account.onekey.main.MNC;
import cn.m4399.operate.account.onekey.main.OneKeyLoginManager;
import cn.m4399.operate.account.onekey.main.SignHelper;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.HttpRequestBuilder;

import com.unicom.online.account.shield.ResultListener;
import com.unicom.online.account.shield.UniAccountHelper;

import java.util.HashMap;

class PreLoginManager {

    /**
     * These three are set only by startPreLogin. If ensurePreLogin runs first, requests use null
     * appKey and service with newerCheck false.
     */
    private String appKey;
    private String service;
    private boolean newerCheck;
    /**
     * Null until the first SDK answer. Each answer replaces it, and checkPhone either updates it
     * or replaces it with an error state.
     */
    private PreLoginStatus preLoginState;

    private void requestPreLogin(final ResultListener listener) {
        // The timer starts before the SDK call. reportTimed is reached only for a valid result, so
        // failures are sent as error events instead.
        final StatEvent preLoginEvent = new StatEvent().setFilter("unicom", service,
                appKey).setAction("pre_login").startTimer();
        final String mnc = MNC.value();
        final UniAccountHelper ins = UniAccountHelper.getInstance();
        ins.clearCache();
        ins.cuGetToken(CuLogin.TIMEOUT, new ResultListener() {
            @Override
            public void onResult(String json) {
                preLoginState = PreLoginStatus.parse(json);
                // Invalid means a non-zero code or an elapsed expiry. The error is reported, and
                // the listener gets the state without a phone check.
                if (!preLoginState.isValid()) {
                    EventReporter.report((new ErrorEventBuilder()).setAction("pre_login")
                            .put("p3rdErr", (Object) preLoginState.toJson())
                            .operator("unicom", "6.1.1", mnc, appKey)
                            .build());
                    listener.onResult(preLoginState.toString());
                    return;
                }
                preLoginEvent.reportTimed();
                // If new phone number users are disabled, check the phone number.
                if (newerCheck) {
                    // checkPhone calls the listener itself once the POST answers. Each path
                    // through requestPreLogin therefore reaches the listener once.
                    checkPhone(mnc, listener);
                } else {
                    listener.onResult(preLoginState.toString());
                }
            }
        });
    }

    private void checkPhone(final String mnc, final ResultListener listener) {
        HashMap<String, String> params = new HashMap<>();
        params.put("action", "check");
        // The pre-login access code is sent as accessToken. The username is empty both in the body
        // and in the signature.
        String accessToken = preLoginState.accessCode;
        params.put("accessToken", accessToken);
        String clientId = OneKeyLoginManager.getInstance().getAppId();
        params.put("clientId", clientId);
        String deviceId = AppUtils.getDeviceId();
        params.put("packageName", deviceId);
        params.put("service", service);
        params.put("username", "");
        params.put("sign", SignHelper.sign(accessToken, clientId, deviceId, service, ""));

        final StatEvent checkEvent = new StatEvent().setFilter("unicom", service,
                appKey).setAction("check_phone").startTimer();

        HttpRequestBuilder.post()
                .setUrl(ClientConfig.cuApi())
                .addBodyParams(params)
                .executeAsync(CheckPhoneParser.class,
                        new ResultCallback4<CheckPhoneParser>() {
                            @Override
                            public void onResult(AlResult<CheckPhoneParser> result) {
                                if (!result.success()) {
                                    EventReporter.report((new ErrorEventBuilder())
                                            .setAction("check_phone")
                                            .setResult(result)
                                            .operator("unicom", "6.1.1", mnc, appKey)
                                            .build());
                                    // A failed check replaces the whole state with one that
                                    // carries only the error code and message. Its expireAt is 0,
                                    // so it is invalid and the next ensurePreLogin requests again.
                                    preLoginState = new PreLoginStatus(result);
                                    listener.onResult(preLoginState.toString());
                                    return;
                                }
                                checkEvent.reportTimed();
                                CheckPhoneParser parser = result.data();
                                // On success the token state is kept, and only the new-number flag
                                // is added.
                                preLoginState.newPhoneNo = parser.newerUser;
                                listener.onResult(preLoginState.toString());
                            }
                        }
                );
    }

    private boolean hasValidPreLogin() {
        return preLoginState != null && preLoginState.isValid();
    }

    void startPreLogin(String appKey, String service, boolean newerCheck, final AuthCallback callback) {
        this.appKey = appKey;
        this.service = service;
        this.newerCheck = newerCheck;
        requestPreLogin(new ResultListener() {
            @Override
            public void onResult(String msg) {
                Logger2.infoFormat("====== 1.2 Pre-Login CU SDK: %s", hasValidPreLogin());
                Logger2.debugFormat("****** 1.2 Pre-Login CU SDK: %s", msg);
                // requestPreLogin sets preLoginState before calling the listener, so it is
                // non-null here. An SDK code of 100 arrives as 0.
                callback.onResult(preLoginState.resultCode, preLoginState.resultMsg);
            }
        });
    }

    // Make sure that the pre-login flow has done
    void ensurePreLogin(final ResultCallback4<PreLoginStatus> callback) {
        if (hasValidPreLogin()) {
            // If it was requested, return immediately.
            Logger2.printChunked("====== 2.1.0 CU SDK use current preLogin state");
            // This result carries no data. Callers read the details through getStatus,
            // getFakeMobile and getAccessCode.
            callback.onResult(new AlResult<>(AlResult.OK));
            return;
        }
        // Request pre-login, and login later...
        requestPreLogin(new ResultListener() {
            @Override
            public void onResult(String msg) {
                Logger2.infoFormat("====== 2.1.1 CU SDK preLogin: %s", hasValidPreLogin());
                Logger2.debugFormat("****** 2.1.1 CU SDK preLogin: %s", msg);
                // The success flag comes from isValid rather than the code alone, so a code 0 with
                // an elapsed expiry, or with no resultData, is reported as a failure.
                callback.onResult(new AlResult<>(preLoginState.resultCode, preLoginState.isValid(),
                        preLoginState.resultMsg));
            }
        });
    }

    void resetState() {
        // A fresh status has code 80104 and expireAt 0. hasValidPreLogin becomes false, and
        // getFakeMobile and getAccessCode now return null rather than "".
        preLoginState = new PreLoginStatus();
    }

    String getFakeMobile() {
        return preLoginState != null ? preLoginState.fakeMobile : "";
    }

    String getAccessCode() {
        return preLoginState != null ? preLoginState.accessCode : "";
    }

    LoginStatus getStatus() {
        if (preLoginState != null) {
            return preLoginState.toLoginStatus();
        }
        // With no state yet, the status reports code 80104 with 3 in both numeric fields and an
        // empty number.
        return new LoginStatus(80104L, 3, 3, "");
    }
}
