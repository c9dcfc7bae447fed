/*
 * Runs a web page for binding an identity card. launch saves the caller's callback, request code,
 * theme and mode in static fields, then runs an oauth check behind a progress dialog. When that
 * check passes, it opens this fragment through openPage. The page calls send through the AppBridge
 * interface to mark the fragment verified. On destroy the fragment either refreshes the user and
 * reports OK, or reports BAD, and then clears the static callback. A second launch before the
 * first page closes overwrites all the shared static fields.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.CloseCenterHelper;
import cn.m4399.operate.OauthLogin;
import cn.m4399.operate.PopupConfigResponse;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.account.AccountManager;
import cn.m4399.operate.account.AccountResultChecks;
import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.extension.index.BaseCornerFragment;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.NavigationBar;
import cn.m4399.operate.support.app.ProgressDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class BindIdCardFragment extends BaseCornerFragment {
    /**
     * onViewCreated reads this to decide whether to add the nav close button. Only showWithFlag
     * changes it, so it keeps its last value across later launches.
     */
    private static boolean showNav = true;

    /**
     * Set to 0 when launch got a key and 1 when key was null. Only mode 0 gets the close button in
     * the navigation bar.
     */
    private static int bindMode;
    private static ResultCallback4<Void> callback;
    /**
     * Request code from launch, later passed to setOrientation. It is -1 until the first launch.
     */
    private static int pendingCode = -1;
    private static int themeId;
    /**
     * Set by send when the page reports a finished verification. onDestroy uses it to choose
     * between submitBind and a BAD result.
     */
    private boolean verified;

    /**
     * Calls launch, then records whether the navigation button should appear.
     */
    public static void showWithFlag(Activity activity, boolean fullScreen, int requestCode, String key,
                                    String extras, boolean hasNav, ResultCallback4<Void> cb) {
        launch(activity, fullScreen, requestCode, key, extras, cb);
        showNav = hasNav;
    }

    public static void launch(final Activity activity, boolean isVertical, int requestCode, final String key,
                              final String extras, ResultCallback4<Void> cb) {
        fullScreen = isVertical;
        callback = cb;
        pendingCode = requestCode;

        // Vertical launches use a fixed platform theme id. Other launches use the translucent
        // style, which onViewCreated compares against again.
        if (isVertical) {
            themeId = 16973834;
        } else {
            themeId = ResHelper.getStyleId("m4399.Operate.Theme.Activity.Translucent");
        }
        // Example: key "abc" gives mode 0, and key null gives mode 1.
        bindMode = key == null ? 1 : 0;
        // Show a progress dialog while the oauth request runs
        final ProgressDialog progressDialog = new ProgressDialog(activity,
                ResHelper.getStringId("m4399_ope_loading"));
        OauthLogin.requestOauth(new ResultCallback4<OauthModel>() {
            @Override
            public void onResult(AlResult<OauthModel> result) {
                progressDialog.dismiss();
                // A failed oauth request is passed to the caller as its result and the callback is
                // cleared, so the page never opens.
                if (!result.success()) {
                    callback.onResult(new AlResult<Void>(result));
                    callback = null;
                    return;
                }
                OauthModel model = result.data();
                // Continues only when the model is either a valid user or needs verification.
                // Otherwise the quit error is handled and the stored callback stays set without
                // being called.
                if ((model == null || !model.userValid()) && (model == null || !model
                        .needVerify())) {
                    AccountManager
                            .handleQuitError(SdkFacade.getInstance().getActivity(),
                                    result.code(), result.message());
                    return;
                }
                // Opens the page with the mode and theme stored above, plus the caller's key and
                // extras.
                BindIdCardFragment.openPage(activity, BindIdCardFragment.class, bindMode,
                        themeId, key, extras);
            }
        });
    }

    @Override
    protected void closeToGame() {
        // The close broadcast needs an attached activity, but close() runs either way.
        if (getActivity() != null) {
            CloseCenterHelper.sendCloseBroadcast(getActivity());
        }
        close();
    }

    private void addNavButton() {
        if (bindMode == 0) {
            new NavigationBar(findView(ResHelper.getViewId("m4399_ope_id_ll_container"))).addTool(
                    ResHelper.getLayoutId("m4399_ope_extension_nav_tools_single_text"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            closeToGame();
                        }
                    });
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Registers this object as AppBridge so the page can call send.
        webView.addJsInterface(this, "AppBridge");
        // Skipped for the translucent theme on Android 8.0
        if (themeId != ResHelper
                .getStyleId("m4399.Operate.Theme.Activity.Translucent")
                || Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setOrientation(pendingCode);
        }

        super.onViewCreated(view, savedInstanceState);
        if (showNav) {
            addNavButton();
        }
    }

    @JavascriptInterface
    @Keep
    public void send(String rawJson) {
        try {
            // Each message is a name string plus an optional params object. Malformed JSON is only
            // logged.
            JSONObject obj = new JSONObject(rawJson);
            JSONObject params = obj.optJSONObject("params");
            String name = obj.optString("name", "");

            // These three event names mark success but leave the page open. Any other message
            // whose params.ok equals "1" marks success and also closes the page.
            if ("sec:abroad/realname/success".equals(name) || "sec:guardian/updated".equals(name)
                    || "sec:realname/updated".equals(name)) {
                verified = true;
            } else if (params != null && "1".equals(params.optString("ok"))) {
                verified = true;
                close();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void submitBind() {
        // Reloads the user after binding. On success it starts the anti-fraud check and reports OK
        // to the caller without waiting for that check to finish.
        SdkFacade.getInstance().refreshUser(new ResultCallback4<UserModel>() {
            @Override
            public void onResult(AlResult<UserModel> result) {
                if (result.success()) {
                    SdkFacade.getInstance().getAntiFraud().checkAndShow(result.data(), false, true,
                            new ResultCallback4<PopupConfigResponse>() {
                                @Override
                                public void onResult(AlResult<PopupConfigResponse> result) {
                                    // An auth failure only shows a toast. Otherwise a login-ok
                                    // result clears the session, and the anti-fraud check is
                                    // stopped.
                                    if (AccountResultChecks.isAuthFailed(result)) {
                                        ToastUtils.show(result.message());
                                    } else {
                                        if (AccountResultChecks.isLoginOk(result)) {
                                            AccountResultChecks.clearSession();
                                        }
                                        SdkFacade.getInstance().getAntiFraud().stop();
                                    }
                                }
                            });
                    // The callback is null once the result has been delivered, which keeps it from
                    // firing twice.
                    if (callback != null) {
                        callback.onResult(AlResult.OK);
                        callback = null;
                    }
                } else {
                    // A failed refresh shows a toast and leaves the callback set.
                    ToastUtils.show(result.message());
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // A verified page submits the binding. An unverified one hands BAD to any pending
        // callback, so a caller whose page closes unverified still hears back.
        if (verified) {
            submitBind();
        } else if (callback != null) {
            callback.onResult(AlResult.BAD);
            callback = null;
        }
        super.onDestroy();
    }
}
