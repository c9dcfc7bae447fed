/*
 * Wraps the CMCC pre-login phone-info request. preLogin calls CmLoginHelper with the config's id
 * and key and stores the parsed PreLoginStatus2 in mPreLoginState. It reports a timing stat when
 * the state is valid and an error event when it is not, then passes the raw response on. init must
 * run first, because preLogin reads mBizKey and mConfig. ensurePreLogin reuses a valid state,
 * resetToken discards it and fetches a new one, and buildLoginResult turns the current state into
 * a LoginStatus.
 */
package cn.m4399.operate;

import cn.m4399.operate.account.onekey.main.ClientConfig;
import cn.m4399.operate.account.onekey.main.MNC;
import cn.m4399.operate.support.AlResult;

import org.json.JSONObject;

class CmccAuthHelper {
    /**
     * Request code passed to getPhoneInfo with every pre-login call.
     */
    private static final int PRE_LOGIN_CODE = 111;

    ClientConfig mConfig;
    String mBizKey;
    PreLoginStatus2 mPreLoginState;

    void init(String bizKey, ClientConfig config, final AuthCallback callback) {
        mBizKey = bizKey;
        mConfig = config;
        preLogin(new ResponseCallback() {
            @Override
            public void onResult(int code, JSONObject data) {
                Logger2.infoFormat("====== 1.2 Pre-Login CmUnion SDK: %s",
                        isPreLoginValid());
                Logger2.debugFormat("****** 1.2 Pre-Login CmUnion SDK: %s", data);

                // preLogin sets mPreLoginState before calling this callback, so the state is
                // non-null here.
                callback.onResult(mPreLoginState.resultCode, mPreLoginState.resultDesc);
            }
        });
    }

    final boolean isPreLoginValid() {
        return mPreLoginState != null && mPreLoginState.isValid();
    }

    void ensurePreLogin(final ResultCallback4<PreLoginStatus2> callback) {
        if (isPreLoginValid()) {
            Logger2.infoValue("====== 2.1.0 CmUnion use current preLogin state");
            // A valid stored state answers at once, without another request.
            callback.onResult(new AlResult<>(AlResult.OK));
            return;
        }

        preLogin(new PreLoginCallback(this, callback));
    }

    void resetToken() {
        // The old state is discarded as soon as the reset starts, not when the new response
        // arrives.
        mPreLoginState = new PreLoginStatus2();
        preLogin(new ResponseCallback() {
            @Override
            public void onResult(int code, JSONObject data) {
                Logger2.infoFormat("====== 5.0 CmUnion reset token: %s",
                        isPreLoginValid());
                Logger2.debugFormat("****** 5.0 CmUnion reset token: %s", data);
            }
        });
    }

    private void preLogin(final ResponseCallback callback) {
        // The timer starts before the request, so reportTimed measures the request's round trip.
        final StatEvent stat = new StatEvent()
                .setFilter("cmcc", mBizKey, mConfig.cmId()).setAction("pre_login")
                .startTimer();
        // The carrier is read before the request, so an error report names the carrier at request
        // time.
        final String mnc = MNC.value();
        CmLoginHelper.getInstance().getPhoneInfo(mConfig.cmId(), mConfig.cmKey(),
                new ResponseCallback() {
                    @Override
                    public void onResult(int code, JSONObject data) {
                        // Every response, valid or not, overwrites the stored state.
                        mPreLoginState = PreLoginStatus2.fromJson(data);
                        if (mPreLoginState.isValid()) {
                            stat.reportTimed();
                        } else {
                            EventReporter.report(new ErrorEventBuilder().setAction("pre_login")
                                    .put("p3rdErr", data)
                                    .operator("cmcc", "5.9.6", mnc, mConfig.cmId())
                                    .build());
                        }
                        callback.onResult(code, data);
                    }
                },
                PRE_LOGIN_CODE);
    }

    LoginStatus buildLoginResult() {
        if (mPreLoginState != null) {
            return new LoginStatus(
                    mPreLoginState.resultCode, MNC.current().ordinal(), 0, "");
        }
        // With no state yet, a fixed fallback status (80104, 3, 3) is returned.
        return new LoginStatus(80104L, 3, 3, "");
    }

    static class PreLoginCallback implements ResponseCallback {
        final CmccAuthHelper helper;
        final ResultCallback4<PreLoginStatus2> callback;

        PreLoginCallback(CmccAuthHelper helper, ResultCallback4<PreLoginStatus2> callback) {
            this.helper = helper;
            this.callback = callback;
        }

        @Override
        public void onResult(int code, JSONObject data) {
            Logger2.infoFormat("====== 2.1.1 CmUnion preLogin now: %s", helper.isPreLoginValid());
            Logger2.debugFormat("****** 2.1.1 CmUnion preLogin now: %s", data);

            // The success flag comes from validity, while the code and description come from the
            // stored state.
            callback.onResult(new AlResult<>(
                    helper.mPreLoginState.resultCode, helper.isPreLoginValid(),
                    helper.mPreLoginState.resultDesc));
        }
    }
}
