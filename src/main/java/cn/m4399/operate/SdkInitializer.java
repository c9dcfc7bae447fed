/*
 * Drives SDK start-up through the static initState, which moves from idle to initializing to
 * initialized. init refuses re-entry while a run is active, and reuses a finished run when the
 * game key matches. Otherwise startInit configures the core once, loads the native library and
 * calls SdkFacade.init. On success outside cloud mode, it chains an upgrade check, then a
 * maintenance notice, then post-init work, and finally an account check. finishInit marks the
 * state initialized and notifies the global init listener, and later calls are ignored.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.account.InterceptPopup;
import cn.m4399.operate.account.onekey.main.OneKeyLoginManager;
import cn.m4399.operate.flavor.pad.PaidChecker;
import cn.m4399.operate.main.upgrade.UpgradeChecker;
import cn.m4399.operate.main.upgrade.UpgradeModel;
import cn.m4399.operate.provider.ProviderConfig;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.NetworkAgent;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class SdkInitializer {
    private static final int STATE_IDLE = 0;
    private static final int STATE_INITIALIZING = 1;
    private static final int STATE_INITIALIZED = 2;
    /**
     * Shared across all callers; it returns to idle only in the cloud-mode failure branch.
     */
    protected static int initState = STATE_IDLE;
    private static final int MAX_LEGACY_API_LEVEL = 27;
    /**
     * Host pairs and the check URL are handed to domain recovery; each switch it makes is reported
     * as a "net.domain_recovery" event.
     */
    private static final String[][] SERVER_HOSTS = {
            {"m.api-main.example", "ext-sdk.api-alt.example"},
            {"apps.portal.example", "ext-fcm.fcm-alt.example"},
            {"sdk-tj.img-main.example", "ext-tj-sdk.api-alt.example"},
            {"ptlogin.portal.example", "extlogin.portal.example"},
    };
    private static final String[] CHECK_URLS = {
            "https://m.api-main.example/resource/openapiv2/check.html",
    };
    /**
     * Guards only configureSdkCore, independently of initState; once true, later inits skip
     * configuration even after a failed run.
     */
    private static boolean sInitialized = false;

    static {
        // Runs on class load, before any init call.
        AppContext.init(SdkFacade.sdkPackage, "release");
    }

    public static boolean isInitialized() {
        return initState == STATE_INITIALIZED;
    }

    public static void finishInit(boolean succeed, User user) {
        // Only the first call marks completion and notifies; repeated completions are dropped.
        if (isInitialized()) {
            return;
        }

        initState = STATE_INITIALIZED;
        notifyInitFinished(succeed, user);
    }

    public static void init(final Activity activity, final OperateConfig config) {
        // A concurrent call is dropped with a log and receives no callback.
        if (initState == STATE_INITIALIZING) {
            Logger2.debugValue(SdkFacade.sdkPackage + " is initializing, refuse this time!!!");
            return;
        }

        if (initState == STATE_INITIALIZED) {
            String initedKey = SdkFacade.getInstance().getCachedData().gameKey;
            Logger2.debugFormat(SdkFacade.sdkPackage + " %s had initialized, while current is %s",
                    initedKey, config.getGameKey());
            // Same game key: reuse the finished initialization.
            if (initedKey.equals(config.getGameKey())) {
                // The newest activity is recorded, and the current user's validity is reported
                // without reinitializing; a different key falls through and starts over.
                SdkFacade.getInstance().rememberActivity(activity);
                UserModel user = SdkFacade.getInstance().getUser();
                notifyInitFinished(user.isValid(), user.toUser());
                return;
            }
        }
        // Set before startInit, so calls arriving while start-up runs are refused.
        initState = STATE_INITIALIZING;

        startInit(activity, config);
    }

    private static void startInit(final Activity activity, final OperateConfig config) {
        configureSdkCore(activity, config);

        disableHiddenApiWarning();

        // Without the native library, init ends at once with failure and an empty user.
        if (!loadNativeLib()) {
            finishInit(false, new User());
            return;
        }

        ApiHost.initPayApi();

        // Initialize this sdk.
        final SdkFacade sdk = SdkFacade.getInstance();
        sdk.init(activity, new ResultCallback4<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                if (result.success()) {
                    // check sdk configs if allowed.
                    if (config.isCheckEnable() && !config.isForCloud()) {
                        SdkLinter checker = new SdkLinter(activity.getApplicationContext(),
                                config.isDebugEnabled(), sdk.getCachedData().linterConfig);
                        checker.runChecks(activity);
                    } else {
                        Logger2.debugValue("EXAMPLE OPERATE WARNING: sdk checker disabled, check " +
                                "developer guide carefully...");
                    }

                    // In cloud mode, success still finishes with false and an empty user, and the
                    // upgrade and notice chain is skipped.
                    if (config.isForCloud()) {
                        finishInit(false, new User());
                    } else {
                        checkUpgrade(activity, SdkFacade.getInstance().getCachedData());
                    }
                } else {
                    // Initialize failed.
                    if (config.isForCloud()) {
                        ToastUtils.show(ResHelper.getStringId("m4399_ope_pay_cloud_error_init"));
                        // Resetting to idle here allows a later retry; notifyInitFinished is
                        // called directly, so the state is not marked initialized.
                        initState = STATE_IDLE;
                        notifyInitFinished(false, new User());
                    } else {
                        ToastUtils.show(ResHelper.getStringId("m4399_ope_init_config_error"));
                        // Outside cloud mode, a failed init exits the app and then marks init as
                        // finished.
                        AppUtils.exitApp(sdk.getActivity());
                        finishInit(false, new User());
                    }
                }
            }
        });
    }

    private static void notifyInitFinished(boolean succeed, User user) {
        // Every completion goes through the global listener held by OperateCenter.
        OperateCenter.getInstance().getOnInitGlobalListener().onInitFinished(succeed, user);
    }

    /**
     * Public and idempotent, so it can run before init; later calls return immediately.
     */
    public static void configureSdkCore(Activity activity, OperateConfig config) {
        if (sInitialized) {
            return;
        }

        Logger2.debugValue(config);
        AppContext.Settings2 settings = new AppContext.Settings2(activity.getApplicationContext());
        settings.setGameKey(config.getGameKey())
                .setPackageName(SdkFacade.sdkPackage)
                .setAppName(ResHelper.getString(
                                ResHelper.getStringId("m4399_ope_init_prompt_sdk_name")))
                .setSdkVersion(SdkFacade.getSdkVersion())
                .setBuildType("release")
                .setModule("operate")
                .setAgentInfo(buildAgentInfo())
                .setUserAgent(OneKeyLoginManager.getInstance().getUserAgentRequest())
                .setThemeId(16973834)
                .setEnterAnim(ResHelper.getAnimId("m4399_ope_support_slide_in_right"))
                .setExitAnim(ResHelper.getAnimId("m4399_ope_support_slide_out_left"))
                .setPopEnterAnim(ResHelper.getAnimId("m4399_ope_support_slide_in_left"))
                .setPopExitAnim(ResHelper.getAnimId("m4399_ope_support_slide_out_right"))
                .setAnimStyle(ResHelper.getStyleId("m4399.Anim.Slide"))
                .setCompatNotch(config.compatNotch())
                .setStatusBarImmersive(true)
                .setDomainRecovery(SERVER_HOSTS, CHECK_URLS, new DomainRecovery.DomainChangeListener() {
                    @Override
                    public void onDomainChanged(String prev, String current) {
                        new ErrorReporter()
                                .event("net.domain_recovery")
                                .param("prev", prev)
                                .param("current", current).report();
                    }
                });
        AppContext.install(settings);
        // Crashes from the SDK's code are kept from now on; those of earlier runs are sent.
        CrashHandler.install();

        // Provide the current user information.
        AppContext.setUserInfoProvider(new AppContext.UserInfoProvider() {
            @Override
            public String name() {
                return SdkFacade.getInstance().getUser().name;
            }

            @Override
            public String getUid() {
                return SdkFacade.getInstance().getUser().uid;
            }

            @Override
            public String getState() {
                return SdkFacade.getInstance().getUser().state;
            }
        });

        // Set last, so an exception thrown earlier leaves configuration to be retried on the next
        // call.
        sInitialized = true;
    }

    private static void checkUpgrade(final Activity activity, final ProviderConfig config) {
        if (config.upgrade.enabled) {
            // Check for updating.
            UpgradeChecker.check(new ResultCallback4<UpgradeModel>() {
                @Override
                public void onResult(AlResult<UpgradeModel> result) {
                    int code = result.code();
                    // Code 200 with data that is ok shows the upgrade dialog and then the notice
                    // once it is dismissed; 200 without ok, 610 and 10501 go straight to the
                    // notice; any other code only logs, so the notice and post-init steps are not
                    // started from here.
                    if (code == 200) {
                        // APP is outdated, showing upgrade dialog.
                        if (result.data().isOk()) {
                            UpgradeChecker.showUpgradeDialog(result.data(),
                                    new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            showNotice(activity, config);
                                        }
                                    });
                        } else {
                            showNotice(activity, config);
                        }
                    } else if (code == 610 || code == 10501) {
                        showNotice(activity, config);
                    } else {
                        Logger2.debugFormat("Quick check upgrade failed: %s", result.message());
                    }
                }
            });
        } else {
            showNotice(activity, config);
        }
    }

    private static void showNotice(final Activity activity, final ProviderConfig config) {
        // Both the enabled and showMaintain flags must be set; otherwise post-init runs
        // immediately.
        if (config.notice.enabled && config.notice.showMaintain) {
            MaintainDialog dialog = new MaintainDialog(activity, config.notice.link,
                    config.notice.title, config.notice.closable);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    runPostInit(activity);
                }
            });
            dialog.show();
        } else {
            runPostInit(activity);
        }
    }

    private static void runPostInit(final Activity activity) {
        PaidChecker.saveGamePackage(activity);
        PaidChecker.launch(activity, new ResultCallback4<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                // Runs whatever result PaidChecker delivers.
                checkAccount(activity);

                SdkFacade sdk = SdkFacade.getInstance();

                // Start heartbeat
                HeartbeatMonitor monitor = new HeartbeatMonitor();
                monitor.start();

                if (sdk.getCachedData().payConfig.enabled) {
                    AppContext2.getInstance().release();
                }
            }
        });
    }

    private static void checkAccount(final Activity activity) {
        SdkFacade.getInstance().login(activity, new ResultCallback4<UserModel>() {
            @Override
            public void onResult(AlResult<UserModel> result) {
                // An invalid user ends init with failure and shows the intercept popup; a valid
                // user triggers nothing further here.
                boolean shouldIntercept = !result.data().isValid();

                if (shouldIntercept) {
                    finishInit(false, new User());
                    InterceptPopup.showIntercept(activity);
                }
            }
        });
    }

    private static NetworkAgent buildAgentInfo() {
        // Each preference defaults to 0, which leaves the base string unchanged.
        int serverEnv = Prefs.getInt("server_environment_key", 0);
        int serverBranch = Prefs.getInt("server_branch_key", 0);
        int notifyEnv = Prefs.getInt("fcm_environment_key", 0);

        String info = "Exampleandroid ExampleOperateSDK";
        if (serverEnv == 1) {
            info += " Environment:Test";
        } else if (serverEnv == 2) {
            info += " Environment:Lct";
        } else if (serverEnv == 3) {
            info += " Environment:Gray";
        }
        // The branch suffix is appended even without an environment tag: serverEnv 1, branch 2 and
        // notifyEnv 0 give "Exampleandroid ExampleOperateSDK Environment:Test-y", while serverEnv
        // 0 with branch 1 gives "...SDK-x".
        if (serverBranch == 1) {
            info += "-x";
        } else if (serverBranch == 2) {
            info += "-y";
        }

        if (notifyEnv == 1) {
            info += " Environment:fcm_test";
        } else if (notifyEnv == 2) {
            info += " Environment:fcm_beiyong";
        } else if (notifyEnv == 3) {
            info += " Environment:fcm_lct";
        }

        return new NetworkAgent(info);
    }

    /**
     * Disable hidden api warning dialogs on newer Android versions.
     */
    @SuppressLint("PrivateApi, DiscouragedPrivateApi, SoonBlockedPrivateApi, DiscouragedPrivateApi")
    private static void disableHiddenApiWarning() {
        try {
            // Only above API level 27; it marks ActivityThread's hidden-API warning as already
            // shown, and any reflection failure is silently ignored.
            if (DeviceInfo.sdkInt > MAX_LEGACY_API_LEVEL) {
                Class<?> parserClass = Class.forName("android.content.pm.PackageParser$Package");
                Constructor<?> constructor = parserClass.getDeclaredConstructor(String.class);
                constructor.setAccessible(true);

                Class<?> clazz = Class.forName("android.app.ActivityThread");
                Method currentActivityThread = clazz.getDeclaredMethod("currentActivityThread");
                currentActivityThread.setAccessible(true);
                Object activityThread = currentActivityThread.invoke(null);
                Field mHiddenApiWarningShown = clazz.getDeclaredField("mHiddenApiWarningShown");
                mHiddenApiWarningShown.setAccessible(true);
                mHiddenApiWarningShown.setBoolean(activityThread, true);
            }
        } catch (Throwable ignore) {
        }
    }

    private static boolean loadNativeLib() {
        try {
            // Any Throwable, such as a missing library, is logged and turned into a false result.
            System.loadLibrary("m4399OperateSDKNative");
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }
}
