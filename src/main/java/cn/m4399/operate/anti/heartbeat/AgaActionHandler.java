/*
 * Turns anti-addiction popup configs into dialogs, banners and a tip dialog, and runs the action
 * named by each tapped button. Configs sit in a params map under popup keys. dispatchKeyAction
 * hands most kinds to the OperateCallback, while dispatchClickAction, reached through the
 * new_popups action, shows the view itself. Every button goes through runBubbleAction or
 * runFvAction into performAction, which switches on the action string. Shared fields hold the main
 * dialog, the banner, the tip dialog and two activity-bound loading dialogs, and each main-dialog
 * show method calls resetDialogs first. isLoginMode, set via setLoginMode, picks the FV status
 * type after face verification.
 */
package cn.m4399.operate.anti.heartbeat;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import cn.m4399.operate.AppUtils;
import cn.m4399.operate.BannerWindow;
import cn.m4399.operate.ButtonConfig;
import cn.m4399.operate.CheckDialogInfo;
import cn.m4399.operate.CloseCenterHelper;
import cn.m4399.operate.DialogInfo;
import cn.m4399.operate.FaceVerifyBubble;
import cn.m4399.operate.FaceVerifyListener;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.LinkConfig;
import cn.m4399.operate.Logger2;
import cn.m4399.operate.NoticeItem;
import cn.m4399.operate.NoticeModel;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateFacade2;
import cn.m4399.operate.PackageChecker;
import cn.m4399.operate.PageConfig;
import cn.m4399.operate.PopupConfigResponse;
import cn.m4399.operate.PopupInfo;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.SdkInitializer;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.User;
import cn.m4399.operate.account.AccountManager;
import cn.m4399.operate.account.AccountResultChecks;
import cn.m4399.operate.component.ActionRouter;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.extension.ics.CustomerServiceFragment;
import cn.m4399.operate.fv.FVActionButton;
import cn.m4399.operate.fv.FVBaseDialog;
import cn.m4399.operate.fv.FVDialogInfo;
import cn.m4399.operate.fv.FVNarrativeDialog;
import cn.m4399.operate.fv.FVNarrativeInfo;
import cn.m4399.operate.fv.FVPopupInfo;
import cn.m4399.operate.fv.FVStatusProvider;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ProgressDialog;

import java.util.Map;

/**
 * AGA 行为链路调度入口, 接入防沉迷行为及 FV 流程的交互分发: AGA 弹窗, 气泡, 强弹, 游戏内拦截弹窗(AGA 与 FV)等
 */
class AgaActionHandler {
    /**
     * Receives each popup kind that dispatchKeyAction hands off, plus onSessionUpdate when an exit
     * closes the FV flow.
     */
    private final OperateCallback actionListener;
    /**
     * 当前主任务相关视图, 用于配合任务链来清理视图.
     */
    private Dialog currentDialog;
    /**
     * Loading dialog for the exit_popup check. progressActivity records the activity it was built
     * for, so a call from another activity builds a new dialog instead of reusing one tied to an
     * old window.
     */
    private ProgressDialog progressDialog;
    private Activity progressActivity;
    /**
     * Follows the same activity-bound reuse rule as progressDialog, but for the face verification
     * call in verifyIdentity. Unlike the other loading dialog, it is package-visible.
     */
    ProgressDialog verifyProgressDialog;
    private Activity verifyProgressActivity;
    /**
     * Non-null while a tip dialog is up. showTipDialog uses this to show at most one at a time,
     * and dismissTipDialog clears it so the next call can create a new one.
     */
    private AntiProgressDialog tipDialog;
    /**
     * 游戏内气泡引导视图
     */
    BannerWindow bubble;
    /**
     * Pixel size of 100dp. resetDialogs computes it once and keeps it; it stays 0 until the first
     * reset.
     */
    private int minWidth;
    /**
     * 标记当前 FV 流程属于登录流程或者进入游戏流程
     */
    boolean isLoginMode;

    /**
     * The callback is fixed for the life of the handler. dispatchKeyAction, fv_exit_popup and the
     * exit_popup check call it directly.
     */
    AgaActionHandler(OperateCallback actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Sends CloseDialog.closeAction from the given activity. showAgaDialog calls this after
     * resetDialogs and before building its own dialog.
     */
    private void sendCloseBroadcast(Activity activity) {
        activity.sendBroadcast(new Intent(CloseDialog.closeAction));
    }

    /**
     * Exceptions from dismiss are printed and swallowed. The field is cleared only after dismiss
     * returns normally, so a throwing dismiss leaves tipDialog set, and showTipDialog then keeps
     * refusing to create another.
     */
    private void dismissTipDialog() {
        try {
            if (this.tipDialog != null) {
                this.tipDialog.dismiss();
                this.tipDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 按配置键分发 AGA 返回的弹窗, 气泡, big dialog.
     *
     * @param params AGA 其他附加参数
     * @param key    实际配置键
     */
    private void dispatchKeyAction(Map<String, Object> params, String key) {
        // Read up front but used only by the visitor dialog branch.
        Activity activity = SdkFacade.getInstance().getActivity();

        // A null map or a missing key returns quietly. A key mapped to null, or to a type not
        // tested below, also does nothing because no instanceof test matches.
        if (params == null || !params.containsKey(key)) {
            return;
        }

        Object data = params.get(key);
        // Every branch except the NoticeModel banner first calls setPaused(true) on the anti-fraud
        // component. Blocking popups therefore pause it, while a banner leaves it running.
        if (data instanceof PageConfig) {  // 强弹
            SdkFacade.getInstance().getAntiFraud().setPaused(true);
            actionListener.onOrderResult(((PageConfig) data), params);
        } else if (data instanceof NoticeModel) {  // 气泡
            actionListener.onProfileResult((NoticeModel) data, params);
        } else if (data instanceof NoticeItem) { // Visitor dialog
            SdkFacade.getInstance().getAntiFraud().setPaused(true);
            // The visitor dialog is the one kind shown here rather than handed to the listener. It
            // gets a null primary dialog, so its pop_back only dismisses the visitor dialog and
            // re-shows nothing.
            showVisitorDialog(activity, null, params, (NoticeItem) data);
        } else if (data instanceof DialogInfo) { // big dialog
            SdkFacade.getInstance().getAntiFraud().setPaused(true);
            actionListener.onAccountResult(((DialogInfo) data), params);
        } else if (data instanceof CheckDialogInfo) {
            SdkFacade.getInstance().getAntiFraud().setPaused(true);
            actionListener.onPayResult(((CheckDialogInfo) data), params);
        }
    }

    /**
     * Prepares for a new main view. On the first call it caches minWidth; for example, at a
     * display density of 2.0, 100dp gives 200 pixels. It then dismisses the current main dialog
     * and the banner. The fields are not cleared here; the show methods overwrite them.
     */
    private void resetDialogs() {
        if (minWidth <= 0) {
            minWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, ResHelper.getResources().getDisplayMetrics());
        }

        if (currentDialog != null) {
            currentDialog.dismiss();
        }

        if (bubble != null) {
            bubble.dismiss();
        }
    }

    /**
     * Action path for AGA, visitor, prompt, check and banner buttons. It passes no verify URL and
     * request code 23 for any account switch.
     */
    private void runBubbleAction(Activity activity, Dialog primaryDialog, Dialog targetDialog, ButtonConfig config, Map<String, Object> params) {
        performAction(activity, primaryDialog, targetDialog, config.action, config.popupKey, null, params, 23);
    }

    /**
     * FV counterpart of runBubbleAction. It forwards the button's verifyUrl as the face
     * verification URL and uses request code 25 for account switching.
     */
    private void runFvAction(Activity activity, Dialog primaryDialog, Dialog targetDialog, FVActionButton config, Map<String, Object> params) {
        performAction(activity, primaryDialog, targetDialog, config.action, config.popupKey, config.verifyUrl, params, 25);
    }

    /**
     * primaryDialog is the dialog whose button was tapped, and targetDialog the one to return to.
     * clientKey is read only by face_detect and showKey only by new_popups. Any unknown action
     * hits default and does nothing. action must not be null, because a switch on a null String
     * throws NullPointerException.
     */
    private void performAction(Activity activity, Dialog primaryDialog, Dialog targetDialog, String action, String showKey, String clientKey,
            Map<String, Object> params, int fvAccountRequestCode) {
        switch (action) {
            default:
                break;
            // Steps back one level by closing the tapped dialog and re-showing the one it
            // replaced. For example, a prompt opened through new_popups from an AGA dialog gets
            // that AGA dialog as its target, so pop_back brings it back.
            case "pop_back":
                if (primaryDialog != null) {
                    primaryDialog.dismiss();
                }
                if (targetDialog != null) {
                    targetDialog.show();
                }
                break;
            case "switch_account":
                switchAccount(activity, primaryDialog, targetDialog, fvAccountRequestCode);
                break;
            case "exit_game":
                logoutAndExit(activity, primaryDialog, targetDialog);
                break;
            // Destroys the anti-fraud component, then exits the app through the SDK's current
            // activity rather than the captured one.
            case "kill_process":
                SdkFacade.getInstance().getAntiFraud().destroy();
                AppUtils.exitApp(SdkFacade.getInstance().getActivity());
                break;
            // Closes nothing until a fresh anti-fraud check answers; see verifyAndProceed.
            case "exit_popup":
                verifyAndProceed(activity, primaryDialog, targetDialog, params);
                break;
            // Skips the check that exit_popup makes. It also clears the session every time,
            // whereas exit_popup clears it only for a login or register result.
            case "fv_exit_popup":
                // 不验证, 直接关闭 fv 弹窗
                actionListener.onSessionUpdate(params);
                dismissDialogs(primaryDialog, targetDialog);
                AccountResultChecks.clearSession();
                SdkFacade.getInstance().getFabController().onSourceDismissed(FabController.ShowSource.FV);
                break;
            // The popup stored under showKey is shown first, with the tapped dialog passed along
            // as its return target. Only after that are the tapped and target dialogs dismissed.
            case "new_popups":
                dispatchClickAction(activity, primaryDialog, params, showKey);
                dismissDialogs(primaryDialog, targetDialog);
                break;
            // Starts guest authentication while leaving the tapped dialog open.
            case "wssfxx":
                AuthFlow.showGuestAuth(activity);
                break;
            // Opens the game box forum from the SDK's current activity, not the activity captured
            // with the dialog.
            case "go_to_gamebox":  // 打开游戏盒子
                new GameBoxLauncher()
                        .withTraceText(ResHelper.getStringId("m4399_ope_game_box_from_aga"))
                        .toGameForum()
                        .openOnUi(SdkFacade.getInstance().getActivity());
                break;
            // clientKey carries the button's verify URL. Through runBubbleAction it is always
            // null, which sends verifyIdentity straight to the maintain status.
            case "face_detect":
                verifyIdentity(primaryDialog, clientKey, params);
                break;
        }
    }

    /**
     * Runs the full exit sequence. SDK init is finished as failed with a blank User before logout,
     * the dialogs close before the anti-fraud component is destroyed, and the close broadcast goes
     * out last.
     */
    private void logoutAndExit(Activity activity, Dialog primaryDialog, Dialog targetDialog) {
        SdkInitializer.finishInit(false, new User());
        OperateCenter.getInstance().logout();
        dismissDialogs(primaryDialog, targetDialog);
        SdkFacade.getInstance().getAntiFraud().destroy();
        CloseCenterHelper.sendCloseBroadcast(activity);
    }

    /**
     * Shows a loading dialog, asks the anti-fraud component to check the current user, and closes
     * the popups only if the result is not an auth failure.
     */
    private void verifyAndProceed(Activity activity, Dialog primaryDialog, Dialog targetDialog, Map<String, Object> params) {
        // Created lazily on first use and reused afterwards while the activity stays the same;
        // a different activity gets a new one.
        if (progressDialog == null || progressActivity != activity) {
            progressDialog = new ProgressDialog(activity, ResHelper.getStringId("m4399_ope_loading"));
            progressActivity = activity;
        }
        progressDialog.show();
        SdkFacade.getInstance().getAntiFraud().checkAndShow(SdkFacade.getInstance().getUser(), true, false,
                new ResultCallback4<PopupConfigResponse>() {
                    @Override
                    public void onResult(AlResult<PopupConfigResponse> result) {
                        // Dismissed first on every result, so the loading dialog never outlives
                        // the callback.
                        progressDialog.dismiss();

                        // Only an auth failure keeps the dialogs. Any other result, including
                        // other kinds of failure, is treated as passing.
                        if (AccountResultChecks.isAuthFailed(result)) {
                            // 弹出 toast, 不关闭当前窗口
                            ToastUtils.show(result.message());
                        } else {
                            // The listener hears first, then both dialogs close. The session is
                            // cleared only for login or register results. The anti-fraud component
                            // is stopped here, whereas exit_game destroys it.
                            actionListener.onSessionUpdate(params);
                            dismissDialogs(primaryDialog, targetDialog);
                            if (AccountResultChecks.isLoginOrRegistered(result)) {
                                AccountResultChecks.clearSession();
                            }
                            SdkFacade.getInstance().getAntiFraud().stop();
                            SdkFacade.getInstance().getFabController().onSourceDismissed(FabController.ShowSource.FV);
                        }
                    }
                });
    }

    /**
     * Has two paths. An empty or null URL skips verification and asks FVStatusProvider for the
     * maintain status. Otherwise it shows a loading dialog and runs face verification with the app
     * key, the user's uid and the URL, then maps the result code to a status. Either way the
     * resulting FVDialogInfo goes to showFvDialog, which replaces the current main dialog.
     */
    private void verifyIdentity(DialogInterface dialogInterface, String urlStr, Map<String, Object> params) {
        if (TextUtils.isEmpty(urlStr)) {
            String status = FVStatusProvider.Key.maintain.name();
            // isLoginMode picks the login or play type. Set it through setLoginMode before a
            // face_detect button can be tapped.
            String showType = isLoginMode ? FVStatusProvider.Type.login.type : FVStatusProvider.Type.play.type;
            FVStatusProvider.checkStatus(dialogInterface, status, showType, new ResultCallback4<FVDialogInfo>() {
                @Override
                public void onResult(AlResult<FVDialogInfo> result) {
                    showFvDialog(result.data(), params);
                }
            });
            return;
        }

        Activity activity = SdkFacade.getInstance().getActivity();
        // Uses the same activity-bound reuse as progressDialog in verifyAndProceed, with its own
        // pair of fields.
        if (verifyProgressDialog == null || verifyProgressActivity != activity) {
            verifyProgressDialog = new ProgressDialog(activity, ResHelper.getStringId("m4399_ope_loading"));
            verifyProgressActivity = activity;
        }
        verifyProgressDialog.show();
        OperateFacade2.initAndLogin(activity, SdkFacade.getInstance().getCachedData().appKey,
                SdkFacade.getInstance().getUser().uid, urlStr, new FaceVerifyListener() {
                    @Override
                    public void onVerifyResult(int code, String msg, String customMsg) {
                        verifyProgressDialog.dismiss();

                        // Traced mapping: 184 only shows msg as a toast and leaves the dialogs as
                        // they are. 200 requests the success status, 201 the limit status, and any
                        // other code, for example 500, the fail status.
                        if (code == 184) {
                            ToastUtils.show(msg);
                        } else {
                            String status;
                            if (code == 200) {
                                status = FVStatusProvider.Key.success.name();
                            } else if (code == 201) {
                                status = FVStatusProvider.Key.limit.name();
                            } else {
                                status = FVStatusProvider.Key.fail.name();
                            }
                            String showType = isLoginMode ? FVStatusProvider.Type.login.type : FVStatusProvider.Type.play.type;
                            // The dialogInterface handed to FVStatusProvider is the tapped dialog,
                            // passed down from performAction as primaryDialog.
                            FVStatusProvider.checkStatus(dialogInterface, status, showType, new ResultCallback4<FVDialogInfo>() {
                                @Override
                                public void onResult(AlResult<FVDialogInfo> result) {
                                    showFvDialog(result.data(), params);
                                }
                            });
                        }
                    }
                });
    }

    /**
     * Null-tolerant dismissal of both levels, used by the actions that end the popup chain instead
     * of stepping back.
     */
    private void dismissDialogs(Dialog primaryDialog, Dialog targetDialog) {
        if (primaryDialog != null) {
            primaryDialog.dismiss();
        }

        if (targetDialog != null) {
            targetDialog.dismiss();
        }
    }

    /**
     * Logs in with confirmation under reqCode. The first callback closes both dialogs and reports
     * the FV source dismissed only on success; on failure it toasts the message and keeps them.
     * The second callback never closes dialogs.
     */
    private void switchAccount(Activity activity, Dialog primaryDialog, Dialog targetDialog, int reqCode) {
        AccountManager.loginWithConfirm(activity, reqCode, new ResultCallback4<UserModel>() {
            @Override
            public void onResult(AlResult<UserModel> result) {
                if (result.success()) {
                    dismissDialogs(primaryDialog, targetDialog);
                    SdkFacade.getInstance().getFabController().onSourceDismissed(FabController.ShowSource.FV);
                } else {
                    ToastUtils.show(result.message());
                }
            }
        }, new ResultCallback4<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                // Only a successful result reports the FV source dismissed; a failure is ignored.
                if (result.success()) {
                    SdkFacade.getInstance().getFabController().onSourceDismissed(FabController.ShowSource.FV);
                }
            }
        });
    }

    /**
     * Uses the same key lookup as dispatchKeyAction but shows each view directly instead of
     * calling the listener, and also handles the two FV kinds. primaryDialog becomes the return
     * target for prompt, visitor, check and narrative dialogs, while AGA, FV and banner views get
     * none. On this path only showFvDialog pauses the anti-fraud component.
     */
    private void dispatchClickAction(Activity activity, Dialog primaryDialog, Map<String, Object> params, String key) {
        if (params == null || !params.containsKey(key)) {
            return;
        }

        Object data = params.get(key);

        if (data instanceof PageConfig) { // 显示强弹 show prompt dialog
            showPromptDialog(((PageConfig) data), params, primaryDialog);
        } else if (data instanceof NoticeModel) { // 显示气泡
            showBubble((NoticeModel) data, params);
        } else if (data instanceof NoticeItem) { // show visitor dialog
            showVisitorDialog(activity, primaryDialog, params, (NoticeItem) data);
        } else if (data instanceof DialogInfo) { // show big dialog
            showAgaDialog(((DialogInfo) data), params);
        } else if (data instanceof CheckDialogInfo) {
            showConfirmDialog((CheckDialogInfo) data, params, primaryDialog);
        } else if (data instanceof FVDialogInfo) {  // Show FV dialog
            showFvDialog((FVDialogInfo) data, params);
        } else if (data instanceof FVNarrativeInfo) { // Show FV narrative dialog
            showNarrativeDialog((FVNarrativeInfo) data, params, primaryDialog);
        }
    }

    /**
     * Both buttons run their FV action with the narrative dialog as the tapped one and
     * targetDialog as the return point. The dialog is stored as currentDialog so the next reset or
     * release closes it.
     */
    private void showNarrativeDialog(FVNarrativeInfo info, Map<String, Object> params, Dialog targetDialog) {
        Activity activity = SdkFacade.getInstance().getActivity();
        // If the activity check fails, nothing is shown and the existing views and currentDialog
        // stay as they are.
        if (!PackageChecker.isActivityAlive(activity)) {
            return;
        }

        resetDialogs();

        FVNarrativeDialog narrativeDialog = new FVNarrativeDialog(activity, info,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        runFvAction(activity, ((FVNarrativeDialog) dialog), targetDialog, info.confirmButton, params);
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        runFvAction(activity, ((FVNarrativeDialog) dialog), targetDialog, info.cancelButton, params);
                    }
                });
        currentDialog = narrativeDialog;
        narrativeDialog.show();
    }

    /**
     * The dialog is not stored in currentDialog, so resetDialogs and release leave a visitor
     * dialog open; it closes only through its own button actions.
     */
    private void showVisitorDialog(Activity activity, Dialog primaryDialog, Map<String, Object> params, NoticeItem item) {
        AntiTipDialog dialog = new AntiTipDialog(activity, item, new AbsDialog.DialogParams()
                .layout(ResHelper.getLayoutId("m4399_ope_aga_visitor_dialog"))
                .width(ResHelper.getDimenId("m4399_ope_dialog_width_big"))
                .positiveButton(item.positiveLabel(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        runBubbleAction(activity, (AntiTipDialog) dialog, primaryDialog, item.positiveButton(), params);
                    }
                })
                .negativeButton(item.negativeLabel(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        runBubbleAction(activity, (AntiTipDialog) dialog, primaryDialog, item.negativeButton(), params);
                    }
                }));

        dialog.show();
    }

    /**
     * Opens a game box tool when the box's router action resolves in its package and entity.toolId
     * is non-zero. Otherwise, including when toolId is 0, it opens entity.url in a portrait
     * BBSFragment page inside OperateActivity. A failed activity check or a null entity is logged
     * and ignored.
     */
    private void openGameBoxOrBbs(Activity activity, LinkConfig entity) {
        if (!PackageChecker.isActivityAlive(activity)) {
            Logger2.errorValue("WARNING:  error for activity is null");
            return;
        }

        if (entity == null) {
            Logger2.errorValue("WARNING:  error for entity is null");
            return;
        }

        // 可路由到游戏盒子时打开盒子, 否则打开论坛页
        if (PackageChecker.canResolveActionInPackage("com.m4399.gamecenter.action.ROUTER",
                "com.m4399.gamecenter") && entity.toolId != 0) {
            new GameBoxLauncher()
                    .withTraceText(ResHelper.getStringId("m4399_ope_game_box_from_aga"))
                    .toTool(entity.toolId, entity.toolParams, "extra_main_anti")
                    .openOnUi(activity);
        } else {
            HtmlFullScreenFragment54
                    .builder()
                    .setFragmentClass(BBSFragment.class)
                    .setEntryUrl(entity.url)
                    .orientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                    .alternateLinkKey(entity.linkKey)
                    .startIn(activity, OperateActivity.class);
        }
    }

    /**
     * Affects only the status type chosen in verifyIdentity, so set it before FV views can be
     * tapped.
     */
    void setLoginMode(boolean loginMode) {
        isLoginMode = loginMode;
    }

    /**
     * Closes the existing views and sends the close broadcast before showing the AGA dialog. Its
     * link area opens the game box or forum, and its two buttons run their actions with no return
     * target, so pop_back only closes it.
     */
    public void showAgaDialog(final DialogInfo entity, Map<String, Object> params) {
        Logger2.infoFormat("showDialogInUI->%s", entity);
        final Activity activity = SdkFacade.getInstance().getActivity();
        if (!PackageChecker.isActivityAlive(activity)) {
            Logger2.printChunked("activity is null or isFinishing");
            return;
        }

        resetDialogs();

        sendCloseBroadcast(activity);
        AgaDialog agaDialog = new AgaDialog(activity, entity, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGameBoxOrBbs(activity, entity.link);
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                runBubbleAction(activity, (AgaDialog) dialog, null, entity.positiveButton(), params);
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                runBubbleAction(activity, (AgaDialog) dialog, null, entity.negativeButton(), params);
            }
        });
        currentDialog = agaDialog;
        agaDialog.show();
    }

    /**
     * targetDialog is what pop_back on either button brings back. The prompt replaces the current
     * main dialog after resetDialogs.
     */
    public void showPromptDialog(final PageConfig entity, final Map<String, Object> params, final Dialog targetDialog) {
        final Activity activity = SdkFacade.getInstance().getActivity();
        if (!PackageChecker.isActivityAlive(activity)) {
            return;
        }

        resetDialogs();

        final GuestAuthDialog promptDialog = new GuestAuthDialog(activity, entity);
        currentDialog = promptDialog
                .setCloseListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // These listeners act on the prompt dialog created here, whatever dialog
                        // the currentDialog field holds when clicked.
                        runBubbleAction(activity, promptDialog, targetDialog, entity.closeButton, params);
                    }
                }).setAccountListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        runBubbleAction(activity, promptDialog, targetDialog, entity.switchAccountButton, params);
                    }
                });
        currentDialog.show();
    }

    /**
     * Same shape as showPromptDialog, but builds a ManualCheckDialog from CheckDialogInfo. Its
     * close and switch-account buttons act on checkDialog directly.
     */
    public void showConfirmDialog(final CheckDialogInfo entity, final Map<String, Object> params, final Dialog targetDialog) {
        final Activity activity = SdkFacade.getInstance().getActivity();
        if (!PackageChecker.isActivityAlive(activity)) {
            return;
        }

        resetDialogs();

        final ManualCheckDialog checkDialog = new ManualCheckDialog(activity, entity);
        currentDialog = checkDialog
                .setCloseListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        runBubbleAction(activity, checkDialog, targetDialog, entity.closeButton, params);
                    }
                }).setAccountListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        runBubbleAction(activity, checkDialog, targetDialog, entity.switchAccountButton, params);
                    }
                });

        currentDialog.show();
    }

    /**
     * Replaces any shown banner with a new one; the main dialog is left alone. Tapping the banner
     * content routes the reported URL through ActionRouter, whose callback opens the game box or
     * forum for entity.link.
     */
    public void showBubble(final NoticeModel entity, final Map<String, Object> params) {
        final Activity activity = SdkFacade.getInstance().getActivity();
        if (!PackageChecker.isActivityAlive(activity)) {
            return;
        }

        Logger2.infoFormat("showBubbleInUI->%s", entity);

        if (bubble != null) {
            bubble.dismiss();
        }
        bubble = BubbleBannerFactory.createBubbleBanner(
                activity, entity, new ResultCallback4<String>() {
                    @Override
                    public void onResult(AlResult<String> result) {
                        // bubble is read when this callback runs, so it is whatever banner the
                        // field holds at that moment.
                        ActionRouter.routeUrlWithCallback(activity, bubble, result.data(), new ResultCallback4<Void>() {
                            @Override
                            public void onResult(AlResult<Void> result) {
                                openGameBoxOrBbs(activity, entity.link);
                            }
                        });
                    }
                }
        );
        // entity.buttons must be non-null, since reading its action would otherwise throw.
        final ButtonConfig button = entity.buttons;
        if (!TextUtils.isEmpty(button.action)) {
            // A positive button is added only for a non-empty action. Its label is parsed as HTML,
            // so markup in it is rendered rather than shown literally.
            bubble.setPositiveButton(Html.fromHtml(button.label), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    runBubbleAction(activity, null, null, button, params);
                    bubble.dismiss();
                }
            });
        }
    }

    /**
     * Shows a tip dialog only when none is up; a second call while one shows is dropped, params
     * included. When the dialog's callback fires, the dialog is closed and the entry stored under
     * entity.popupId is dispatched to the listener through dispatchKeyAction.
     */
    public void showTipDialog(final PopupInfo entity, final Map<String, Object> params) {
        if (tipDialog == null) {
            Activity activity = SdkFacade.getInstance().getActivity();
            tipDialog = new AntiProgressDialog(activity, entity, new ResultCallback4<Void>() {
                @Override
                public void onResult(AlResult<Void> result) {
                    dismissTipDialog();
                    dispatchKeyAction(params, entity.popupId);
                }
            });
            tipDialog.show();
        }
    }

    /**
     * Pauses the anti-fraud component before building the FV dialog. The primary and secondary
     * buttons act on the dialog passed to their listener. The change-account and close buttons use
     * currentDialog as it is at click time. The doubt link opens customer service with
     * info.link.linkKey.
     */
    public void showFvDialog(final FVDialogInfo info, final Map<String, Object> params) {
        final Activity activity = SdkFacade.getInstance().getActivity();
        if (!PackageChecker.isActivityAlive(activity)) {
            return;
        }

        resetDialogs();

        SdkFacade.getInstance().getAntiFraud().setPaused(true);

        currentDialog = new FVBaseDialog(activity, info, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                runFvAction(activity, ((FVBaseDialog) dialog), null, info.primaryButton, params);
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                runFvAction(activity, ((FVBaseDialog) dialog), null, info.secondaryButton, params);
            }
        }).setAccountListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runFvAction(activity, currentDialog, null, info.changeAccountButton, params);
            }
        }).setCloseListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runFvAction(activity, currentDialog, null, info.closeButton, params);
            }
        }).setDoubtListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HtmlFullScreenFragment54
                        .builder()
                        .setFragmentClass(CustomerServiceFragment.class)
                        .setTitleRes(ResHelper.getStringId("m4399_ope_index_customer_service_web_title"))
                        .alternateLinkKey(info.link.linkKey)
                        .startIn(activity, OperateActivity.class);
            }
        });
        // Visibility is reported to FabController when the dialog shows, not when it is built, so
        // an FV dialog that never appears does not mark the FV source visible.
        currentDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                SdkFacade.getInstance().getFabController().setSourceVisible(FabController.ShowSource.FV);
            }
        });
        currentDialog.show();
    }

    /**
     * FV counterpart of showBubble. It replaces the banner with one from FaceVerifyBubble and adds
     * a button only for a non-empty action. A tap runs runFvAction, so face_detect receives
     * entity.button's verifyUrl.
     */
    public void showFvBubble(FVPopupInfo entity, final Map<String, Object> params) {
        final Activity activity = SdkFacade.getInstance().getActivity();
        if (!PackageChecker.isActivityAlive(activity)) {
            return;
        }

        if (bubble != null) {
            bubble.dismiss();
        }
        bubble = new FaceVerifyBubble().create(activity, entity);
        final FVActionButton button = entity.button;
        if (!TextUtils.isEmpty(button.action)) {
            bubble.setPositiveButton(Html.fromHtml(button.name), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both dialogs are null, so pop_back and the closing actions have nothing to
                    // dismiss; the banner is closed right after instead.
                    runFvAction(activity, null, null, button, params);
                    bubble.dismiss();
                }
            });
        }
    }

    /**
     * Closes only the tip dialog; the main dialog and the banner stay up.
     */
    public void dismissCurrent() {
        dismissTipDialog();
    }

    /**
     * Closes the main dialog, then the banner through dismissAll, then the tip dialog. All three
     * steps share one try block, so an exception in an early step is printed and skips the later
     * ones.
     */
    public void release() {
        try {
            // 关闭无效视图
            Dialog d = currentDialog;
            if (d != null) {
                d.dismiss();
            }

            BannerWindow b = bubble;
            if (b != null) {
                b.dismissAll();
            }

            dismissTipDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
