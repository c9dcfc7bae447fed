/*
 * Wraps the China Telecom SDK's pre-login and keeps the latest parsed result in preLoginResult.
 * requestPreLogin overwrites that result on every SDK answer, before passing the raw JSON on.
 * preLogin records the app id and key, which requestPreLogin later uses in stats and error
 * reports, so it should run first. loginWithPreLogin reuses a still-valid result or requests a new
 * one. resetPreLogin drops the current result and fetches again without notifying anyone.
 */
package cn.m4399.operate;

import cn.com.chinatelecom.account.api.CtSetting;
import cn.com.chinatelecom.account.sdk.CtAuth;
import cn.com.chinatelecom.account.sdk.ResultListener;
import cn.m4399.operate.account.onekey.main.MNC;
import cn.m4399.operate.support.AlResult;

/**
 * 执行中国电信预取号的辅助类，方便重置预取号状态。
 */
class CtPreLoginHelper {
    // 中国电信预取号结果。
    private PreLoginStatus preLoginResult = new PreLoginStatus();
    // 中国电信预取号配置。
    private final CtSetting ctSetting = new CtSetting(5000, 5000, 10000);

    /**
     * Assigned only in preLogin; if another entry point runs first, the reports built in
     * requestPreLogin carry whatever these hold at that time.
     */
    private String appId;
    private String appKey;

    private boolean isPreLoginValid() {
        return preLoginResult.isValid();
    }

    /**
     * The callback receives the code and message of the result requestPreLogin has just parsed,
     * because the parse happens before this listener runs.
     */
    void preLogin(final String appId, String appKey, final AuthCallback callback) {
        this.appId = appId;
        this.appKey = appKey;

        requestPreLogin(new ResultListener() {
            @Override
            public void onResult(String ctJson) {
                Logger2.infoFormat("====== 1.2 Pre-Login Ct SDK: %s",
                        isPreLoginValid());

                Logger2.debugFormat("****** 1.2 Pre-Login Ct SDK: %s",
                        ctJson);

                // Callback the preLogin status.
                callback.onResult(preLoginResult.code, preLoginResult.getErrorMessage());
            }
        });
    }

    void loginWithPreLogin(final ResultCallback4<PreLoginStatus> listener) {
        // A cached valid result is reported as OK at once, with no SDK round trip.
        if (isPreLoginValid()) {
            Logger2.printChunked("====== 2.1.0 Ct SDK use current preLogin state");
            listener.onResult(new AlResult<PreLoginStatus>(AlResult.OK));
            return;
        }
        // Pre-login is not valid, so request it now.
        requestPreLogin(new ResultListener() {
            @Override
            public void onResult(String ctJson) {
                Logger2.infoFormat("====== 2.1.1 Ct SDK preLogin: %s",
                        isPreLoginValid());
                Logger2.debugFormat("****** 2.1.1 Ct SDK preLogin: %s",
                        ctJson);
                // Reports the freshly parsed code, whether it is valid, and its error message.
                listener.onResult(new AlResult<>(preLoginResult.code, isPreLoginValid(),
                        preLoginResult.getErrorMessage()));
            }
        });
    }

    // Reset the pre-login status and request it again.
    void resetPreLogin() {
        // The old result is replaced at once, so it stops counting while the new request is still
        // in flight.
        preLoginResult = new PreLoginStatus();

        requestPreLogin(new ResultListener() {
            @Override
            public void onResult(String ctJson) {
                Logger2.infoFormat("====== 3.4: reset Ct SDK pre-login status: %s",
                        preLoginResult.isValid());
                Logger2.debugFormat("====== 3.4: reset Ct SDK pre-login status: %s",
                        preLoginResult);
            }
        });
    }

    void requestPreLogin(final ResultListener listener) {
        // The timer starts before the request; on success its elapsed time is reported under the
        // "tianyi" filter with this key and id.
        final StatEvent timer = new StatEvent().setFilter("tianyi", appKey, appId)
                .setAction("pre_login").startTimer();
        // Captured before the asynchronous call, so the error report names the operator seen when
        // the request began.
        final String operator = MNC.value();
        CtAuth.getInstance().requestPreLogin(ctSetting, new ResultListener() {
            @Override
            public void onResult(String ctJson) {
                // Stored before the listener is invoked, so every listener reads the result of
                // this response.
                preLoginResult = PreLoginStatus.parse(ctJson);
                if (preLoginResult.isValid()) {
                    timer.reportTimed();
                } else {
                    // 预取号失败
                    EventReporter.report(new ErrorEventBuilder().setAction("pre_login")
                            .put("p3rdErr", (Object) ctJson).operator("tianyi", "4.5.9",
                                    operator, appId).build());
                }
                // Runs for both success and failure; callers check validity themselves.
                listener.onResult(ctJson);
            }
        });
    }

    /**
     * Builds a LoginStatus from the held result; the fixed 80104 fallback is used only when no
     * result is held.
     */
    public LoginStatus getPreLoginStatus() {
        if (preLoginResult != null) {
            return new LoginStatus(preLoginResult.code, preLoginResult.operatorType,
                    2, "");
        }
        return new LoginStatus(80104L, 3, 3, "");
    }
}
