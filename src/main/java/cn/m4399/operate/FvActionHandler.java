/*
 * Shows verification dialogs described by JSON and turns each button's action string into
 * behaviour: closing, chaining to a narrative popup, logging out, exiting the app, switching
 * account, re-checking login or starting face verification. showFvFromJson parses the main dialog
 * info and the narrative popup named by the close button's popupKey, then showFvDialog wires each
 * button to dispatchFvButton. The pressed dialog, the optional dialog behind it and the caller's
 * ResultCallback4 travel through every step as parameters, not fields. Face-verify results come
 * back through PayRequestListener, which fetches a status dialog and shows it again through
 * showFvDialog, so one flow can loop through several dialogs.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import cn.m4399.operate.anti.heartbeat.AuthFlow;
import cn.m4399.operate.account.AccountManager;
import cn.m4399.operate.account.AccountResultChecks;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.extension.ics.CustomerServiceFragment;
import cn.m4399.operate.fv.FVActionButton;
import cn.m4399.operate.fv.FVBaseDialog;
import cn.m4399.operate.fv.FVDialogInfo;
import cn.m4399.operate.fv.FVNarrativeDialog;
import cn.m4399.operate.fv.FVNarrativeInfo;
import cn.m4399.operate.fv.FVStatusProvider;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.ProgressDialog;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

/**
 * Keeps no state of its own; each dialog chain carries its activity, narrative, autoContinue flag
 * and callback in closures and listener objects.
 */
public class FvActionHandler {
    /**
     * Routes the primary, secondary, change-account and close buttons to dispatchFvButton with no
     * dialog behind, so pop_back pressed here only dismisses. The doubt link opens a full-screen
     * customer-service page at info.link.url and leaves this dialog open.
     */
    private void showFvDialog(final Activity activity, final FVDialogInfo info, final FVNarrativeInfo narrative,
                              final boolean autoContinue, final ResultCallback4<Void> callback) {
        final FVBaseDialog dialog = new FVBaseDialog(activity, info, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dispatchFvButton(
                        activity, (FVBaseDialog) dialog, null, info.primaryButton, narrative, autoContinue, callback);
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dispatchFvButton(
                        activity, (FVBaseDialog) dialog, null, info.secondaryButton, narrative, autoContinue, callback);
            }
        });

        dialog.setAccountListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchFvButton(
                        activity, dialog, null, info.changeAccountButton, narrative, autoContinue, callback);
            }
        }).setCloseListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchFvButton(
                        activity, dialog, null, info.closeButton, narrative, autoContinue, callback);
            }
        }).setDoubtListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HtmlFullScreenFragment54.builder()
                        .setFragmentClass(CustomerServiceFragment.class)
                        .setTitleRes(ResHelper.getStringId("m4399_ope_index_customer_service_web_title"))
                        .setEntryUrl(info.link.url)
                        .startIn(activity, OperateActivity.class);
            }
        });

        // Set before show() so the first showing is observed; the listener registers for user
        // changes and marks the FV source visible on the floating button.
        dialog.setOnShowListener(new FvShowListener(this, callback));
        dialog.show();
    }

    /**
     * Runs the action named in button.action. dialog is the one whose button was pressed and and
     * is the one behind it: null from the main dialog, the main dialog when the press comes from a
     * narrative popup. Unknown actions do nothing and leave both dialogs open; a null action makes
     * the string switch throw NullPointerException.
     */
    private void dispatchFvButton(final Activity activity, final Dialog dialog, Dialog and, FVActionButton button,
                                  FVNarrativeInfo narrative, boolean autoContinue, ResultCallback4<Void> callback) {
        switch (button.action) {
            case "new_popups":
                // The popup receives the current dialog as its back dialog before that dialog is
                // dismissed, so a later pop_back can call show() on it again.
                showNarrativeDialog(activity, dialog, narrative, autoContinue, callback);
                dismissBoth(dialog, and);
                break;
            case "pop_back":
                if (dialog != null) {
                    dialog.dismiss();
                }
                if (and != null) {
                    and.show();
                }
                break;
            case "exit_game":
                // The caller gets the failed result first, then logoutAndExit tears down the
                // session and both dialogs.
                callback.onResult(new AlResult<Void>(3, false, ResHelper.getStringId("m4399_ope_user_invalid")));
                logoutAndExit(activity, dialog, and);
                break;
            case "kill_process":
                SdkFacade.getInstance().getAntiFraud().stop();
                // Exits through the facade's current activity rather than the dialog's activity;
                // the dialogs are not dismissed first.
                AppUtils.exitApp(SdkFacade.getInstance().getActivity());
                break;
            case "wssfxx":
                AuthFlow.showGuestAuth(activity);
                dismissBoth(dialog, and);
                break;
            case "switch_account":
                requestLoginAndContinue(activity, dialog, and);
                break;
            case "fv_exit_popup":
                // Counted as success: the callback gets AlResult.OK, both dialogs close and the
                // floating button drops the FV source.
                callback.onResult(AlResult.OK);
                dismissBoth(dialog, and);
                SdkFacade.getInstance().getFabController().onSourceDismissed(FabController.ShowSource.FV);
                break;
            case "exit_popup":
                // Re-runs the anti-fraud check and settles the result from it; see
                // loginAndContinue for how autoContinue changes what the caller hears.
                loginAndContinue(activity, dialog, and, autoContinue, callback);
                break;
            case "go_to_gamebox":
                // Opens the game forum on the facade's activity; both dialogs stay open and no
                // callback is made.
                new GameBoxLauncher()
                        .withTraceText(ResHelper.getStringId("m4399_ope_game_box_from_fv"))
                        .toGameForum()
                        .openOnUi(SdkFacade.getInstance().getActivity());
                break;
            case "face_detect":
                // The narrative and callback are passed on so the status dialogs produced by
                // verification can route their buttons back through this dispatcher.
                payThenContinue(activity, dialog, button, narrative, callback);
                break;
            default:
                break;
        }
    }

    private void logoutAndExit(Activity activity, Dialog dialog, Dialog and) {
        // Finishes initialization as failed with a fresh User before logging out, then closes both
        // dialogs, stops anti-fraud and broadcasts the close request from the given activity.
        SdkInitializer.finishInit(false, new User());
        OperateCenter.getInstance().logout();
        dismissBoth(dialog, and);
        SdkFacade.getInstance().getAntiFraud().stop();
        CloseCenterHelper.sendCloseBroadcast(activity);
    }

    /**
     * Shows a loading dialog while the anti-fraud check runs for the current user, then settles
     * the FV flow from the check's result.
     */
    private void loginAndContinue(final Activity activity, final DialogInterface df,
                                  final Dialog dialog, final boolean autoContinue,
                                  final ResultCallback4<Void> callback) {
        final ProgressDialog loading = ProgressDialog.show(activity, ResHelper.getStringId("m4399_ope_loading"));
        SdkFacade.getInstance().getAntiFraud().checkAndShow(
                SdkFacade.getInstance().getUser(), true, false,
                new ResultCallback4<PopupConfigResponse>() {
                    @Override
                    public void onResult(AlResult<PopupConfigResponse> result) {
                        // Dismissed first so the loading dialog closes on every branch, including
                        // the early return below.
                        loading.dismiss();

                        // On auth failure only a toast appears: the FV dialogs stay open for
                        // another try, no callback runs and anti-fraud is not stopped.
                        if (AccountResultChecks.isAuthFailed(result)) {
                            ToastUtils.show(result.message());
                            return;
                        }

                        dismissBoth(df, dialog);

                        // autoContinue is true only after face-verify code 200 (see
                        // PayStatusCallback). Example: verify returns 200, the status dialog's
                        // exit_popup lands here, and the caller receives AlResult.OK; with
                        // autoContinue false the same login gives a failure carrying the
                        // preconditions message.
                        if (AccountResultChecks.isLoginOk(result)) {
                            AccountResultChecks.clearSession();

                            callback.onResult(autoContinue ? AlResult.OK
                                    : new AlResult<Void>(3, false,
                                    ResHelper.getStringId("m4399_ope_fv_preconditions")));
                        } else if (!AccountResultChecks.hasUser(result)) {
                            callback.onResult(new AlResult<Void>(3, false, result.message()));
                        }

                        // Reached on every branch except auth failure, so anti-fraud stops and the
                        // FV source is cleared whichever result was sent.
                        SdkFacade.getInstance().getAntiFraud().stop();
                        SdkFacade.getInstance().getFabController().onSourceDismissed(FabController.ShowSource.FV);
                    }
                }
        );
    }

    private void payThenContinue(final Activity activity, final DialogInterface dialog, FVActionButton button,
                                 final FVNarrativeInfo narrative, final ResultCallback4<Void> callback) {
        // Without a verify URL no verification runs: the maintain status dialog for the pay type
        // is fetched and shown with autoContinue false.
        if (TextUtils.isEmpty(button.verifyUrl)) {
            FVStatusProvider.checkStatus(dialog, FVStatusProvider.Key.maintain.name(),
                    FVStatusProvider.Type.pay.type, new ResultCallback4<FVDialogInfo>() {
                        @Override
                        public void onResult(AlResult<FVDialogInfo> result) {
                            showFvDialog(activity, result.data(), narrative, false, callback);
                        }
                    });
            return;
        }

        // Verification starts for the cached app key and current uid; PayRequestListener dismisses
        // this loading dialog when a result arrives.
        ProgressDialog loading = ProgressDialog.show(activity, ResHelper.getStringId("m4399_ope_loading"));
        OperateFacade2.initAndLogin(activity,
                SdkFacade.getInstance().getCachedData().appKey,
                SdkFacade.getInstance().getUser().uid, button.verifyUrl,
                new PayRequestListener(this, loading, dialog, activity, narrative, callback));
    }

    /**
     * The first callback handles the login itself: success closes both dialogs and clears the FV
     * source, failure only toasts and keeps them. The second callback clears the FV source on
     * success but leaves the dialogs alone.
     */
    private void requestLoginAndContinue(final Activity activity, final DialogInterface dialog, final DialogInterface and) {
        AccountManager.loginWithConfirm(activity, 25, new ResultCallback4<UserModel>() {
            @Override
            public void onResult(AlResult<UserModel> result) {
                if (result.success()) {
                    dismissBoth(dialog, and);
                    SdkFacade.getInstance().getFabController().onSourceDismissed(FabController.ShowSource.FV);
                } else {
                    ToastUtils.show(result.message());
                }
            }
        }, new ResultCallback4<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                if (result.success()) {
                    SdkFacade.getInstance().getFabController().onSourceDismissed(FabController.ShowSource.FV);
                }
            }
        });
    }

    /**
     * Confirm and cancel go back through dispatchFvButton with and as the dialog behind, so
     * pop_back re-shows it and actions that call dismissBoth close both.
     */
    private void showNarrativeDialog(final Activity activity, final Dialog and, final FVNarrativeInfo narrative,
                                     final boolean autoContinue, final ResultCallback4<Void> callback) {
        FVNarrativeDialog dialog = new FVNarrativeDialog(activity, narrative,
                new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dispatchFvButton(activity, (FVNarrativeDialog) dialog, and, narrative.confirmButton,
                                narrative, autoContinue, callback);
                    }
                },
                new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dispatchFvButton(activity, (FVNarrativeDialog) dialog, and, narrative.cancelButton,
                                narrative, autoContinue, callback);
                    }
                });
        dialog.show();
    }

    /**
     * Either argument may be null; and is null for every button on the main dialog.
     */
    private void dismissBoth(DialogInterface the, DialogInterface and) {
        if (the != null) {
            the.dismiss();
        }
        if (and != null) {
            and.dismiss();
        }
    }

    public void showFvFromJson(Activity activity, JSONObject json, ResultCallback4<Void> callback) {
        final FVDialogInfo info = new FVDialogInfo();
        info.fromJson(json);

        final FVNarrativeInfo narrative = new FVNarrativeInfo();
        // optJSONObject yields null when the popupKey entry is absent, and that null is what
        // FVNarrativeInfo.fromJson receives.
        narrative.fromJson(json.optJSONObject(info.closeButton.popupKey));

        // Entry flows always start with autoContinue false; only a face-verify code 200 sets it
        // later.
        showFvDialog(activity, info, narrative, false, callback);
    }

    /**
     * A standalone narrative popup that knows only the two actions in handleDialogAction, with no
     * back dialog and no login or verification flow.
     */
    public void showPopupFromJson(final Activity activity, JSONObject json, final ResultCallback4<Void> callback) {
        final FVNarrativeInfo config = new FVNarrativeInfo();
        config.fromJson(json);

        FVNarrativeDialog dialog = new FVNarrativeDialog(activity, config, new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handleDialogAction(config.confirmButton.action, dialog, callback);
            }
        }, new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handleDialogAction(config.cancelButton.action, dialog, callback);
            }
        });
        dialog.show();
    }

    /**
     * exit_popup reports AlResult.BAD and dismisses; kill_process stops anti-fraud and exits. Any
     * other key does nothing, leaving the popup open and the callback unanswered.
     */
    private void handleDialogAction(String key, DialogInterface dialog, ResultCallback4<Void> callback) {
        switch (key) {
            case "exit_popup":
                callback.onResult(AlResult.BAD);
                dialog.dismiss();
                break;
            case "kill_process":
                SdkFacade.getInstance().getAntiFraud().stop();
                AppUtils.exitApp(SdkFacade.getInstance().getActivity());
                break;
        }
    }

    /**
     * One listener per dialog. While its observer is registered no second one is created, so
     * re-showing the same dialog, as pop_back does, does not stack observers.
     */
    class FvShowListener implements DialogInterface.OnShowListener {
        final FvActionHandler owner;
        final ResultCallback4<Void> callback;
        UserChangeObserver observer;

        FvShowListener(FvActionHandler fvActionHandler, ResultCallback4<Void> callback) {
            this.owner = fvActionHandler;
            this.callback = callback;
        }

        @Override
        public void onShow(DialogInterface dialog) {
            if (observer == null) {
                observer = new UserChangeObserver(this, dialog);
                SdkFacade.getInstance().addObserver(observer);
            }
            // Runs on every show, including a re-show from pop_back, so the FV source is marked
            // visible again.
            SdkFacade.getInstance().getFabController().setSourceVisible(FabController.ShowSource.FV);
        }

        /**
         * Fails the dialog's flow when the facade announces a UserModel while the dialog is still
         * visible.
         */
        class UserChangeObserver implements Observer {
            final FvShowListener owner;
            final DialogInterface di;

            UserChangeObserver(FvShowListener fvShowListener, DialogInterface di) {
                owner = fvShowListener;
                this.di = di;
            }

            @Override
            public void update(Observable o, Object arg) {
                if (arg instanceof UserModel) {
                    // Unregistering and clearing the owner's slot come before the visibility
                    // check, so it fires once per registration and a later show registers a fresh
                    // observer.
                    o.deleteObserver(this);
                    if (owner.observer == this) {
                        owner.observer = null;
                    }
                    // A dialog already hidden, such as one dismissed behind a narrative popup,
                    // reports nothing.
                    if (!((Dialog) di).isShowing()) {
                        return;
                    }
                    // Same failed result as exit_game, after which the dialog closes.
                    owner.callback.onResult(new AlResult<Void>(3, false,
                            ResHelper.getStringId("m4399_ope_user_invalid")));
                    di.dismiss();
                }
            }
        }
    }

    /**
     * Receives the face-verify outcome, closes the loading dialog and turns the code into a status
     * key for the pay-type dialog lookup. The raw ResultCallback4 field holds the caller's Void
     * callback.
     */
    class PayRequestListener implements FaceVerifyListener {
        final FvActionHandler owner;
        final Dialog dialog;
        final DialogInterface di;
        final Activity activity;
        final FVNarrativeInfo info;
        final ResultCallback4 callback;

        PayRequestListener(FvActionHandler fvActionHandler, Dialog loading, DialogInterface dialog,
                           Activity activity, FVNarrativeInfo narrative, ResultCallback4 callback) {
            owner = fvActionHandler;
            // The dialog field is the loading dialog; di is the FV dialog whose button started
            // verification.
            this.dialog = loading;
            di = dialog;
            this.activity = activity;
            info = narrative;
            this.callback = callback;
        }

        @Override
        public void onVerifyResult(int code, String message, String originJson) {
            dialog.dismiss();
            // Code 184 only shows its message as a toast; no status dialog follows and the FV
            // dialog stays as it was.
            if (code == 184) {
                ToastUtils.show(message);
            } else {
                // Example: 200 maps to success, 201 to limit, and any other code, such as 500, to
                // fail.
                String type = code == 200 ? FVStatusProvider.Key.success.name()
                        : code == 201 ? FVStatusProvider.Key.limit.name()
                        : FVStatusProvider.Key.fail.name();
                FVStatusProvider.checkStatus(
                        di, type, FVStatusProvider.Type.pay.type, new PayStatusCallback(this, code));
            }
        }

        /**
         * Keeps the verify code so that only code 200 makes the next dialog continue
         * automatically: showFvDialog gets autoContinue true and a later exit_popup there reports
         * OK.
         */
        class PayStatusCallback implements ResultCallback4<FVDialogInfo> {
            final PayRequestListener owner;
            final int code;

            PayStatusCallback(PayRequestListener payRequestListener, int code) {
                owner = payRequestListener;
                this.code = code;
            }

            @Override
            public void onResult(AlResult<FVDialogInfo> result) {
                PayRequestListener listener = owner;
                // The original narrative and callback are reused, so the new dialog's buttons
                // behave like the first dialog's.
                listener.owner.showFvDialog(
                        listener.activity, result.data(), listener.info, code == 200, listener.callback);
            }
        }
    }
}
