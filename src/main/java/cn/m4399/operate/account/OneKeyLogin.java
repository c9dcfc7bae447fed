/*
 * Drives the operator one-key login. checkThirdLoginSwitch asks the server whether the feature is
 * on; if it is, the one-key SDK is initialized and the client's support code is returned.
 * fetchOnekeyToken requests labels first, then runs the same initialization and merges both
 * outcomes. startQuickLogin opens the operator auth page with a privacy clause and two extra
 * buttons. On success it records the login type and exchanges the returned refresh token for oauth
 * info, possibly through a verification dialog and a retry with a captcha. Each path in
 * startQuickLogin ends in AccountLoginManager.onOauthResult, and an operator cancel also clears
 * the stored quick login.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import cn.m4399.operate.ApiResponse;
import cn.m4399.operate.AppContext;
import cn.m4399.operate.AuthCallback;
import cn.m4399.operate.AuthListener;
import cn.m4399.operate.AuthPageConfig2;
import cn.m4399.operate.ErrorReporter;
import cn.m4399.operate.LaunchOptions;
import cn.m4399.operate.Logger2;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.PrivacyNotice;
import cn.m4399.operate.QuickLoginHelper;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.CopiedAuthInfo;
import cn.m4399.operate.OneKeyFacade;
import cn.m4399.operate.account.verify.RetValue;
import cn.m4399.operate.account.verify.VerifyDialogFactory;
import cn.m4399.operate.account.onekey.main.OneKeyLoginManager;
import cn.m4399.operate.SdkAppInfo;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.network.HttpRequestBuilder;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Operator one-key login flow.
 */
class OneKeyLogin {
    /**
     * Operator code for the user closing the auth page. The quick login is cleared before the
     * failure is forwarded.
     */
    private static final int CODE_CANCEL = 102;
    /**
     * Result code for a switch the server reports as off. It is kept apart from AlResult.BAD so
     * callers can tell a closed switch from a failed request.
     */
    private static final int CODE_SWITCH_OFF = 188;

    final void initQuickLogin(ResultCallback4<Void> callback) {
        // Init runs with setEnabled(false) and the application context. Its callback chain then
        // fetches the client config, and that second code becomes the result.
        LaunchOptions options = new LaunchOptions().setEnabled(false).setContext(AppContext.getContext());
        OneKeyFacade.init(options,
                new SdkAppInfo().from(SdkFacade.getInstance().getCachedData().config.quickLogin),
                new QuickLoginInitCallback(this, callback));
    }

    /**
     * Builds the clause format and its items side by side. Slot 0 is the operator item. Slot
     * index+1 is the site link for JSON entry index, whose placeholder is %(index+2)$s. For two
     * entries the text becomes basic, then the joining word, then 《%2$s》、《%3$s》, with three items.
     * A null entry adds no placeholder and leaves its slot null, while later placeholders keep
     * their index-based numbers.
     */
    private AuthPageConfig2 buildPrivacyView(View.OnClickListener loginById, View.OnClickListener loginByCode) {
        QuickLoginHelper loginHelper = OneKeyLoginManager.getInstance().getCache();
        JSONArray privacies = loginHelper.getPrivacies();
        int privacyNum = privacies.length();

        StringBuilder stringBuilder = new StringBuilder(
                ResHelper.getString(ResHelper.getStringId("m4399_login_account_privacy_basic")));
        PrivacyNotice.PrivacyItem[] privacyItems = new PrivacyNotice.PrivacyItem[privacyNum + 1];
        // 运营商隐私协议
        privacyItems[0] = new PrivacyNotice.OperatorPrivacyItem(
                ResHelper.getColorId("m4399_ope_color_666666"));
        // The joining word is added only when the server sent at least one privacy entry.
        if (privacyNum > 0) {
            stringBuilder.append(
                    ResHelper.getString(ResHelper.getStringId("m4399_ope_quick_auth_and")));
        }

        for (int index = 0; index < privacyNum; index++) {
            JSONObject privacy = privacies.optJSONObject(index);
            if (privacy != null) {
                // 记录网站隐私协议
                if (index == 0)
                    stringBuilder.append(
                            "《%" + (index + 2) + "$s》");
                else
                    stringBuilder.append(
                            "、《%" + (index + 2) + "$s》");

                // A missing name or url field becomes an empty string through optString.
                privacyItems[index + 1] = new PrivacyNotice.PrivacyLink(privacy.optString("name"),
                        ResHelper.getColor(ResHelper.getColorId("m4399_ope_color_666666")),
                        privacy.optString("url"));
            }
        }

        // The full-screen flag follows whether the agreement was already checked. The two custom
        // views forward to the id-login and code-login handlers passed in.
        return new AuthPageConfig2()
                .setFullScreen(loginHelper.isAgreementChecked())
                .setClauseText(new PrivacyNotice(stringBuilder.toString(), privacyItems))
                .setCustomViews(new AuthPageConfig2.CustomViewItem[]{
                        new AuthPageConfig2.CustomViewItem(ResHelper.getViewId("m4399_ope_extra_login_left"), loginById),
                        new AuthPageConfig2.CustomViewItem(ResHelper.getViewId("m4399_ope_extra_login_right"), loginByCode)
                });
    }

    /**
     * Fetches the oauth info by the refresh token.
     */
    private void login(final Activity activity, String refreshToken, String loginId) {
        SdkFacade.getInstance().loadOauthInfo(refreshToken, loginId, "", new ResultCallback4<OauthModel>() {
            @Override
            public void onResult(AlResult<OauthModel> data) {
                // A success may still need verification, so it goes through handleOauthResult; a
                // failure is reported and then forwarded.
                if (data.success()) {
                    handleOauthResult(activity, data, refreshToken, loginId);
                    return;
                }
                handleRefreshFailure(activity, data);
            }
        });
    }

    private void handleOauthResult(final Activity activity, AlResult<OauthModel> data,
                                   final String refreshToken, final String loginId) {
        OauthModel oauth = data.data();
        // When the server asks for verification, a dialog collects it. On success the refresh
        // token is posted again with the captcha, and that reply comes back through this method,
        // so verification can repeat. On failure the quick login is cleared and the verify result
        // is rewrapped as an oauth result for the presenter.
        if (oauth.needVerify()) {
            VerifyDialogFactory verifier = new VerifyDialogFactory();
            verifier.show(activity, oauth.verifyModel, loginId, new ResultCallback4<RetValue>() {
                @Override
                public void onResult(AlResult<RetValue> data) {
                    if (data.success()) {
                        loginByRefreshToken(activity, refreshToken, loginId, data.data());
                    } else {
                        getPresenter().clearQuickLogin();
                        getPresenter().onOauthResult(new AlResult<OauthModel>(data));
                    }
                }
            });
            return;
        }
        // No verification is needed, so the oauth result goes to the presenter as it is.
        getPresenter().onOauthResult(data);
    }

    private void loginByRefreshToken(final Activity activity, final String refreshToken, final String loginId,
                                     RetValue captcha) {
        // Common params for loginId, plus the captcha as JSON and the refresh token. The reply is
        // handled exactly like the first oauth reply.
        ChainedMap params = SdkFacade.getInstance().getParams(loginId)
                .chain("captcha", captcha.jsonfy())
                .chain("refresh_token", refreshToken);
        HttpRequestBuilder.post()
                .setUrl("https://sdk-api.example/openapiv2/oauth-getinfobyrefresh.html")
                .addBodyParams(params).executeAsync(OauthModel.class, new ResultCallback4<OauthModel>() {
            @Override
            public void onResult(AlResult<OauthModel> data) {
                if (data.success()) {
                    handleOauthResult(activity, data, refreshToken, loginId);
                    return;
                }
                handleRefreshFailure(activity, data);
            }
        });
    }

    /**
     * Each refresh failure is reported under one event name, with its code and message, before the
     * presenter receives it.
     */
    private void handleRefreshFailure(Activity activity, AlResult<OauthModel> data) {
        new ErrorReporter()
                .event("login.auth.refresh_token")
                .activity(activity)
                .code(data.code())
                .message(data.message())
                .report();
        getPresenter().onOauthResult(data);
    }

    final AccountLoginManager getPresenter() {
        return AccountLoginManager.getInstance();
    }

    void checkThirdLoginSwitch(final ResultCallback4<Void> callback) {
        Map<String, String> params = SdkFacade.getInstance().getCommonParams();
        params.put("state", SdkFacade.getInstance().getUser().state);
        params.put("key", "sdk_third_login_swith");
        HttpRequestBuilder.post()
                .setUrl("https://sdk-api.example/openapiv2/label-index.html")
                .addBodyParams(params)
                .executeAsync(ApiResponse.class, new ResultCallback4<ApiResponse>() {
                    @Override
                    public void onResult(AlResult<ApiResponse> data) {
                        // The switch counts as on only when the request succeeded and func_switch
                        // is exactly 1; a missing field reads as 0.
                        boolean isOn = data.success() &&
                                data.data().toJson().optInt("func_switch") == 1;
                        // 开关打开
                        if (isOn) {
                            initQuickLogin(callback);
                            return;
                        }
                        // 明确关闭快速登录
                        if (data.code() == 200) {
                            // Code 200 without the flag means the server answered with the switch
                            // off; for example, func_switch 0 yields 188 with the server message.
                            // Any other code gives AlResult.BAD.
                            callback.onResult(new AlResult<Void>(CODE_SWITCH_OFF, false, data.message()));
                        } else {
                            callback.onResult(AlResult.BAD);
                        }
                    }
                });
    }

    void fetchOnekeyToken(ResultCallback4<QuickLoginHelper.QuickLoginLabels> callback, int timeout) {
        // Labels are requested first with the given timeout, and OnekeyResultCallback initializes
        // only after a successful labels result.
        OneKeyLoginManager.getInstance().getCache().requestLabels(new OnekeyResultCallback(this, callback),
                timeout);
    }

    void startQuickLogin(final Activity activity, final View.OnClickListener forwardLogin,
                         final View.OnClickListener forwardRegister) {
        OneKeyFacade.login(activity, new AuthListener() {
            @Override
            public void onResult(long code, String message, CopiedAuthInfo pageData) {
                // Code 0 is the operator's success. "quick" is stored under key_login_type, which
                // WebOauthApi.requestOauth later sends as its source param.
                if (code == 0L) {
                    // 是快速登录
                    Prefs.putString("key_login_type", "quick");
                    login(activity, pageData.getRefreshToken(), pageData.getUserId());
                } else {
                    if (code == CODE_CANCEL) {
                        getPresenter().clearQuickLogin();
                    }

                    // 将运营商返回码映射为登录结果码
                    int resultCode = 80200L == code ? 1 : 22;
                    getPresenter().onOauthResult(new AlResult<OauthModel>(resultCode, false, message));
                }
            }
        }, new DialogCancelHandler(this, activity), buildPrivacyView(forwardLogin, forwardRegister));
    }

    /**
     * The init code is only logged. The client config is fetched whatever that code was, and its
     * own code decides the result.
     */
    class QuickLoginInitCallback implements AuthCallback {
        final OneKeyLogin owner;
        final ResultCallback4 callback;

        QuickLoginInitCallback(OneKeyLogin owner, ResultCallback4 callback) {
            this.owner = owner;
            this.callback = callback;
        }

        @Override
        public void onResult(long code, String info) {
            Logger2.debugFormat("QuickLogin init: %s, %s", new Object[]{code, info});
            OneKeyFacade.fetchClientConfig(new QuickLoginSupportCallback(this));
        }

        class QuickLoginSupportCallback implements AuthCallback {
            final QuickLoginInitCallback init;

            QuickLoginSupportCallback(QuickLoginInitCallback init) {
                this.init = init;
            }

            @Override
            public void onResult(long code, String info) {
                Logger2.debugValue("QuickLogin canSupport?:" + code);
                // 返回值为 0 说明可用;
                int resultCode = (int) code;
                init.callback.onResult(new AlResult<Void>(resultCode, code == 0, info));
            }
        }
    }

    /**
     * Keeps the caller's callback across two async steps. A failed labels result is passed
     * straight on, and a successful one triggers initQuickLogin.
     */
    class OnekeyResultCallback implements ResultCallback4<QuickLoginHelper.QuickLoginLabels> {
        final OneKeyLogin owner;
        final ResultCallback4 callback;

        OnekeyResultCallback(OneKeyLogin owner, ResultCallback4 callback) {
            this.owner = owner;
            this.callback = callback;
        }

        @Override
        public void onResult(final AlResult<QuickLoginHelper.QuickLoginLabels> labels) {
            if (labels.success()) {
                owner.initQuickLogin(new OnekeyResultForwarder(this, labels));
                return;
            }
            callback.onResult(labels);
        }

        class OnekeyResultForwarder implements ResultCallback4<Void> {
            final OnekeyResultCallback parent;
            final AlResult labelsResult;

            OnekeyResultForwarder(OnekeyResultCallback parent, AlResult labels) {
                this.parent = parent;
                this.labelsResult = labels;
            }

            @Override
            public void onResult(AlResult<Void> data) {
                // Combines the init result's status with the labels fetched earlier, so the caller
                // gets support status and labels in one result.
                parent.callback.onResult(new AlResult(data, labelsResult.data()));
            }
        }
    }

    class DialogCancelListener implements DialogInterface.OnCancelListener {
        final DialogCancelHandler handler;

        DialogCancelListener(DialogCancelHandler handler) {
            this.handler = handler;
        }

        /**
         * A back-key cancel of the auth dialog reports code 18, with the cancelled string's
         * resource id passed as the message.
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            // 返回键事件
            handler.owner.getPresenter().onOauthResult(new AlResult<OauthModel>(
                    18,
                    false,
                    ResHelper.getStringId("m4399_ope_account_login_user_cancelled")));
        }
    }
}
