/*
 * Posts oauth requests to a single endpoint and checks login page URLs before they are used.
 * requestOauth and requestOauthAccounts send common params plus the user state and either the
 * login source or saved account names, then hand the OauthModel reply to the caller.
 * validateLoginUrl checks the main URL with a HEAD request and falls back to the backup URL on
 * failure. It reports the first reachable URL, or error 23 when neither passes.
 */
package cn.m4399.operate.account;

import android.os.Build;
import android.text.TextUtils;

import cn.m4399.operate.ApiResponse;
import cn.m4399.operate.ErrorReporter;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.HttpRequestBuilder;

import java.util.Map;

class WebOauthApi {
    /**
     * Both oauth requests post to this URL with different params.
     */
    private static final String OAUTH_URL = "https://sdk-api.example/openapiv2/oauth.html";

    void requestOauth(UserModel user, final ResultCallback4<OauthModel> callback) {
        Map<String, String> params = SdkFacade.getInstance().getCommonParams();
        params.put("state", user.state);
        // Defaults to "vendor" when no login type is stored; OneKeyLogin stores "quick" after a
        // successful one-key login.
        params.put("source", Prefs.getString("key_login_type", "vendor"));

        String cloudExt = Prefs.getString("key_cloud_ext", "");
        // cloud_ext is sent only when a non-empty value was saved.
        if (!TextUtils.isEmpty(cloudExt)) {
            params.put("cloud_ext", cloudExt);
        }

        HttpRequestBuilder.post()
                .setUrl(OAUTH_URL)
                .addBodyParams(params)
                .executeAsync(OauthModel.class, callback);
    }

    void requestOauthAccounts(boolean loggedIn, final ResultCallback4<OauthModel> callback) {
        final SdkFacade sdk = SdkFacade.getInstance();

        final Map<String, String> params = sdk.getCommonParams();
        // Sends the saved account names. state is added only for a logged-in user, and top_bar is
        // always 1.
        params.put("usernames", AccountHistory.loadAccounts());
        if (loggedIn) {
            params.put("state", sdk.getUser().state);
        }
        params.put("top_bar", "1");

        HttpRequestBuilder.post()
                .setUrl(OAUTH_URL)
                .addBodyParams(params)
                .executeAsync(OauthModel.class, new ResultCallback4<OauthModel>() {
                    @Override
                    public void onResult(AlResult<OauthModel> data) {
                        // Network errors are not reported; any other failure is reported along
                        // with the full request params.
                        if (!data.success() && !data.isNetworkError()) {
                            new ErrorReporter()
                                    .event("login.web.request_url")
                                    .code(data.code())
                                    .message(data.message())
                                    .params(params)
                                    .report();
                        }

                        // Exceptions thrown by the caller's callback are caught and dropped, so
                        // they do not escape this response handler.
                        try {
                            callback.onResult(data);
                        } catch (Throwable ignored) {
                        }
                    }
                });
    }

    /**
     * 判断URL可用性
     */
    void validateLoginUrl(final String url, final String backupUrl, final ResultCallback4<String> callback) {
        checkUrl("login.web.validate_main", url, new ValidateMainCallback(this, callback, url, backupUrl));
    }

    void checkUrl(final String name, final String url, final ResultCallback4<Void> callback) {
        // Only API 20 and above send the HEAD request. API 19 and below report OK without
        // checking, so the main URL is accepted as it is.
        if (Build.VERSION.SDK_INT > 19) {
            HttpRequestBuilder.head()
                    .setUrl(url)
                    .executeAsync(ApiResponse.class, new ResultCallback4<ApiResponse>() {
                        @Override
                        public void onResult(AlResult<ApiResponse> data) {
                            // A failed HEAD request is reported under the given event name, with
                            // the URL, before BAD is passed on.
                            if (data.success()) {
                                callback.onResult(AlResult.OK);
                            } else {
                                new ErrorReporter()
                                        .event(name)
                                        .url(url)
                                        .code(data.code())
                                        .message(data.message())
                                        .report();
                                callback.onResult(AlResult.BAD);
                            }
                        }
                    });
        } else {
            // API 19 及以下不检查
            callback.onResult(AlResult.OK);
        }
    }

    class ValidateMainCallback implements ResultCallback4<Void> {
        final WebOauthApi api;
        final ResultCallback4 callback;
        final String url;
        final String backupUrl;

        ValidateMainCallback(WebOauthApi api, ResultCallback4 callback, String url, String backupUrl) {
            this.api = api;
            this.callback = callback;
            this.url = url;
            this.backupUrl = backupUrl;
        }

        @Override
        public void onResult(AlResult<Void> data) {
            // If the main URL fails, the backup is checked next. If the backup passes, the caller
            // receives backupUrl; if both fail, it receives code 23 with the URL error string id.
            if (data.success()) {
                callback.onResult(new AlResult<>(AlResult.OK, url));
            } else {
                api.checkUrl("login.web.validate_backup", backupUrl, new ValidateBackupCallback(this));
            }
        }

        class ValidateBackupCallback implements ResultCallback4<Void> {
            final ValidateMainCallback main;

            ValidateBackupCallback(ValidateMainCallback main) {
                this.main = main;
            }

            @Override
            public void onResult(AlResult<Void> data) {
                if (data.success()) {
                    main.callback.onResult(new AlResult<>(AlResult.OK, main.backupUrl));
                } else {
                    main.callback.onResult(new AlResult<String>(
                            23,
                            false,
                            ResHelper.getStringId("m4399_ope_account_url_error")));
                }
            }
        }
    }
}
