/*
 * Posts a login request and turns the server's reply into a call on an AuthListener. There are two
 * variants. The plain login may hand a multi-account reply to an AccountActionCallback. The
 * multi-account login treats any code but 100 as a failure. Each call starts a timed StatEvent
 * before the request and reports it only on code 100; every other outcome goes through
 * reportLoginResult. The token given to setToken appears in both the stat events and the error
 * events, so it should be set before an exchange starts.
 */
package cn.m4399.operate.account.onekey.main;

import cn.m4399.operate.AccountActionCallback;
import cn.m4399.operate.AuthListener;
import cn.m4399.operate.CopiedAuthInfo;
import cn.m4399.operate.ErrorEventBuilder;
import cn.m4399.operate.EventReporter;
import cn.m4399.operate.Logger2;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.StatEvent;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.HttpRequestBuilder;

import java.util.Map;

import org.json.JSONObject;

/**
 * To exchange token for the real uid and access-token.
 */
public class LoginExchanger {
    /**
     * Action tag for every timed event, and for the failures of exchangeTokenForLogin.
     */
    private static final String loginType = "login";
    /**
     * Action tag used only for the failures of exchangeTokenForMultiLogin; the timed event of that
     * path still carries loginType.
     */
    private static final String multiLoginType = "multi_login";
    private final String appId;
    private final String appSecret;
    private final String channel;
    /**
     * Token written into the stat and error events. It is null until setToken runs. The stat event
     * reads it when it is created, and the error event reads it when the reply arrives.
     */
    private String token;

    public LoginExchanger(String appId, String appSecret, String channel) {
        this.appId = appId;
        this.appSecret = appSecret;
        this.channel = channel;
    }

    /**
     * Failure path shared by both exchanges. The listener gets the result's code and message
     * first. Then an error event is sent, tagged with the given action and carrying the app id,
     * secret, channel and current token. Going through notifyLoginFailed also clears the manager's
     * stored login listener.
     */
    private void reportLoginResult(AuthListener listener, AlResult<LoginResult> result,
                                   String type) {
        OneKeyLoginManager.notifyLoginFailed(listener, result.code(), result.message());
        JSONObject json = new ErrorEventBuilder().setAction(type).setResult(result)
                .setAppInfo(this.appId, this.appSecret, this.channel, token).build();
        EventReporter.report(json);
    }

    /**
     * The timer starts here, before the request is sent, so reportTimed on success measures the
     * whole network round trip.
     */
    private StatEvent createReportBuilder() {
        StatEvent event = new StatEvent();
        return event.setFilter(this.appId, this.channel, this.token).setAction(loginType).startTimer();
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Exchanges a token for a multi-account login.
     *
     * @param url      Login api.
     * @param params   Post params.
     * @param listener Callback for login result.
     */
    public void exchangeTokenForMultiLogin(final String url, final Map<String, String> params,
                                           final AuthListener listener) {
        StatEvent statEvent = createReportBuilder();
        HttpRequestBuilder.post().setUrl(url).addBodyParams(params)
                .executeAsync(LoginResult.class, new ResultCallback4<LoginResult>() {
                    public void onResult(AlResult<LoginResult> result) {
                        Logger2.debugFormat("****** 4.1 Login-Exchange token: %s", result);
                        Logger2.infoFormat("====== 4.1 Login-Exchange token: %s", result.success());
                        // Only code 100 carries credentials; for a multi-account login any other
                        // accepted code, such as an account-list reply, is reported as a failure.
                        if (result.success()) {
                            LoginResult o = result.data();
                            if (result.code() == 100) {
                                statEvent.reportTimed();
                                // Code 0 tells the listener the login succeeded; the parsed data
                                // is passed through CopiedAuthInfo.copyFrom.
                                listener.onResult(0L, result.message(), CopiedAuthInfo.copyFrom(o));
                            } else {
                                reportLoginResult(listener, result, multiLoginType);
                            }
                        } else {
                            reportLoginResult(listener, result, multiLoginType);
                        }

                    }
                });
    }

    /**
     * Try to exchange token from p3rd for real token by post the parameters.
     *
     * @param url            Login api.
     * @param params         Post params.
     * @param listener       Callback for login result.
     * @param actionCallback Callback for action when multi-login.
     */
    public void exchangeTokenForLogin(final String url, final Map<String, String> params,
                                      final AuthListener listener, final AccountActionCallback actionCallback) {
        StatEvent statEvent = this.createReportBuilder();
        HttpRequestBuilder.post().setUrl(url).addBodyParams(params)
                .executeAsync(LoginResult.class, new ResultCallback4<LoginResult>() {
                    public void onResult(AlResult<LoginResult> result) {
                        Logger2.debugFormat("****** 4.0 Login-Exchange token: %s", result);
                        Logger2.infoFormat("====== 4.0 Login-Exchange token: %s", result.success());
                        if (result.success()) {
                            LoginResult o = result.data();
                            // Code 100 means the reply was parsed into a uid and tokens; any other
                            // accepted code was parsed by LoginResult into a masked phone plus an
                            // account list.
                            if (result.code() == 100) {
                                statEvent.reportTimed();
                                listener.onResult(0L, result.message(), CopiedAuthInfo.copyFrom(o));
                            } else if (actionCallback instanceof DefaultActionCallback) {
                                reportLoginResult(listener, result, loginType);
                            } else {
                                actionCallback.showAccounts(o.maskedPhone, o.accounts);
                            }
                        } else {
                            reportLoginResult(listener, result, loginType);
                        }

                    }
                });
    }
}
