/*
 * Runs the login, switch-user and auto-login flows as a shared Observable singleton and reports
 * each outcome to the caller's callback and to observers. Each entry method resets resultReported
 * and stores the activity, loginType and callback. It then either hands off to a game-box OAuth
 * activity or game URL, or asks WebOauthApi for OAuth accounts and picks quick login
 * (checkBindState) or web login (retryWebLogin). Successful paths reach onOauthSuccess, which
 * saves the user and starts a callback chain (LoginPreparation, anti-fraud check, onLoginComplete,
 * phone bind, agreement) that ends in deliverResult. The chained callbacks read loginType,
 * titleResId, loginResult, switchCallback and previousUser from this one instance.
 */
package cn.m4399.operate.account;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.BannerWindow;
import cn.m4399.operate.GameLauncher;
import cn.m4399.operate.GameProtocol;
import cn.m4399.operate.Logger2;
import cn.m4399.operate.LoginPreparation;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateFacade;
import cn.m4399.operate.PackageChecker;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.HttpRequestBuilder;

import java.lang.ref.WeakReference;
import java.util.Observable;

/**
 * Drives login and account switching, and delivers the login result to the caller and observers.
 */
class AccountLoginManager extends Observable {
    /**
     * The only instance; every callback class in the flow holds this same manager, so fields set
     * by an entry method are the ones they later read.
     */
    private static final AccountLoginManager INSTANCE = new AccountLoginManager();
    /**
     * Prefs flag read by isQuickLoginEnabled, where it defaults to true, and set to false by
     * clearQuickLogin.
     */
    private static final String QUICK_LOGIN_KEY = "Login.KEY_USE_QUICK_LOGIN";
    /**
     * Weak so the static singleton does not keep a finished activity alive; showAgreement and
     * onLoginComplete read it and can get null.
     */
    private WeakReference<Activity> activityRef;
    /**
     * Read later by UserSwitchCallback to decide whether the switch listener is told about the new
     * user.
     */
    int loginType;
    /**
     * Title for the web login page, also passed to fetchOnekeyToken; loginWithModel does not set
     * it, so that path keeps whatever the previous entry stored.
     */
    int titleResId;
    /**
     * Consumed by deliverResult, which nulls it, so each entry call gets at most one result.
     */
    private ResultCallback4<UserModel> loginCallback;
    /**
     * Built in onOauthSuccess and delivered later by UserSwitchCallback, once the agreement step
     * has passed.
     */
    AlResult<UserModel> loginResult;
    /**
     * Set by deliverResult; onLoginComplete checks it and skips the phone-bind step when a result
     * has already gone out.
     */
    private boolean resultReported;
    /**
     * Set only by switchUserWithCallback; SwitchResultCallback calls it with OK once the
     * anti-fraud check ends in a login, registration or verify-needed result.
     */
    ResultCallback4<Void> switchCallback;
    /**
     * The user saveUser replaced: at a switch, UserSwitchCallback ends this one's session.
     */
    UserModel previousUser;

    static AccountLoginManager getInstance() {
        return INSTANCE;
    }

    /**
     * Opens OperateActivity with GameBoxFragment in a translucent theme; the action string (OAUTH
     * or SWITCH_USER) tells the fragment which operation to relay.
     */
    private void startOauthActivity(Activity activity, String oauthType) {
        AbsActivity.builder(activity, OperateActivity.class)
                .fragment(GameBoxFragment.class)
                .withString("LoginRelayFragment.KEY_ACTION_OAUTH", oauthType)
                .themeRes(ResHelper.getStyleId("m4399.Operate.Theme.Activity.Translucent"))
                .start();
    }

    /**
     * Starts the quick-login branch with a fresh OneKeyLogin; OauthCheckCallback then uses quick
     * login if the third-party switch check succeeds, or falls back to retryWebLogin.
     */
    private void checkBindState(final Activity activity, final Dialog dialog,
                                final WebOauthApi oauthClient, final OauthModel oauth) {
        resultReported = false;
        final OneKeyLogin oneKeyLogin = new OneKeyLogin();
        oneKeyLogin.checkThirdLoginSwitch(
                new OauthCheckCallback(this, oneKeyLogin, activity, dialog, oauth, oauthClient));
    }

    /**
     * Stores an OK result for UserSwitchCallback to deliver later and saves the user before
     * anything else. With a cloud config it returns right after saving, so it never reaches the
     * report retries or the preparation chain.
     */
    void onOauthSuccess(OauthModel modelOauth) {
        UserModel userModel = modelOauth.userModel;
        loginResult = new AlResult<>(AlResult.OK, modelOauth.userModel);
        saveUser(userModel);

        if (OperateCenter.getInstance().getConfig().isForCloud()) {
            return;
        }
        // Retries pending protocol and agreement reports before preparation starts.
        ProtocolAgreement.retryPendingReport();
        GameProtocol.retryAgree();

        // SwitchAccountCallback resumes the anti-fraud watch and checks the new user once
        // preparation reports back.
        LoginPreparation.start(new SwitchAccountCallback(this, userModel));
    }

    /**
     * Returns without calling the callback when the activity has been collected or is no longer
     * alive; otherwise checkPayReady decides when the callback runs.
     */
    void showAgreement(@NonNull ResultCallback4<Void> callback) {
        Activity activity = activityRef.get();
        if (!PackageChecker.isActivityAlive(activity)) {
            return;
        }

        OperateFacade.getInstance().checkPayReady(activity, callback);
    }

    /**
     * The order matters: getUser is read before setUser, because afterwards it would return the
     * new user and previousUser would lose the account being replaced.
     */
    private void saveUser(UserModel userModel) {
        previousUser = SdkFacade.getInstance().getUser();
        SdkFacade.getInstance().setUser(userModel);
        AccountHistory.saveAccount(userModel.name);
    }

    /**
     * Maps the raw code to a public state. For example, 200 gives 16 with success taken from the
     * result, 607 stays 607 and is always reported as failed, and 500 becomes 25. Observers are
     * notified only when a callback was present.
     */
    void deliverResult(AlResult<UserModel> result) {
        if (loginCallback != null) {
            resultReported = true;

            UserModel data = result.data();
            int code = result.code();

            int state;
            if (code == 0 || code == 200 || code == 100) {
                state = 16;
            } else if (code == 22 || code == 18 || code == 20 || code == 23 || code == 26 ||
                    code == 607 || code == 608) {
                state = result.code();
            } else {
                state = 25;
            }

            // The field is cleared before the call, so a deliverResult reached from inside the
            // callback finds null and only logs.
            ResultCallback4<UserModel> callback = loginCallback;
            loginCallback = null;

            // 607 and 608 count as failure even when the source result succeeded.
            boolean success = state != 607 && state != 608 && result.success();

            callback.onResult(new AlResult<>(state, success, result.message(), data));

            // Observable.notifyObservers does nothing unless setChanged was called first;
            // observers receive the UserModel, which is an empty model on the failure paths.
            setChanged();
            notifyObservers(data);
        } else {
            // Reached when no entry method stored a callback or the result was already delivered.
            Logger2.errorValue("WARNING: Login callback is NULL!");
        }
    }

    /**
     * validateLoginUrl chooses a usable URL from the main and backup addresses. On success the web
     * login opens with it; otherwise its failure becomes the login result. The progress dialog is
     * dismissed in both cases, after the page launch or the delivery.
     */
    final void retryWebLogin(final Activity activity, final Dialog dialog, String mainUrl,
                             String backupUrl, WebOauthApi webOauth) {
        webOauth.validateLoginUrl(mainUrl, backupUrl, new ResultCallback4<String>() {
            @Override
            public void onResult(AlResult<String> result) {
                if (result.success()) {
                    openWebLogin(activity, result.data());
                } else {
                    AlResult<UserModel> loginResult = new AlResult<>(result);
                    deliverResult(loginResult);
                }
                dismissDialog(activity, dialog);
            }
        });
    }

    /**
     * Skips dismissal when the activity is gone, and swallows exceptions from dismiss so a
     * torn-down window cannot crash the flow.
     */
    void dismissDialog(Activity activity, Dialog dialog) {
        if (PackageChecker.isActivityAlive(activity) && dialog != null)
            try {
                if (dialog.isShowing())
                    dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * LoginWebFragment opens in OperateActivity, titled by the titleResId the current entry method
     * set.
     */
    final void openWebLogin(Activity activity, String mainUrl) {
        HtmlFragment.newBuilder()
                .setFragmentClass(LoginWebFragment.class)
                .setTitleRes(titleResId)
                .setEntryUrl(mainUrl)
                .startIn(activity, OperateActivity.class);
    }

    /**
     * Any Throwable, including a failed inflate or banner setup, is swallowed, so the greeting
     * never disturbs the login that has just finished.
     */
    void showGreeting(UserModel userModel) {
        try {
            final TextView greetingView =
                    (TextView) AppContext.inflate(ResHelper.getLayoutId("m4399_ope_banner_login_greeting"));
            // The layout is inflated first, but an empty greeting returns before any banner is
            // built or scheduled.
            if (TextUtils.isEmpty(userModel.greeting)) {
                return;
            }
            greetingView.setText(userModel.greeting);
            // Runs once, because the listener removes itself. A greeting that wraps to two or more
            // lines is left-aligned; returning false cancels this frame so the next draw uses the
            // new gravity.
            greetingView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @SuppressLint("RtlHardcoded")
                @Override
                public boolean onPreDraw() {
                    greetingView.getViewTreeObserver().removeOnPreDrawListener(this);
                    if (greetingView.getLineCount() > 1) {
                        greetingView.setGravity(Gravity.LEFT);
                    }
                    return false;
                }
            });
            final BannerWindow banner =
                    BannerWindow.create()
                            .setView(greetingView)
                            .setGravity(Gravity.TOP | Gravity.CENTER)
                            .setWindowAnimations(16973828)
                            .setWidth((int) ResHelper.getDimension(ResHelper.getDimenId("m4399_ope_login_banner_width")));
            // The banner appears 1000 ms later and stays for 3000 ms. The view is not attached yet,
            // so its own post queue would wait for the attach; the main looper runs it instead.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    banner.show(false).dismissAfter(3000L);
                }
            }, 1000);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Posts the common parameters plus the current user's state and the login-window key; the
     * response is parsed into AgreementInfo and handed to the callback asynchronously.
     */
    void fetchLoginLabels(ResultCallback4<AgreementInfo> callback) {
        ChainedMap data = SdkFacade.getInstance().getCommonParams();
        data.put("state", SdkFacade.getInstance().getUser().state);
        data.put("key", "sdk_login_window");
        HttpRequestBuilder.post()
                .setUrl("https://m.sdkapi.example/openapiv2/label-index.html")
                .addBodyParams(data)
                .executeAsync(AgreementInfo.class, callback);
    }

    /**
     * Account login.
     *
     * @param activity  client
     * @param loginType login reason
     * @param callback  result listener
     */
    void login(final Activity activity, int loginType, ResultCallback4<UserModel> callback) {
        // Entry point for a normal login; every field the later callbacks read is reset here
        // before any request starts.
        this.resultReported = false;
        this.activityRef = new WeakReference<>(activity);

        this.loginType = loginType;
        this.titleResId = ResHelper.getStringId("m4399_ope_account_login");
        this.loginCallback = callback;

        // The dialog is dismissed in every branch: at once on failure, on a valid user or on a
        // game-box handoff, and later by retryWebLogin or BindSuccessCallback on the quick and web
        // paths.
        final ProgressDialog progressDialog = ProgressDialog.show(activity,
                ResHelper.getStringId("m4399_ope_loading"));

        final WebOauthApi oauthClient = new WebOauthApi();
        oauthClient.requestOauthAccounts(true, new ResultCallback4<OauthModel>() {
            @Override
            public void onResult(AlResult<OauthModel> result) {
                // A failed account request becomes the login result directly, with the OAuth
                // payload converted to a UserModel result.
                if (!result.success()) {
                    AlResult<UserModel> loginResult = new AlResult<>(result);
                    deliverResult(loginResult);
                    dismissDialog(activity, progressDialog);
                    return;
                }

                OauthModel oauth = result.data();

                // Unlike the switch methods, login short-circuits here: the oauth result is
                // re-wrapped with code 20 and goes through onOauthResult, which validates the user
                // model again.
                if (oauth.userValid()) {
                    // The user is already logged in.
                    onOauthResult(new AlResult<>(20, result.success(),
                            result.message(), result.data()));
                    dismissDialog(activity, progressDialog);
                    return;
                }

                // A labelled block, so the intercept branch can break out without reaching the
                // quick and web choices below.
                launchGameBox: {
                    // With interception on, login always goes to the game box: its OAuth activity
                    // when the game center is installed, otherwise the configured box login URL.
                    if (SdkFacade.getInstance().getCachedData().sdkGlobal.shouldIntercept) {
                        if (PackageChecker.isGameCenterInstalled()) {
                            startOauthActivity(activity, "com.m4399.gamecenter.action.OAUTH");
                        } else {
                            new GameLauncher().launchGameUrl(activity,
                                    GameLauncher.getConfig().boxLoginUrl, false,
                                    ResHelper.getStringId("m4399_ope_game_box_from_login"));
                        }
                        dismissDialog(activity, progressDialog);
                        break launchGameBox;
                    }

                    // Quick or web login is used when the game center is missing or launchGamebox
                    // is off; otherwise the game center's OAuth activity handles login.
                    if (!PackageChecker.isGameCenterInstalled() ||
                            !SdkFacade.getInstance().getCachedData().sdkGlobal.launchGamebox) {
                        if (isQuickLoginEnabled()) {
                            checkBindState(activity, progressDialog, oauthClient, oauth);
                        } else {
                            retryWebLogin(activity, progressDialog, oauth.webMainUrl,
                                    oauth.webBackupUrl, oauthClient);
                        }
                    } else {
                        startOauthActivity(activity, "com.m4399.gamecenter.action.OAUTH");
                        dismissDialog(activity, progressDialog);
                    }
                }
            }
        });
    }

    /**
     * Afterwards isQuickLoginEnabled is false unless the stored login type is phone or quick.
     */
    void clearQuickLogin() {
        Prefs.putBoolean(QUICK_LOGIN_KEY, false);
    }

    /**
     * The stored login type takes priority over the flag. For example, "quick" gives true even
     * after clearQuickLogin, while the default "4399" with the flag cleared gives false.
     */
    boolean isQuickLoginEnabled() {
        // 手机号和便捷登录默认使用一键登录。
        String loginType = Prefs.getString("key_login_type", "4399");
        if ("phone".equals(loginType) || "quick".equals(loginType)) {
            return true;
        }
        return Prefs.getBoolean(QUICK_LOGIN_KEY, true);
    }

    /**
     * User switching
     *
     * @param activity  client
     * @param loginType login Reason
     * @param callback  result listener
     */
    void switchUser(final Activity activity, int loginType, ResultCallback4<UserModel> callback) {
        // Same setup as login but titled for switching. The intercept check comes first, so the
        // intercept and game-box branches show no dialog and make no account request.
        this.resultReported = false;
        this.activityRef = new WeakReference<>(activity);

        this.loginType = loginType;
        this.titleResId = ResHelper.getStringId("m4399_ope_account_switch");
        this.loginCallback = callback;

        if (SdkFacade.getInstance().getCachedData().sdkGlobal.shouldIntercept) {
            if (PackageChecker.isGameCenterInstalled()) {
                startOauthActivity(activity, "com.m4399.gamecenter.action.SWITCH_USER");
            } else {
                new GameLauncher().launchGameUrl(activity, GameLauncher.getConfig().boxSwitchUrl,
                        false, ResHelper.getStringId("m4399_ope_game_box_from_switch"));
            }
            return;
        }

        if (!PackageChecker.isGameCenterInstalled() ||
                !SdkFacade.getInstance().getCachedData().sdkGlobal.launchGamebox) {
            final ProgressDialog progressDialog = ProgressDialog.show(activity,
                    ResHelper.getStringId("m4399_ope_loading"));

            final WebOauthApi oauthClient = new WebOauthApi();
            // Requests accounts with false instead of true and has no valid-user shortcut, so a
            // switch always goes through quick or web login.
            oauthClient.requestOauthAccounts(false, new ResultCallback4<OauthModel>() {
                @Override
                public void onResult(AlResult<OauthModel> result) {
                    if (result.success()) {
                        OauthModel oauth = result.data();

                        if (isQuickLoginEnabled()) {
                            checkBindState(activity, progressDialog, oauthClient, oauth);
                        } else {
                            retryWebLogin(activity, progressDialog, oauth.webMainUrl, oauth.webBackupUrl,
                                    oauthClient);
                        }
                    } else {
                        AlResult<UserModel> loginResult = new AlResult<>(result);
                        deliverResult(loginResult);
                        dismissDialog(activity, progressDialog);
                    }
                }
            });
        } else {
            startOauthActivity(activity, "com.m4399.gamecenter.action.SWITCH_USER");
        }
    }

    /**
     * 用户切换，并提供切换回调；
     *
     * @param activity       上下文
     * @param loginType      登录类型
     * @param callback       登录回调
     * @param switchCallback 切换回调
     */
    void switchUserWithCallback(final Activity activity, int loginType,
                                ResultCallback4<UserModel> callback, ResultCallback4<Void> switchCallback) {
        // Identical to switchUser except that it also stores switchCallback for
        // SwitchResultCallback to call.
        this.resultReported = false;
        this.activityRef = new WeakReference<>(activity);

        this.loginType = loginType;
        this.titleResId = ResHelper.getStringId("m4399_ope_account_switch");
        this.loginCallback = callback;
        this.switchCallback = switchCallback;

        if (SdkFacade.getInstance().getCachedData().sdkGlobal.shouldIntercept) {
            if (PackageChecker.isGameCenterInstalled()) {
                startOauthActivity(activity, "com.m4399.gamecenter.action.SWITCH_USER");
            } else {
                new GameLauncher().launchGameUrl(activity, GameLauncher.getConfig().boxSwitchUrl,
                        false, ResHelper.getStringId("m4399_ope_game_box_from_switch"));
            }
            return;
        }

        if (!PackageChecker.isGameCenterInstalled() ||
                !SdkFacade.getInstance().getCachedData().sdkGlobal.launchGamebox) {
            final ProgressDialog progressDialog = ProgressDialog.show(activity,
                    ResHelper.getStringId("m4399_ope_loading"));

            final WebOauthApi oauthClient = new WebOauthApi();
            oauthClient.requestOauthAccounts(false, new ResultCallback4<OauthModel>() {
                @Override
                public void onResult(AlResult<OauthModel> result) {
                    if (result.success()) {
                        OauthModel oauth = result.data();

                        if (isQuickLoginEnabled()) {
                            checkBindState(activity, progressDialog, oauthClient, oauth);
                        } else {
                            retryWebLogin(activity, progressDialog, oauth.webMainUrl, oauth.webBackupUrl,
                                    oauthClient);
                        }
                    } else {
                        AlResult<UserModel> loginResult = new AlResult<>(result);
                        deliverResult(loginResult);
                        dismissDialog(activity, progressDialog);
                    }
                }
            });
        } else {
            startOauthActivity(activity, "com.m4399.gamecenter.action.SWITCH_USER");
        }
    }

    /**
     * Auto-login from some user model
     */
    void loginWithModel(final Activity activity, UserModel userModel, int loginType,
                        ResultCallback4<UserModel> loginCallback) {
        // Auto-login from an existing model. It does not set titleResId, and an invalid model is
        // answered on the given callback without storing it, so loginCallback keeps its previous
        // value in that case.
        resultReported = false;
        this.activityRef = new WeakReference<>(activity);

        if (!userModel.isValid()) {
            loginCallback.onResult(new AlResult<>(AlResult.BAD, userModel));
            return;
        }
        this.loginType = loginType;
        this.loginCallback = loginCallback;

        WebOauthApi api = new WebOauthApi();
        // OauthValidateCallback either goes to the agreement step or clears the account and
        // delivers an empty user.
        api.requestOauth(userModel, new OauthValidateCallback(this, activity));
    }

    /**
     * Three outcomes: no payload delivers an empty user; an invalid user ends the current session,
     * keeps auto-login and delivers an empty user; a valid user goes on to onOauthSuccess.
     */
    void onOauthResult(AlResult<OauthModel> result) {
        OauthModel oauthModel = result.data();
        if (oauthModel == null) {
            deliverResult(new AlResult<>(result, new UserModel()));
        } else if (!oauthModel.userModel.isValid()) {
            AccountUtils.persistAccount(SdkFacade.getInstance().getUser(), false);
            deliverResult(new AlResult<>(result, new UserModel()));
        } else {
            onOauthSuccess(oauthModel);
        }
    }

    /**
     * Called from SwitchResultCallback after the anti-fraud check. If a result was already
     * delivered, only the floating popup is refreshed; otherwise phone binding runs, and
     * PhoneBindCallback continues to the agreement.
     */
    void onLoginComplete() {
        if (resultReported) {
            // The login result has already been delivered.
            SdkFacade.getInstance().getFabController().refreshPopup(false);
            return;
        }
        LoginBindPhone.startBindPhone(activityRef.get(), new PhoneBindCallback(this));
    }
}
