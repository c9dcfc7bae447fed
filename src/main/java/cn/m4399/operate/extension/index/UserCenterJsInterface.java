/*
 * Exposes account, device, game and layout data and a set of UI actions to the JavaScript of a
 * user-center web page through Android's @JavascriptInterface bridge. Getters such as user(),
 * sdk() and game() build JSON strings with JSONStringer and return them synchronously. Actions
 * parse JSON or plain parameters and post to the host activity's UI thread to open dialogs,
 * fragments or activities. Results go back to the page as JavaScript calls on the shared
 * AlWebView, mostly opeApi.personalSettingLayoutRefresh after account, phone, ID-card or
 * face-verification changes. Face verification runs faceVerify, then fVStatusHandle to show a
 * status dialog, then setOnClick to route that dialog's buttons.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.JavascriptInterface;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.AppUtils;
import cn.m4399.operate.StatsReporter;
import cn.m4399.operate.DelayedCouponManager;
import cn.m4399.operate.DeviceInfo;
import cn.m4399.operate.FaceVerifyListener;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.GameLauncher;
import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateFacade2;
import cn.m4399.operate.PayConfig;
import cn.m4399.operate.PopupConfigResponse;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.AppContext2;
import cn.m4399.operate.ScreenRecordHelper;
import cn.m4399.operate.SdkInitializer;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.User;
import cn.m4399.operate.ActionRouter;
import cn.m4399.operate.CloseCenterHelper;
import cn.m4399.operate.PackageChecker;
import cn.m4399.operate.Logger2;
import cn.m4399.operate.account.AccountManager;
import cn.m4399.operate.account.AccountResultChecks;
import cn.m4399.operate.component.FullscreenImgDialog;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.extension.fab.ShakeDetector;
import cn.m4399.operate.extension.ics.CustomerServiceFragment;
import cn.m4399.operate.extension.person.BindPhoneDialog;
import cn.m4399.operate.extension.person.CancelAccountHtmlDialog;
import cn.m4399.operate.extension.person.ChangePasswordDialog;
import cn.m4399.operate.extension.person.NewBindIdCardFragment;
import cn.m4399.operate.extension.person.ViceDialog;
import cn.m4399.operate.fv.FVBaseDialog;
import cn.m4399.operate.fv.FVDialogInfo;
import cn.m4399.operate.fv.FVStatusProvider;
import cn.m4399.operate.main.authenticate.AuthLauncher;
import cn.m4399.operate.main.share.ShareModel;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.coupon.CouponListDialog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.network.NetworkClient;
import cn.m4399.operate.support.network.RequestHeaders;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

@Keep
public class UserCenterJsInterface {
    /**
     * Host activity; used to post work to the UI thread and as the context for the dialogs and
     * launches made here.
     */
    final Activity activity;
    /**
     * Web view whose page receives JavaScript callbacks such as
     * opeApi.personalSettingLayoutRefresh and authentication results.
     */
    final AlWebView alWebView;
    /**
     * Dialog hosting the web view. sdk() reads its class and window size, openNewWindow acts only
     * while it is showing, and hidePlaceholder hides its placeholder view.
     */
    private final Dialog dialog;
    private final String cid;
    /**
     * Receives AlResult.OK when the page calls hidePlaceholder to say its content is ready.
     */
    private final ResultCallback4<Void> listener;

    public UserCenterJsInterface(Activity context, @NonNull AlWebView webView,
                                 Dialog dialog, String cid, ResultCallback4<Void> placeholderFinishListener) {
        activity = context;
        alWebView = webView;
        this.dialog = dialog;
        this.cid = cid;
        this.listener = placeholderFinishListener;
    }

    /**
     * Asks FVStatusProvider for the dialog content that matches a face-verification status key
     * (success, limit or fail, from faceVerify) in the setting context, then builds and shows an
     * FVBaseDialog. The primary, secondary and change-account buttons all go through setOnClick
     * with the action and value from the returned info. The doubt link opens the customer-service
     * page in a full-screen fragment.
     */
    final void fVStatusHandle(String fVStatus) {
        FVStatusProvider.checkStatus(null, fVStatus, FVStatusProvider.Type.setting.type, new ResultCallback4<FVDialogInfo>() {
            @Override
            public void onResult(AlResult<FVDialogInfo> result) {
                final FVDialogInfo info = result.data();
                FVBaseDialog fvBaseDialog = new FVBaseDialog(activity, info, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setOnClick(activity, (FVBaseDialog) dialog, info.primaryButton.action, info.primaryButton.value);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setOnClick(activity, (FVBaseDialog) dialog, info.secondaryButton.action, info.secondaryButton.value);
                    }
                });
                // Final reference captured by the change-account listener, because a
                // View.OnClickListener receives the clicked View and not the dialog.
                final FVBaseDialog fvBaseDialogRef = fvBaseDialog;
                fvBaseDialog.setAccountListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setOnClick(activity, fvBaseDialogRef, info.changeAccountButton.action, info.changeAccountButton.value);
                    }
                }).setDoubtListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HtmlFullScreenFragment54.builder().setFragmentClass(CustomerServiceFragment.class)
                                .setTitleRes(Integer.valueOf(ResHelper.getStringId("m4399_ope_index_customer_service_web_title")))
                                .setEntryUrl(info.link.url)
                                .startIn(activity, OperateActivity.class);
                    }
                });
                fvBaseDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        // Marks the FV popup as a visible source for the floating button;
                        // exitPopupHandle reports the matching dismissal with onSourceDismissed.
                        SdkFacade.getInstance().getFabController().setSourceVisible(FabController.ShowSource.FV);
                    }
                });
                fvBaseDialog.show();
            }
        });
    }

    /**
     * Routes a server-supplied button action string to its handler. An unknown action matches no
     * case, so nothing happens and the dialog stays open. What must not be null, because switching
     * on a null String throws NullPointerException. Value is used only by face_detect, where it
     * becomes the params passed to faceVerify.
     */
    final void setOnClick(Activity activity, Dialog dialog, String What, String Value) {
        switch (What) {
            case "switch_account":
                switchAccount(activity, dialog);
                break;
            case "face_detect":
                faceVerify(Value);
                dialog.dismiss();
                break;
            case "exit_popup":
                exitPopupHandle(activity, dialog);
                break;
            // Closes the popup without any further check and asks the page to refresh its
            // personal-settings layout.
            case "fv_exit_popup":
                dialog.dismiss();
                alWebView.callJsMethod("opeApi.personalSettingLayoutRefresh");
                break;
            case "go_to_gamebox":
                new GameBoxLauncher().withTraceText(ResHelper.getStringId("m4399_ope_game_box_from_index")).toGameForum().openOnUi(SdkFacade.getInstance().getActivity());
                break;
            // The process stays alive here, unlike kill_process. SDK init is finished with false
            // and an empty User, the account is logged out, anti-fraud is destroyed, and a
            // broadcast asks the open center windows to close.
            case "exit_game":
                SdkInitializer.finishInit(false, new User());
                OperateCenter.getInstance().logout();
                dialog.dismiss();
                SdkFacade.getInstance().getAntiFraud().destroy();
                CloseCenterHelper.sendCloseBroadcast(activity);
                break;
            // Destroys the anti-fraud component before exiting the app. The exit uses the SDK's
            // current activity rather than the activity passed in.
            case "kill_process":
                dialog.dismiss();
                SdkFacade.getInstance().getAntiFraud().destroy();
                AppUtils.exitApp(SdkFacade.getInstance().getActivity());
                break;
        }
    }

    /**
     * Opens the alternate login flow. On failure the message is shown as a toast and the dialog
     * stays open, so the user can try again. On success the dialog closes and the page refreshes
     * its settings layout.
     */
    private void switchAccount(Activity activity, DialogInterface dialog) {
        AccountManager.loginAlt(activity, 25, new ResultCallback4<UserModel>() {
            @Override
            public void onResult(AlResult<UserModel> session) {
                if (session.success()) {
                    dialog.dismiss();
                    alWebView.callJsMethod("opeApi.personalSettingLayoutRefresh");
                } else {
                    ToastUtils.show(session.message());
                }
            }
        });
    }

    /**
     * Shows a loading dialog while the anti-fraud check runs again for the current user, and
     * dismisses it in both branches. An auth failure only shows the message and keeps the popup
     * open. Any other result closes the popup and refreshes the page, clears the session when the
     * result is a login or registration, reports the FV source as dismissed to the floating
     * button, and stops anti-fraud checks.
     */
    private void exitPopupHandle(Activity activity, DialogInterface dialog) {
        final ProgressDialog fetchDlg = ProgressDialog.show(activity, ResHelper.getStringId("m4399_ope_loading"));
        SdkFacade.getInstance().getAntiFraud().checkAndShow(
                SdkFacade.getInstance().getUser(),
                true,
                false,
                new ResultCallback4<PopupConfigResponse>() {
                    @Override
                    public void onResult(AlResult<PopupConfigResponse> result) {
                        fetchDlg.dismiss();
                        if (AccountResultChecks.isAuthFailed(result)) {
                            ToastUtils.show(result.message());
                        } else {
                            dialog.dismiss();
                            alWebView.callJsMethod("opeApi.personalSettingLayoutRefresh");
                            if (AccountResultChecks.isLoginOrRegistered(result)) {
                                AccountResultChecks.clearSession();
                            }
                            SdkFacade.getInstance().getFabController().onSourceDismissed(FabController.ShowSource.FV);
                            SdkFacade.getInstance().getAntiFraud().stop();
                        }
                    }
                });
    }

    /**
     * Returns the current user as a JSON object string. accountType is read from the stored login
     * type and falls back to "4399" when none is saved. The user fields are written as they are.
     */
    @JavascriptInterface
    public String user() throws JSONException {
        final UserModel user = SdkFacade.getInstance().getUser();

        JSONStringer js = new JSONStringer().object();
        js.key("uid").value(user.uid);
        js.key("accessToken").value(user.accessToken);
        js.key("state").value(user.state);
        js.key("avatar").value(user.avatar);
        js.key("nick").value(user.nick);
        js.key("name").value(user.name);
        js.key("server").value(user.server);
        js.key("accountType").value(Prefs.getString("key_login_type", "4399"));
        js.key("vipLevel").value(user.level);

        js.endObject();
        return js.toString();
    }

    /**
     * Returns the environment and layout data the page uses to size itself. The close-button area
     * is 64×20 dp in portrait and 16×48 dp in landscape. source is a localized label picked by
     * whether the hosting dialog is a CouponListDialog.
     */
    @JavascriptInterface
    public String sdk() throws JSONException {
        boolean isPortrait = SdkFacade.getInstance().getFabController().isPortrait();
        int closeWidth = ResHelper.dpToPx(isPortrait ? 64 : 16);
        int closeHeight = ResHelper.dpToPx(isPortrait ? 20 : 48);
        String source = ResHelper.getString((dialog instanceof CouponListDialog) ?
                ResHelper.getStringId("m4399_ope_could_game_coupon_pay")
                : ResHelper.getStringId("m4399_ope_could_game_coupon_general"));

        JSONStringer js = new JSONStringer().object();
        js.key("isPortrait").value(isPortrait);
        js.key("source").value(source);
        js.key("device").value(SdkFacade.getInstance().getDeviceInfo());
        js.key("env").value(SdkFacade.getInstance().getDeviceId());
        js.key("versionName").value(AppUtils.getVersionName());
        js.key("versionCode").value(AppUtils.getCachedCode());
        js.key("ua").value(RequestHeaders.getUserAgent());
        // Screen-recording state is queried only on Lollipop and later; older releases always
        // report false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            js.key("screenRecordSupport").value(ScreenRecordHelper.isRecording());
        } else {
            js.key("screenRecordSupport").value(false);
        }
        js.key("cid").value(cid);
        // Size keys are emitted only on API 23 and later, so the page must handle their absence on
        // older releases. Each pixel value is doubled before it is converted to dp. width and
        // viceWidth also subtract the doubled close-button size, so in portrait roughly 128 dp
        // (twice 64 dp) is taken off each.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            js.key("width").value(ResHelper.pxToDp(
                    DialogWindowHelper.computeWindowDimension(dialog.getWindow(), "width") * 2)
                    - ResHelper.pxToDp(closeWidth * 2));
            js.key("height").value(ResHelper.pxToDp(
                    DialogWindowHelper.computeWindowDimension(dialog.getWindow(), "height") * 2));
            // mainWidth comes from the window's "left" dimension, not "width", and has no
            // close-button deduction.
            js.key("mainWidth").value(ResHelper.pxToDp(DialogWindowHelper.computeWindowDimension(dialog.getWindow(), "left") * 2));
            js.key("viceWidth").value(ResHelper.pxToDp(
                    DialogWindowHelper.computeWindowDimension(dialog.getWindow(), "viceWidth") * 2)
                    - ResHelper.pxToDp(closeWidth * 2));
            js.key("closeWidth").value(ResHelper.pxToDp(closeWidth * 2));
            js.key("closeHeight").value(ResHelper.pxToDp(closeHeight * 2));
        }
        js.endObject();
        return js.toString();
    }

    /**
     * Returns the device model, system version, API level and network type as a JSON string.
     */
    @JavascriptInterface
    public String device() throws JSONException {
        JSONStringer js = new JSONStringer().object();
        js.key("model").value(Build.MODEL);
        js.key("version").value(DeviceInfo.systemVersion);
        js.key("api").value(Build.VERSION.SDK_INT);
        js.key("network").value(DeviceInfo.getNetworkType());
        js.endObject();
        return js.toString();
    }

    /**
     * Hands a host that failed in the page to the network client's high-error reporting.
     */
    @JavascriptInterface
    public void reportDomain(String host, int ip) {
        NetworkClient.getClient().reportHighError(host, ip);
    }

    /**
     * Forwards page analytics events to the stats reporter unchanged.
     */
    @JavascriptInterface
    public void forwardEvent(int type, String parameters) {
        StatsReporter.reportEvent(type, parameters);
    }

    /**
     * Lets the page resolve a URL through the network client's restoreUrl mapping.
     */
    @JavascriptInterface
    public String lookupUrl(String url) {
        return NetworkClient.getClient().restoreUrl(url);
    }

    /**
     * Returns game identity data. union is an empty string when no PayConfig is available. The
     * other values come from the operate config and the cached SDK data, whose nested game,
     * gameBox and teamInfo objects are dereferenced directly, so that data must already be loaded.
     */
    @JavascriptInterface
    public String game() throws JSONException {

        PayConfig payConfig = AppContext2.getInstance().getAccountInfo();
        JSONStringer js = new JSONStringer().object()
                .key("union").value(payConfig == null ? "" : payConfig.gameUnion)
                .key("key").value(OperateCenter.getInstance().getConfig().getGameKey())
                .key("gameName").value(SdkFacade.getInstance().getCachedData().game.name)
                .key("pkgName").value(AppContext.getContext().getPackageName())
                .key("clientId").value(SdkFacade.getInstance().getCachedData().game.clientId)
                .key("boxId").value(SdkFacade.getInstance().getCachedData().gameBox.boxId)
                .key("forumId").value(SdkFacade.getInstance().getCachedData().gameBox.forumId)
                .key("circleId").value(SdkFacade.getInstance().getCachedData().gameBox.circleId)
                .key("orientation").value(OperateCenter.getInstance().getConfig().getOrientation())
                .key("team").value(SdkFacade.getInstance().getCachedData().teamInfo.team)
                .endObject();
        return js.toString();
    }

    /**
     * Reports whether the game center app is installed, the game center's version name and code,
     * and the device udid.
     */
    @JavascriptInterface
    public String gameBox() throws JSONException {
        JSONStringer js = new JSONStringer().object();
        js.key("installed").value(PackageChecker.isGameCenterInstalled());
        js.key("udid").value(SdkFacade.getInstance().getUdid());
        js.key("versionName").value(AppUtils.fetchGameCenterVersionName());
        js.key("versionCode").value(AppUtils.getGameCenterVersionCode());
        js.endObject();
        return js.toString();
    }

    /**
     * Sends the close broadcasts for the center windows from the UI thread.
     */
    @JavascriptInterface
    public void hideWindow() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogWindowHelper.sendCloseBroadcasts(activity);
            }
        });
    }

    /**
     * Opens a secondary ViceDialog from a JSON spec with title, url, showNavigationBar and
     * closeVisibility. The JSON is parsed on the bridge thread, so malformed input throws before
     * anything is posted. Nothing opens unless the main dialog is showing. Any earlier vice dialog
     * is first asked to close through sendViceClose.
     */
    @JavascriptInterface
    public void openNewWindow(String params) throws JSONException {
        final JSONObject config = new JSONObject(params);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dialog != null && dialog.isShowing()) {
                    String title = config.optString("title");
                    String viceUrl = config.optString("url");
                    boolean nav = config.optBoolean("showNavigationBar");
                    boolean close = config.optBoolean("closeVisibility");
                    DialogWindowHelper.sendViceClose(activity);
                    ViceDialog viceDialog;
                    // The title is used only when the navigation bar is shown, where it goes into
                    // the dialog params.
                    if (nav) {
                        viceDialog = new ViceDialog(activity, viceUrl,
                                new AbsDialog.DialogParams().title(title), close);
                    } else {
                        viceDialog = new ViceDialog(activity, viceUrl, close);
                    }
                    viceDialog.show();
                }
            }
        });
    }

    /**
     * Asks any open vice dialog to close, using the same broadcast that openNewWindow sends first.
     */
    @JavascriptInterface
    public void closeNewWindow() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogWindowHelper.sendViceClose(activity);
            }
        });
    }

    /**
     * Starts screen recording on Lollipop and later; on older releases the call does nothing.
     */
    @JavascriptInterface
    public void screenRecordAct() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ScreenRecordHelper.startRecord(activity);
                }
            }
        });
    }

    /**
     * Switches account through the alternate login when the game center is installed or the switch
     * guide is disabled. Otherwise it opens the configured game URL through GameLauncher on the UI
     * thread. So only a device without the game center and with the guide enabled takes the launch
     * branch. The login branch runs on the bridge thread and shows a toast only on failure.
     */
    @JavascriptInterface
    public void switchAccount() {
        if (PackageChecker.isGameCenterInstalled() || !SdkFacade.getInstance().getCachedData().switchGuide.enabled) {
            AccountManager.loginAlt(activity, 22, new ResultCallback4<UserModel>() {
                @Override
                public void onResult(AlResult<UserModel> session) {
                    if (!session.success()) {
                        ToastUtils.show(session.message());
                    }
                }
            });
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new GameLauncher().launchGameUrl(activity, GameLauncher.getConfig().url, false,
                            ResHelper.getStringId("m4399_ope_game_box_from_switch"));
                }
            });
        }
    }

    /**
     * Runs the quit-error handling with code 606 on the SDK's current activity, using the
     * page-supplied toast text. A missing toast key becomes an empty string through optString.
     */
    @JavascriptInterface
    public void kickOut(String params) throws JSONException {
        final JSONObject config = new JSONObject(params);
        AccountManager.handleQuitError(SdkFacade.getInstance().getActivity(),
                606, config.optString("toast"));
    }

    /**
     * Opens a full-screen HTML page at serviceUrl and passes the optional config object, which
     * optJSONObject returns as null when it is absent.
     */
    @JavascriptInterface
    public void serviceClick(String params) throws JSONException {
        final JSONObject config = new JSONObject(params);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HtmlFullScreenFragment54 htmlFullScreenFragment = new HtmlFullScreenFragment54();
                htmlFullScreenFragment.open(activity, config.optString("serviceUrl"), config.optJSONObject("config"));
            }
        });
    }

    /**
     * Parses a generic action description from the page and hands it to ActionRouter. This runs on
     * the calling bridge thread without posting to the UI thread.
     */
    @JavascriptInterface
    public void performAction(String params) throws JSONException {
        JSONObject config = new JSONObject(params);
        ActionRouter.ActionInfo info = new ActionRouter.ActionInfo();
        info.parse(config);
        ActionRouter.launchAction(activity, info);
    }

    /**
     * Shows the share UI built from the page's JSON parameters.
     */
    @JavascriptInterface
    public void share(String params) throws JSONException {
        ShareModel.show(activity, new JSONObject(params));
    }

    /**
     * Shows a full-screen image viewer with the web view's current URL and the raw params. getUrl
     * is read inside the UI-thread runnable, where WebView methods must be called.
     */
    @JavascriptInterface
    public void openFullscreenImg(@NonNull final String params) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new FullscreenImgDialog(activity, alWebView.getUrl(), params).show();
            }
        });
    }

    /**
     * Starts OperateActivity hosting the compatibility video fragment, passing the raw params
     * string as VIDEO_URL.
     */
    @JavascriptInterface
    public void openFullscreenVideo(@NonNull String params) {
        final String url = params;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AbsActivity.builder(activity, OperateActivity.class)
                        .fragment(CompatibilityFullscreenVideoFragment.class)
                        .withString("VIDEO_URL", url)
                        .start();
            }
        });
    }

    /**
     * Merges integer values sent by the page into the session's delay map and returns the whole
     * map as a string. With uid 42, the param {"a":3} is stored under "42-a", and every "42-" is
     * removed from the map's string form before it is returned. getInt throws JSONException for a
     * value that is not a number, and the manager's init runs after each put.
     */
    @JavascriptInterface
    public String sync(String map) throws JSONException {
        DelayedCouponManager delayedCouponManager = SdkFacade.getInstance().getSession();
        JSONObject js = new JSONObject(map);
        Iterator<String> iterator = js.keys();
        // Stored keys are prefixed with the current uid; the prefix is stripped from the returned map
        while (iterator.hasNext()) {
            String key = iterator.next();
            String str = SdkFacade.getInstance().getUser().uid + "-" + key;
            delayedCouponManager.getDelayMap().put(str, js.getInt(key));
            delayedCouponManager.init();
        }
        String str = delayedCouponManager.getDelayMap().toString().replaceAll(SdkFacade.getInstance().getUser().uid + "-", "");
        return str;
    }

    /**
     * Opens the system Settings screen, starting the activity from the UI thread.
     */
    @JavascriptInterface
    public void actionSettings() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
            }
        });
    }

    /**
     * The page calls this once its content is ready. The placeholder listener is notified first,
     * then the dialog's placeholder view is set to GONE.
     */
    @JavascriptInterface
    public void hidePlaceholder() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onResult(AlResult.OK);
                DialogWindowHelper.setPlaceholderVisibility(dialog, View.GONE);
            }
        });
    }

    /**
     * Shows the bind-phone dialog. When it is dismissed, a result of 1 or 2 asks the page to
     * refresh its settings layout, and any other result leaves the page unchanged.
     */
    @JavascriptInterface
    public void bindPhoneClick(final String title, final String url, final boolean showNav) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final BindPhoneDialog phoneDialog = new BindPhoneDialog(activity, title, url, showNav);
                phoneDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        switch (phoneDialog.result) {
                            case 1:
                            case 2:
                                alWebView.callJsMethod("opeApi.personalSettingLayoutRefresh");
                                break;
                            default:
                                break;
                        }
                    }
                });
                phoneDialog.show();
            }
        });
    }

    /**
     * Launches the ID-card binding fragment. The page's settings layout is refreshed whenever the
     * callback fires, whatever the result.
     */
    @JavascriptInterface
    public void bindIdCardClick(final String url, final String title) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NewBindIdCardFragment.launch(activity, url, title, new ResultCallback4<Void>() {
                    @Override
                    public void onResult(AlResult<Void> result) {
                        alWebView.callJsMethod("opeApi.personalSettingLayoutRefresh");
                    }
                });
            }
        });
    }

    /**
     * Shows the change-password dialog; no page refresh is requested afterward.
     */
    @JavascriptInterface
    public void changePasswordClick(final String title, final String url, final boolean showNav) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new ChangePasswordDialog(activity, url, title, showNav).show();
            }
        });
    }

    /**
     * Shows the account-cancellation web dialog on the UI thread.
     */
    @JavascriptInterface
    public void cancelAccountClick(final String title, final String url, final boolean showNav) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new CancelAccountHtmlDialog(activity, title, url, showNav).show();
            }
        });
    }

    /**
     * Asks for confirmation before logging out. Logout is bound to the negative button and cancel
     * to the positive one. Choosing logout makes the floating button visible again, dismisses the
     * confirm dialog and broadcasts the close of the center windows.
     */
    @JavascriptInterface
    public void logoutClick() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new ConfirmDialog(
                        activity,
                        new AbsDialog.DialogParams()
                                .negativeButton(ResHelper.getStringId("m4399_ope_uc_action_logout"),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                AccountManager.setFloatingVisible(true);
                                                dialog.dismiss();
                                                DialogWindowHelper.sendCloseBroadcasts(activity);
                                            }
                                        })
                                .message(ResHelper.getStringId("m4399_ope_uc_logout_warning_msg"))
                                .positiveButton(ResHelper.getStringId("m4399_action_cancel"),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }))
                        .show();
            }
        });
    }

    /**
     * Builds a coupon verification dialog from a JSON popup spec. Only the first button and its
     * first url action are read: {"buttons":[{"name":"Bind","url":[{"value":"u"}]}]} gives button
     * text "Bind" and openUrl "u", and any missing level leaves both as empty strings. The close
     * button is shown only when btn_x is a JSON object.
     */
    @JavascriptInterface
    public void bindPhone(final String params) throws JSONException {
        final JSONObject config = new JSONObject(params);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String title = config.optString("title");
                boolean showClose = null != config.optJSONObject("btn_x");
                String message = config.optString("content");
                String buttonMsg = "";
                String openUrl = "";
                JSONObject btn;
                JSONArray buttons = config.optJSONArray("buttons");
                if (buttons != null) {
                    btn = buttons.optJSONObject(0);
                    if (btn != null) {
                        buttonMsg = btn.optString("name");
                        JSONArray action = btn.optJSONArray("url");
                        if (action != null) {
                            JSONObject firstAction = action.optJSONObject(0);
                            if (firstAction != null) {
                                openUrl = firstAction.optString("value");
                            }
                        }
                    }
                }
                new CouponVerifyDialog(activity, title, message, buttonMsg, openUrl, showClose, new ResultCallback4<Void>() {
                    @Override
                    public void onResult(AlResult<Void> result) {
                        // Success is reported to the page loaded in the couponIframe frame, not to
                        // the top-level page.
                        alWebView.evaluateJs("javascript:window.frames['couponIframe'].frameElement.contentWindow.opeApi.onBindPhoneSuccess()", null);
                    }
                }).show();
            }
        });
    }

    /**
     * Runs the authentication flow and passes its result code and message to the JavaScript
     * function whose name the page supplied as callback.
     */
    @JavascriptInterface
    public void authenticate(final String callback) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AuthLauncher().authenticate(activity, new OpeResultListener() {
                    @Override
                    public void onResult(int i, @Nullable String s) {
                        alWebView.callJsMethod(callback, i, s);
                    }
                });
            }
        });
    }

    /**
     * Shows a loading dialog and starts face verification with the cached app key, the current uid
     * and the raw params. The loading dialog is dismissed before either branch runs. Code 184 only
     * shows the message as a toast. Otherwise 200 maps to success, 201 to limit and any other code
     * to fail (500 gives fail), and that key goes to fVStatusHandle to show the status dialog.
     */
    @JavascriptInterface
    public void faceVerify(final String params) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final ProgressDialog progressDialog = ProgressDialog.show(activity, ResHelper.getStringId("m4399_ope_loading"));
                OperateFacade2.initAndLogin(
                        activity,
                        SdkFacade.getInstance().getCachedData().appKey,
                        SdkFacade.getInstance().getUser().uid,
                        params,
                        new FaceVerifyListener() {
                            @Override
                            public void onVerifyResult(int i, String msg, String data) {
                                progressDialog.dismiss();
                                if (i == 184) {
                                    ToastUtils.show(msg);
                                } else {
                                    String FVStatus = (i == 200 ? FVStatusProvider.Key.success.name() :
                                            (i == 201 ? FVStatusProvider.Key.limit.name() :
                                                    FVStatusProvider.Key.fail.name()));
                                    fVStatusHandle(FVStatus);
                                }
                            }
                        });
            }
        });
    }

    /**
     * Returns the floating button controller's isClosed state directly to the page.
     */
    @JavascriptInterface
    public boolean getShowSphere() {
        return SdkFacade.getInstance().getFabController().isClosed();
    }

    /**
     * Passes the flag and message to the floating button controller on the UI thread.
     */
    @JavascriptInterface
    public void setShowSphere(final boolean show, final String content) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SdkFacade.getInstance().getFabController().showMessage(show, content);
            }
        });
    }

    /**
     * Tells the page whether the shake detector has a sensor available.
     */
    @JavascriptInterface
    public boolean supportSensor() {
        return ShakeDetector.isSensorAvailable();
    }

    /**
     * Writes page log messages at error level, formatted as "tag, msg".
     */
    @JavascriptInterface
    public void log(String tag, String msg) {
        Logger2.errorFormat("%s, %s", tag, msg);
    }
}
