/*
 * Hosts the web login page and turns its oauth callback into a login result for
 * AccountLoginManager. Page script can query download status and start game box oauth through
 * GameBoxOauth, and page downloads go through GameBoxDownloader. When the page navigates to an
 * oauth callback URL, that URL is fetched over HTTP and parsed as an OauthModel. Verify codes then
 * pass through a captcha dialog and a repeated request, and finishLogin or failLogin closes the
 * activity and hands the result on. checkEnvironment must run before the page is used, because it
 * sets oauthAction and oauthLogin, which the bridge and onActivityResult rely on.
 */
package cn.m4399.operate.account;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cn.m4399.operate.ApkDownloader;
import cn.m4399.operate.AppUtils;
import cn.m4399.operate.DownloadInfo;
import cn.m4399.operate.ErrorReporter;
import cn.m4399.operate.Logger2;
import cn.m4399.operate.NotchCompat;
import cn.m4399.operate.PackageChecker;
import cn.m4399.operate.PageErrorCallback;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.UrlInterceptor;
import cn.m4399.operate.account.verify.RetValue;
import cn.m4399.operate.account.verify.VerifyDialogFactory;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.HttpRequestBuilder;

import java.io.File;

public class LoginWebFragment extends HtmlFragment {
    /**
     * Any URL starting with one of these four callback prefixes is taken over by the first
     * interceptor in setupWebView.
     */
    private static final String OAUTH_CALLBACK_MAIN
            = "https://m.api.example/openapi/oauth-callback.html";
    private static final String OAUTH_CALLBACK_LCT
            = "https://lct-m.api.example/openapi/oauth-callback.html";
    private static final String OAUTH_CALLBACK_OT
            = "https://ot-m.api.example/openapi/oauth-callback.html";
    private static final String OAUTH_CALLBACK_EXT
            = "https://ext-sdk.api2.example/openapi/oauth-callback.html";
    /**
     * Created in fetchOauthResult. finishLogin and failLogin dismiss it, so both expect a fetch to
     * have started first.
     */
    private ProgressDialog progressDialog;
    private String oauthAction;

    private GameBoxOauth oauthLogin;

    @Keep
    public class WechatSupport {
        @JavascriptInterface
        public int getUrlStatus(String url) {
            // Reports the status for the game box package at that URL, using the same integers
            // GameBoxDownloader.onStatus switches on.
            return ApkDownloader.query(url, "com.m4399.gamecenter").getStatus();
        }

        @JavascriptInterface
        public void doOauthLogin() {
            // Starts game box oauth with the action taken from the arguments in checkEnvironment.
            oauthLogin.startGameBox(LoginWebFragment.this, oauthAction);
        }

        @Deprecated
        @JavascriptInterface
        public boolean isWechatInstalled() {
            return PackageChecker.isWechatInstalled();
        }

        @Deprecated
        @JavascriptInterface
        public boolean isGameBoxInstalled() {
            return PackageChecker.isGameCenterInstalled();
        }

        @Deprecated
        @JavascriptInterface
        public void startDownloadGameBox() {
            // A null or dead activity stops here, before runOnUiThread is reached.
            if (!PackageChecker.isActivityAlive(getActivity())) {
                return;
            }

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new ApkDownloader().download(
                            SdkFacade.getInstance().getCachedData().gameCenter.downloadUrl,
                            "com.m4399.gamecenter"
                    );
                }
            });
        }
    }

    /**
     * Set as the WebView downloader, so every download from the page is fetched under the game box
     * package name whatever the link is.
     */
    private static class GameBoxDownloader extends ApkDownloader {
        @Override
        public void download(String url) {
            super.download(url, "com.m4399.gamecenter");
        }

        @Override
        protected void onStatus(DownloadInfo info) {
            // Status is queried again by URL instead of being taken from info. A status of 0 only
            // logs and 2 shows the running toast. A status of 8 installs the file if it exists and
            // otherwise shows the pending toast and downloads again. Any other status starts the
            // download.
            int status = ApkDownloader.query(info.getUrl(), "com.m4399.gamecenter").getStatus();
            switch (status) {
                case 0:
                    Logger2.debugValue("game box already download and use it");
                    break;
                case 2:
                    ToastUtils.show(ResHelper.getStringId("m4399_download_toast_running"));
                    break;
                case 8:
                    if (new File(info.getFilePath()).exists()) {
                        if (AppUtils.installApkPath(info.getFilePath())) {
                            ToastUtils.show(ResHelper.getStringId("m4399_download_toast_success"));
                        } else {
                            ToastUtils.show(ResHelper.getStringId("m4399_download_toast_open_file"));
                        }
                    } else {
                        ToastUtils.show(ResHelper.getStringId("m4399_download_toast_pending"));
                        info.download();
                    }
                    break;
                default:
                    info.download();
                    ToastUtils.show(ResHelper.getStringId("m4399_download_toast_pending"));
                    break;
            }
        }
    }

    private void setupWebView() {
        // Loads the entry URL with an error reporter and two interceptors. It is also called again
        // to reload the page after the user cancels verification.
        webView.loadUrlWithHandlers(entryUrl,
                new PageErrorCallback() {
                    @Override
                    public void showErrorView(String url, String error) {
                        // A load error shows the usual error view and is also reported along with
                        // the WebView's user agent.
                        LoginWebFragment.super.showErrorView(url,
                                error);
                        new ErrorReporter().event("login.web.load_url")
                                .url(url)
                                .userAgent(webView.getUserAgent())
                                .message(error).report();
                    }
                },
                new UrlInterceptor[]{
                        new UrlInterceptor() {
                            // OAUTH_CALLBACK
                            @Override
                            public boolean test(String url) {
                                return url.startsWith(OAUTH_CALLBACK_MAIN)
                                        || url.startsWith(OAUTH_CALLBACK_LCT)
                                        || url.startsWith(OAUTH_CALLBACK_OT)
                                        || url.startsWith(OAUTH_CALLBACK_EXT);
                            }

                            @Override
                            public boolean handleUrl(WebView webView, String url) {
                                // Returns true, unlike the other interceptor. The callback URL is
                                // fetched separately over HTTP to get the login JSON.
                                fetchOauthResult(url);
                                return true;
                            }
                        },
                        new UrlInterceptor() {
                            @Override
                            public boolean test(String url) {
                                return url.contains("sdk_54kf");
                            }

                            @Override
                            public boolean handleUrl(WebView webView, String url) {
                                // Opens the matching URL in a separate full-screen fragment in
                                // OperateActivity and returns false.
                                HtmlFullScreenFragment54.builder()
                                        .setEntryUrl(url)
                                        .startIn(getActivity(), OperateActivity.class);
                                return false;
                            }
                        }
                }
        );
    }

    private void fetchOauthResult(final String url) {
        // Stays on screen through the whole fetch, including any verify step, until finish, fail
        // or verify cancellation dismisses it.
        progressDialog = new ProgressDialog(getActivity(), ResHelper.getStringId("m4399_ope_loading"));
        progressDialog.show();
        // Which codes count as success is decided by OauthModel.isSuccess, which also accepts the
        // verify, sync and 607/608 codes. Those therefore reach handleOauthResult rather than
        // failLogin.
        HttpRequestBuilder.get()
                .setUrl(url)
                .executeAsync(OauthModel.class,
                        new ResultCallback4<OauthModel>() {
                            @Override
                            public void onResult(@NonNull AlResult<OauthModel> result) {
                                // login error
                                if (!result.success()) {
                                    failLogin(url, result);
                                } else {
                                    handleOauthResult(url, result);
                                }
                            }
                        });
    }

    private void handleOauthResult(final String url, AlResult<OauthModel> result) {
        final OauthModel oauth = result.data();
        // Verify codes 101, 103 and 104 need a captcha first. On success, loginWithCaptcha repeats
        // the request and this method runs again on the answer, so verification repeats until a
        // non-verify code comes back.
        if (oauth.needVerify()) {
            if (PackageChecker.isActivityAlive(getActivity())) {
                new VerifyDialogFactory().show(getActivity(), oauth.verifyModel,
                        "", new ResultCallback4<RetValue>() {
                            @Override
                            public void onResult(@NonNull AlResult<RetValue> ret) {
                                if (ret.success()) {
                                    loginWithCaptcha(url, ret.data());
                                } else if (ResHelper.getString(ResHelper.getStringId("m4399_ope_verify_cancelled"))
                                        .equals(ret.message())) {
                                    setupWebView();
                                    progressDialog.dismiss();
                                } else {
                                    // Any other verify failure is wrapped as an OauthModel result
                                    // and ends the login.
                                    finishLogin(new AlResult<OauthModel>(ret));
                                }
                            }
                        });
            } else {
                // With no live activity to show the dialog in, the verify response itself is
                // reported.
                this.finishLogin(new AlResult<OauthModel>(result));
            }
        } else {
            // Every non-verify code, including sync and 607/608, goes to AccountLoginManager, and
            // clearQuickLogin runs after that.
            finishLogin(result);
            AccountLoginManager.getInstance().clearQuickLogin();
        }
    }

    private void loginWithCaptcha(final String url, RetValue verifyModel) {
        HttpRequestBuilder.get()
                .setUrl(url)
                .addQueryParam("captcha", verifyModel.jsonfy())
                .executeAsync(OauthModel.class,
                        new ResultCallback4<OauthModel>() {
                            @Override
                            public void onResult(@NonNull AlResult<OauthModel> result) {
                                // login error
                                if (!result.success()) {
                                    failLogin(url, result);
                                } else {
                                    handleOauthResult(url, result);
                                }
                            }
                        });
    }

    private void finishLogin(AlResult<OauthModel> result) {
        progressDialog.dismiss();
        // 保存上一次的登录类型
        if (result.data() != null && result.data().userModel != null) {
            // Written only when the result carries data with a user; failed results from the
            // verify dialog skip it.
            Prefs.putString("key_login_type", result.data().userModel.accountType);
        }
        // The activity closes before the manager is told. failLogin does the reverse and tells the
        // manager first.
        finishActivity();
        AccountLoginManager.getInstance().onOauthResult(result);
    }

    private void failLogin(String url, AlResult<OauthModel> result) {
        progressDialog.dismiss();
        // Before the failure is handed on, the callback URL, code and message are reported.
        new ErrorReporter().event("login.web.calllback")
                .url(url)
                .code(result.code())
                .message(result.message()).report();
        AccountLoginManager.getInstance().onOauthResult(result);
        finishActivity();
    }

    @Override
    public boolean interceptBackPress() {
        // Back always returns true. Only when shouldGoBack answers false for entryUrl does the
        // page close and report cancel code 18.
        if (!webView.shouldGoBack(entryUrl)) {
            finishActivity();
            AccountLoginManager.getInstance()
                    .onOauthResult(new AlResult<OauthModel>(18, false,
                            ResHelper.getStringId("m4399_ope_account_login_user_cancelled")));
        }
        return true;
    }

    @Override
    protected boolean checkEnvironment() {
        // Arguments are required here, since a null bundle would throw. The action falls back to
        // the default oauth action.
        oauthAction = getArguments().getString("LoginRelayFragment.KEY_ACTION_OAUTH",
                "com.m4399.gamecenter.action.OAUTH");
        oauthLogin = new GameBoxOauth();
        return super.checkEnvironment();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The bridge and downloader are attached before setupWebView loads the page, so the first
        // page can already use them.
        webView.addJsInterface(new WechatSupport(), "javaWechatLoginSupport");
        webView.setDownloader(new GameBoxDownloader()); // 使用游戏大厅 apk 下载逻辑

        setupWebView();

        //适配刘海屏
        NotchCompat.applyToActivity(getActivity());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is passed to GameBoxOauth together with the host activity.
        oauthLogin.onGameBoxResult(getActivity(), requestCode, resultCode, data);
    }
}
