/*
 * Decides whether the current user may keep playing. start posts a check request carrying the
 * common parameters and the user's state, and the parsed ActivationConfig picks one of three
 * outcomes. A refusal or a failed request shows a non-cancelable dialog with the server's content
 * and button. An allowed check that also needs the isHykbInstalled test, when that test fails,
 * shows a dialog that opens the game's detail page and completes once the activity resumes with
 * the test passing. Otherwise the flow completes at once: it reports activation and sends OK to
 * the callback, while cancel dismisses both dialogs and mutes later results and dialogs.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.account.AccountManager;
import cn.m4399.operate.provider.ProviderConfig;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.network.HttpRequestBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivationFlow implements ActivationGate {
    /**
     * Package name consulted by isHykbInstalled, and only when the cached activation settings
     * accept an installed package.
     */
    private static final String GAME_PACKAGE = "com.xmcy.hykb";

    /**
     * Receives OK or BAD through finish; setCallback can replace it.
     */
    private ResultCallback4<Void> callback;
    /**
     * Host activity: both dialogs are shown on it, OpenGameDialog watches its resume, and the
     * action launcher and the quit handler run against it.
     */
    final Activity activity;
    /**
     * Set only by cancel and never cleared, so a cancelled flow stays silent from then on.
     */
    private boolean cancelled;
    /**
     * The pairing is as written: activationDialog holds the ActivationDialog shown on refusal,
     * while interceptDialog holds the OpenGameDialog; each show method returns early while its own
     * field's dialog is showing.
     */
    private AbsDialog interceptDialog, activationDialog;

    ActivationFlow(@NonNull Activity activity, @NonNull ResultCallback4<Void> callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Ignored after cancel. Only a true result dismisses the dialogs here; on false, CloseListener
     * has already dismissed its own dialog before calling.
     */
    private void finish(boolean result) {
        if (cancelled)
            return;

        callback.onResult(result ? AlResult.OK : AlResult.BAD);

        if (interceptDialog != null && interceptDialog.isShowing() && result)
            interceptDialog.dismiss();

        if (activationDialog != null && activationDialog.isShowing() && result)
            activationDialog.dismiss();
    }

    /**
     * Fire-and-forget: posts the common parameters plus the user state to the activated endpoint
     * and discards the response, so a failed report never changes the flow's outcome.
     */
    private void reportActivated() {
        TaskFactory.createAsyncTask(activity,
                new Loader<ApiResponse>() {
                    @Override
                    public void load(@NonNull ResultCallback4<ApiResponse> callback) {
                        ChainedMap body = SdkFacade.getInstance().getCommonParams();
                        body.put("state", SdkFacade.getInstance().getUser().state);

                        HttpRequestBuilder.post()
                                .setUrl("https://api.sdk.example/openapiv2/dujia-activated.html")
                                .addBodyParams(body)
                                .executeAsync(ApiResponse.class, callback);
                    }
                }, new ResultCallback4<ApiResponse>() {
                            @Override
                            public void onResult(AlResult<ApiResponse> result) {
                            }
                        }
        ).load();
    }

    /**
     * Reports first and then finishes; finish checks cancelled but reportActivated does not, so
     * the report is still sent after cancel.
     */
    final void complete() {
        reportActivated();
        finish(true);
    }

    /**
     * The callback gets either the parsed ActivationConfig or a failed AlResult carrying the
     * server's message, which start turns into a refusal.
     */
    private void requestCheck(@NonNull ResultCallback4<ActivationConfig> callback) {
        TaskFactory.createDirectTask(activity,
                new Loader<ActivationConfig>() {
                    @Override
                    public void load(@NonNull ResultCallback4<ActivationConfig> callback) {
                        ChainedMap body = SdkFacade.getInstance().getCommonParams();
                        body.put("state", SdkFacade.getInstance().getUser().state);

                        HttpRequestBuilder.post()
                                .setUrl("https://api.sdk.example/openapiv2/dujia-check.html")
                                .addBodyParams(body)
                                .executeAsync(ActivationConfig.class, callback);
                    }
                },
                callback).load();
    }

    /**
     * Order matters: a refusal wins over the package test, so a disallowed user never sees the
     * open-game dialog. Example: allow=true, need_check=true, test failing gives the open-game
     * dialog; allow=true, need_check=false completes at once.
     */
    private void handleCheck(@NonNull ActivationConfig config) {
        if (!config.isAllowed()) {
            showInterceptIfNeeded(config);
            return;
        }

        if (config.needsCheck() && !isHykbInstalled()) {
            showOpenGameIfNeeded();
            return;
        }

        complete();
    }

    /**
     * True when the game center check passes, or when the cached settings allow the fallback and
     * GAME_PACKAGE is installed; ResumeWatcher calls it again on each resume of the flow's
     * activity.
     */
    final boolean isHykbInstalled() {
        return PackageChecker.isGameCenterInstalled() ||
                (SdkFacade.getInstance().getCachedData().activation.acceptInstalledPackage &&
                        PackageChecker.isPackageInstalled(ActivationFlow.GAME_PACKAGE));
    }

    /**
     * A check result can still arrive after cancel, so nothing is shown once cancelled.
     */
    private void showInterceptIfNeeded(@NonNull ActivationConfig config) {
        if (cancelled)
            return;

        showInterceptDialog(config);
    }

    /**
     * Returns while an ActivationDialog is already up, which keeps the periodic restart in
     * HideRunnable from stacking dialogs; the params are built before that test either way.
     */
    private void showInterceptDialog(@NonNull ActivationConfig config) {
        AbsDialog.DialogParams params = new AbsDialog.DialogParams()
                .layout(ResHelper.getLayoutId("m4399_ea_activation_intercept_dialog"))
                .width(ResHelper.getDimenId("m4399_dialog_width_304"))
                .cancelable(false);

        if (activationDialog != null && activationDialog.isShowing())
            return;

        activationDialog = new ActivationDialog(this, activity, params, config);
        activationDialog.show();
    }

    private void showOpenGameIfNeeded() {
        if (cancelled)
            return;

        showOpenGameDialog();
    }

    /**
     * Title and button text come from the cached activation settings; the button opens the current
     * game's detail page in landscape with a trace text, and the dialog cannot be cancelled.
     */
    private void showOpenGameDialog() {
        ProviderConfig.ActivationSettings config =
                SdkFacade.getInstance().getCachedData().activation;
        AbsDialog.DialogParams params = new AbsDialog.DialogParams()
                .title(config.title)
                .width(ResHelper.getDimenId("m4399_ope_dialog_width_304"))
                .theme(ResHelper.getStyleId("m4399.Theme.Dialog.Base"))
                .cancelable(false)
                .negativeButton(config.buttonText, (dialogInterface, i) ->
                        new GameBoxLauncher()
                                .withTraceText(
                                        ResHelper.getStringId("m4399_ope_game_box_from_activation"))
                                .toCurrentGameDetail()
                                .setLandscape(true)
                                .openOnUi(activity));

        // Keeps one OpenGameDialog at a time; a repeated check that lands here while one is up
        // leaves the visible one in place.
        if (interceptDialog != null && interceptDialog.isShowing())
            return;

        interceptDialog = new OpenGameDialog(this, activity, params);
        interceptDialog.show();
    }

    /**
     * Entry point; HideRunnable also calls it again on each countdown while the refusal dialog is
     * up.
     */
    @Override
    public void start() {
        requestCheck(new ResultCallback4<ActivationConfig>() {
            @Override
            public void onResult(AlResult<ActivationConfig> result) {
                if (result.success()) {
                    handleCheck(result.data());
                    return;
                }
                // A failed check is refused, with the server's message.
                ActivationConfig refused = new ActivationConfig();
                refused.content = result.message();
                showInterceptIfNeeded(refused);
            }
        });
    }

    /**
     * Dismisses and drops both dialogs, then sets cancelled; a check already in flight still calls
     * back, but finish and both show paths then do nothing.
     */
    @Override
    public void cancel() {
        if (activationDialog != null) {
            activationDialog.dismiss();
            activationDialog = null;
        }

        if (interceptDialog != null) {
            interceptDialog.dismiss();
            interceptDialog = null;
        }

        cancelled = true;
    }

    @Override
    public void setCallback(ResultCallback4<Void> callback) {
        this.callback = callback;
    }

    /**
     * Parsed response of the check request; fields keep their defaults, false or null, when their
     * keys are missing.
     */
    static class ActivationConfig implements ResponseParser {
        private boolean allowed;
        private boolean needCheck;
        private String content;
        private String buttonName;
        private String buttonFunc;
        private JSONObject enterConfig;
        private Long countdown;

        private ActivationConfig() {
        }

        /**
         * Success is decided by JsonChecker with 200 and the "code" key on the JSON body; the int
         * code argument is not consulted.
         */
        @Override
        public boolean isSuccess(int code, JSONObject data) {
            return new JsonChecker().requireEquals(200, "code").check(data);
        }

        @Override
        public void parse(JSONObject json) {
            // Missing flags read as false, so a response without "allow" is a refusal.
            allowed = json.optBoolean("allow", false);
            needCheck = json.optBoolean("need_check", false);

            // Only the first entry of "buttons" is read, and content comes from the config object,
            // so a response without that object leaves content and all button fields null.
            Object configObj = json.opt("config");
            if (configObj instanceof JSONObject) {
                JSONObject config = (JSONObject) configObj;

                JSONArray buttons = config.optJSONArray("buttons");
                if (buttons != null) {
                    JSONObject btnItem = buttons.optJSONObject(0);
                    if (btnItem != null) {
                        buttonName = btnItem.optString("name");
                        buttonFunc = btnItem.optString("func");
                        enterConfig = btnItem.optJSONObject("enter");
                    }
                }

                content = config.optString("content");
            }

            // countdown stays null when the key is absent, and a null countdown means
            // ActivationDialog schedules no restart.
            if (json.has("countdown"))
                countdown = json.optLong("countdown");
        }

        public boolean isAllowed() {
            return allowed;
        }

        public boolean needsCheck() {
            return needCheck;
        }

        @Nullable
        public String getContent() {
            return content;
        }

        @Nullable
        public String getButtonName() {
            return buttonName;
        }

        @Nullable
        public String getButtonFunc() {
            return buttonFunc;
        }

        @Nullable
        public JSONObject getEnterConfig() {
            return enterConfig;
        }

        @Nullable
        public Long getCountdown() {
            return countdown;
        }
    }

    /**
     * Refusal dialog: shows the server content, a button that launches the server-given action,
     * and a close button that ends the flow with BAD.
     */
    static class ActivationDialog extends AbsDialog {
        final ActivationFlow flow;
        final ActivationConfig config;
        /**
         * Restarts the flow rather than just hiding, again each countdown while this dialog is up:
         * the restart shows nothing new (and so posts no countdown) while it is still up.
         */
        private final Runnable hideRunnable = new HideRunnable(this);

        /**
         * Re-posts itself with the same countdown before restarting the flow, so the check repeats
         * on that period until dismiss removes it; initViews posts it only when the countdown is
         * non-null.
         */
        static class HideRunnable implements Runnable {
            final ActivationDialog dialog;

            HideRunnable(ActivationDialog dialog) {
                this.dialog = dialog;
            }

            @Override
            public void run() {
                MainThreadHandler.postDelayed(this, dialog.config.getCountdown());
                dialog.flow.start();
            }
        }

        ActivationDialog(ActivationFlow flow,
                         Context context,
                         DialogParams params,
                         ActivationConfig config) {
            super(context, params);

            this.flow = flow;
            this.config = config;
        }

        /**
         * Removing the pending restart here is what stops the periodic checks once the dialog
         * goes, whether by close, by success or by cancel.
         */
        @Override
        public void dismiss() {
            super.dismiss();
            MainThreadHandler.cancel(hideRunnable);
        }

        @Override
        protected void initViews() {
            TextView message = ((TextView) findViewById(
                    ResHelper.getViewId("m4399_ope_id_tv_message"))
            );
            // Lets long server content scroll inside the message view.
            message.setMovementMethod(ScrollingMovementMethod.getInstance());
            message.setText(config.getContent());

            setText(ResHelper.getViewId("m4399_ope_id_btn_ok"), config.getButtonName());
            setOnClick(ResHelper.getViewId("m4399_ope_id_ib_close"), new CloseListener(this));
            setOnClick(ResHelper.getViewId("m4399_ope_id_btn_ok"), new OpenGameListener(this));

            // The first restart runs countdown milliseconds after the views are built.
            Long timeout = config.getCountdown();
            if (timeout != null)
                MainThreadHandler.postDelayed(hideRunnable, timeout);
        }

        @Override
        protected void initData() {
        }

        /**
         * Forwards every touch to the floating button controller before normal dialog handling.
         */
        @Override
        public boolean onTouchEvent(@NonNull MotionEvent event) {
            SdkFacade.getInstance().getFabController().dispatchTouch(event);
            return super.onTouchEvent(event);
        }

        static class OpenGameListener implements View.OnClickListener {
            final ActivationDialog dialog;

            OpenGameListener(ActivationDialog dialog) {
                this.dialog = dialog;
            }

            @Override
            public void onClick(View v) {
                // Does nothing without an "enter" object; the dialog stays open after launching,
                // so the flow only ends through a later check, the close button or cancel.
                JSONObject game = dialog.config.getEnterConfig();
                if (game != null) {
                    ActionRouter.ActionInfo action = new ActionRouter.ActionInfo();
                    action.parse(game);

                    ActionRouter.launchAction(dialog.flow.activity, action);
                }
            }
        }

        static class CloseListener implements View.OnClickListener {
            final ActivationDialog dialog;

            CloseListener(ActivationDialog dialog) {
                this.dialog = dialog;
            }

            @Override
            public void onClick(View v) {
                // Passes 606 to AccountManager.handleQuitError, then closes the dialog and ends
                // the flow with BAD, which finish drops if already cancelled.
                AccountManager.handleQuitError(dialog.flow.activity, 606, "");

                dialog.dismiss();
                dialog.flow.finish(false);
            }
        }
    }

    /**
     * Open-game dialog that completes the flow by itself once the user returns to the flow's
     * activity with isHykbInstalled passing.
     */
    static class OpenGameDialog extends ConfirmDialog {
        final ActivationFlow flow;

        OpenGameDialog(ActivationFlow flow,
                       Activity context,
                       DialogParams params) {
            super(context, params);
            this.flow = flow;
        }

        @Override
        protected void initViews() {
            // Each initViews call registers a new ResumeWatcher on the application; the watcher
            // unregisters itself on success or when the flow's activity is destroyed.
            flow.activity.getApplication()
                    .registerActivityLifecycleCallbacks(new ResumeWatcher(this));
        }

        static class ResumeWatcher extends ActivityLifecycleAdapter {
            final OpenGameDialog dialog;

            ResumeWatcher(OpenGameDialog dialog) {
                this.dialog = dialog;
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                // Resumes of other activities are ignored. On a pass it completes the flow, which
                // also dismisses this dialog through finish, dismisses explicitly, then
                // unregisters so a later resume cannot complete again.
                if (dialog.flow.activity == activity && dialog.flow.isHykbInstalled()) {
                    dialog.flow.complete();
                    dialog.dismiss();

                    dialog.flow.activity.getApplication()
                            .unregisterActivityLifecycleCallbacks(this);
                }
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                // Unregisters without completing, so a destroyed activity leaves the flow
                // unfinished.
                if (dialog.flow.activity == activity) {
                    dialog.flow.activity.getApplication()
                            .unregisterActivityLifecycleCallbacks(this);
                }
            }
        }
    }
}
