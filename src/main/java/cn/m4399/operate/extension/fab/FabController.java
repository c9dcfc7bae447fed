/*
 * Drives the assistant ball for the current activity. It observes user changes, creates and
 * releases the FabController2 popup, opens the user center dialog, and starts the coupon, notice
 * and message request chain whose callbacks put prompts on the ball. Visibility is governed by
 * boolean flags, one per ShowSource. setSourceVisible raises a flag and onSourceDismissed clears
 * it, and the ball comes back only when none of the listed blocking flags is still set. On Wi-Fi,
 * scheduleShow shows and then dismisses a hidden user center dialog before the controller is bound
 * as the popup listener.
 */
package cn.m4399.operate.extension.fab;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;

import cn.m4399.operate.ActivityLifecycleAdapter;
import cn.m4399.operate.ApiResponse;
import cn.m4399.operate.StatsReporter;
import cn.m4399.operate.ComplaintApi;
import cn.m4399.operate.DeviceInfo;
import cn.m4399.operate.ErrorReporter;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.PackageChecker;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.extension.index.UserCenterDialog;
import cn.m4399.operate.extension.index.UserCenterHtmlDialog;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.recharge.RechargeActivity;
import cn.m4399.operate.support.AlResult;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class FabController implements FabPopups.ActionCallback, Observer {

    /**
     * Static, so every controller instance compares against the same value. createPopup and
     * checkOrientationChanged write it.
     */
    private static int lastOrientation = -1;
    /**
     * Null whenever no ball exists. releasePopup clears it and createPopup replaces it. The
     * callback classes read it directly.
     */
    FabController2 popup;
    boolean couponShown = false;  // 优惠券领取成功弹窗提示
    boolean messageShown = false;  // 回复提示弹窗
    /**
     * Uid of the user as update() last saw it. Null means the next non-empty uid is handled as a
     * fresh login.
     */
    private String lastUid;

    /**
     * Set by showManually and cleared by onConfirm. While it is true, refreshPopup does nothing.
     */
    private boolean manualShowing = false;
    /**
     * Each of these flags records one ShowSource that currently covers the ball. hideDialog is
     * shared by ASSIST_HIDE_DIALOG and CENTER_SET_HIDE.
     */
    private boolean fvShowing;
    private boolean userCenterShowing;
    private boolean hideDialog;
    private boolean recordShowing;
    private boolean accountSwitching;
    private WeakReference<Activity> activityRef;
    private ConnectivityReceiver connReceiver;
    private ActivityLifecycleAdapter activityCallbacks;

    /**
     * Wall-clock milliseconds of the last user center cancel. It stays 0 until the first cancel.
     */
    private long dismissTime;

    /**
     * Registering makes update() receive the UserModel notifications that drive login and logout
     * handling.
     */
    public FabController(Observable observable) {
        observable.addObserver(this);
    }

    /**
     * The orientation check runs first because it updates lastOrientation and may schedule a
     * warm-up. An unchanged orientation with the dialog still at its entry page reuses that dialog
     * and ignores url. In every other case a new dialog is built for url.
     */
    synchronized void showUserCenter(String url) {
        boolean shouldAdjust = checkOrientationChanged();

        if (shouldAdjust) {
            userCenterDialog = null;
        }
        if (userCenterDialog == null) {
            userCenterDialog = new UserCenterDialog(getActivity(), url, "", false,
                    shouldAdjust);
        } else if (!userCenterDialog.isAtEntryPage()) {
            // The old dialog is dismissed and loaded with a blank page before its reference is
            // dropped.
            userCenterDialog.dismiss();
            userCenterDialog.loadBlankPage();

            userCenterDialog = null;
            userCenterDialog = new UserCenterDialog(getActivity(), url, "", false,
                    shouldAdjust);
        }
        if (userCenterDialog.isShowing()) userCenterDialog.dismiss();
        // A cancel records the time and reports USER_CENTER as dismissed, so the ball can reappear
        // if nothing else hides it.
        userCenterDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dismissTime = System.currentTimeMillis();
                onSourceDismissed(ShowSource.USER_CENTER);
            }
        });
        userCenterDialog.setFirstOpen(false);
        userCenterDialog.show();
        // The ball is collapsed and hidden while the user center is on screen.
        if (popup != null) {
            popup.setExpanded(false);
            setSourceVisible(ShowSource.USER_CENTER);
            popup.markTouched();
        }

        // Once a cancel time exists, each open reports the time since that cancel. For example,
        // reopening 5000 ms after a cancel sends duration "5000".
        if (dismissTime > 800) {
            JSONObject param = new JSONObject();
            try {
                param.put("duration", String.valueOf(System.currentTimeMillis() - dismissTime));
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
            StatsReporter.reportEvent(97, param.toString());
        }
    }

    /**
     * Returns early when assist is disabled or the activity is dead, and hides any earlier popup
     * first. The new ball is shown only if neither the floating view nor the hide dialog covers
     * it. Exceptions are reported and swallowed.
     */
    private void createPopup() {
        try {
            if (!getProvider().getCachedData().settings.assistEnabled) return;
            if (!PackageChecker.isActivityAlive(getActivity())) return;
            if (popup != null) popup.onHide2();
            FabPopups.PopupBuilder popupBuilder = FabPopups.builder(getActivity())
                    .setPosition(OperateCenter.getInstance().getConfig().getPopWinPosition().ordinal())
                    .setLogoStyle(OperateCenter.getInstance().getConfig().getPopLogoStyle());
            popup = new FabController2(popupBuilder);

            if (!fvShowing && !hideDialog) popup.onShow();
            showCloseHint();
            refreshFabState();
            // Storing the orientation here means checkOrientationChanged reports a change only
            // against the orientation this ball was built for.
            lastOrientation = getActivity().getRequestedOrientation();
        } catch (Exception e) {
            new ErrorReporter().event("operate.popwindow.create").error(e).report();
            e.printStackTrace();
        }
    }

    /**
     * Makes this controller the popup's ActionCallback, so a confirm on the ball reaches
     * onConfirm.
     */
    final void bindPopup() {
        if (popup != null) popup.setListener(this);
    }

    /**
     * Also clears lastUid, so the next update() carrying a uid runs the fresh-login branch.
     */
    private void releasePopup() {
        if (popup == null) return;
        popup.onHide2();
        popup.setListener(null);
        popup = null;
        lastUid = null;
    }

    /**
     * Runs only for enabled assist and a valid user, and only while no receiver is registered.
     * Both the connectivity receiver and the lifecycle callback are registered on the Application.
     */
    private void registerReceivers() {
        if (!getProvider().getCachedData().settings.assistEnabled || !getProvider().getUser().isValid()) return;
        if (connReceiver != null) return;
        IntentFilter connFilter = new IntentFilter();
        connFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        connReceiver = new ConnectivityReceiver();
        getActivity().getApplication().registerReceiver(connReceiver, connFilter);

        activityCallbacks = new ActivityLifecycleAdapter() {
            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                super.onActivityDestroyed(activity);
                // Class names are compared rather than instances, so destroying any activity of
                // the current activity's class unregisters both callbacks.
                if (activity.getClass().getName().equals(getActivity().getClass().getName())
                        && connReceiver != null) {
                    activity.getApplication().unregisterReceiver(connReceiver);
                    activity.getApplication().unregisterActivityLifecycleCallbacks(activityCallbacks);
                    connReceiver = null;
                }
            }
        };
        getActivity().getApplication().registerActivityLifecycleCallbacks(activityCallbacks);
    }

    /**
     * Returns early when assist is disabled or the user is invalid.
     */
    private synchronized void scheduleShow(boolean shouldConfirm) {
        if (!getProvider().getCachedData().settings.assistEnabled || !getProvider().getUser().isValid()) return;

        // Off Wi-Fi there is no warm-up. The listener is bound only when shouldConfirm is false,
        // so the connectivity-triggered call (true) does nothing here.
        if (!DeviceInfo.isWifi()) {
            if (!shouldConfirm) {
                bindPopup();
            }
            return;
        }

        // On Wi-Fi, ShowDialogTask runs on the main thread after 100 ms, and its follow-up
        // DismissDialogTask binds the listener.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new ShowDialogTask(this), 100);
    }

    ///////////////////////////////////////////////////////////////////////////
    /// popup actions
    ///////////////////////////////////////////////////////////////////////////

    private void tryShowPopup() {
        // An existing popup is reused by showing its views again; otherwise a new one is built.
        if (isPopupVisible()) return;
        if (!getProvider().getCachedData().settings.assistEnabled) return;
        if (!PackageChecker.isActivityAlive(getActivity())) return;

        if (popup != null) {
            popup.showViews();
            popup.onResumedChanged(false, false);
        } else {
            createPopup();
        }
    }

    /**
     * A successful red-dot check expands the ball. fetchCoupon then starts the coupon, notice and
     * message chain.
     */
    private void refreshFabState() {
        new RedDotChecker().checkRedDot(new ResultCallback4<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                if (popup != null && result.success()) {
                    popup.setExpanded(true);
                }
            }
        });
        fetchCoupon();
    }

    ////////////////////////////////////////////////////////////////////////
    /// api requests
    ////////////////////////////////////////////////////////////////////////

    private void fetchCoupon() {
        getProvider().getSession().requestCouponStatus(new CouponCallback(this));
    }

    /**
     * Called from CouponCallback; the resulting PromptCallback then calls fetchInfo.
     */
    final void fetchNotice() {
        new RecommendRequester().requestRecommend(new PromptCallback(this));
    }

    final void fetchInfo() {
        new ComplaintApi().requestComplaintInfo(new MessageCallback(this));
    }

    ////////////////////////////////////////////////////////////////////////
    /// popup dialogs
    ////////////////////////////////////////////////////////////////////////

    private void showCloseHint() {
        if (new FabPrefs().consumeFirstCreateBall()) {
            FabPopups.Prompt prompt = new FabPopups.PromptBuilder()
                    .setTitle(ResHelper.getString(ResHelper.getStringId("m4399_ope_fab_close_prompt")))
                    .setContent(ResHelper.getString(ResHelper.getStringId("m4399_ope_fab_close_prompt_content")))
                    .build();
            popup.setCallback(prompt);
        }
    }

    /**
     * On failure this only shows a network toast. On success it opens the returned url, marks the
     * ball as clicked and stores msgId, so MessageCallback later sees the same id and skips the
     * prompt.
     */
    void showComplaint(final String msgId) {
        new ComplaintApi().requestGameUrl("complaintList",
                new ResultCallback4<ApiResponse>() {
                    @Override
                    public void onResult(AlResult<ApiResponse> result) {
                        if (!result.success()) {
                            ToastUtils.show(ResHelper.getStringId("m4399_ope_coupon_network_abnormal"));
                            return;
                        }
                        new UserCenterHtmlDialog(getActivity()
                                , ResHelper.getString(ResHelper.getStringId("m4399_ope_uc_information_center"))
                                , result.data().getJson().optString("url")).show();
                        new FabPrefs().markClickedBall();
                        new FabPrefs().saveNewMsg(msgId);
                        if (popup != null) popup.setExpanded(false);
                    }
                });
    }

    /**
     * Leaves the ball itself alone: it only closes and drops the user center dialog and clears two
     * of the flags.
     */
    private void hidePopup() {
        if (userCenterDialog != null) {
            userCenterDialog.dismiss();
            userCenterDialog.loadBlankPage();
            userCenterDialog = null;
        }
        fvShowing = false;
        userCenterShowing = false;
    }

    ///////////////////////////////////////////////////////////////////////////
    /// states and inner utils
    ///////////////////////////////////////////////////////////////////////////

    final SdkFacade getProvider() {
        return SdkFacade.getInstance();
    }

    @Override
    public void update(Observable o, Object arg) {
        // An empty uid means logout: the ball is hidden as ACCOUNT_SWITCH and lastUid is cleared.
        // A first uid after null counts as a fresh login and resets the once-only prompt flags. A
        // different uid only marks the dialog's entry as not loaded, and the same uid changes
        // nothing.
        if (!(arg instanceof UserModel)) return;
        UserModel userModel = (UserModel) arg;

        if (TextUtils.isEmpty(userModel.uid)) {
            setSourceVisible(ShowSource.ACCOUNT_SWITCH);
            lastUid = null;
            hidePopup();
        } else if (lastUid == null) {
            lastUid = userModel.uid;
            onSourceDismissed(ShowSource.ACCOUNT_SWITCH);
            scheduleShow(false);
            couponShown = false;
            messageShown = false;
            registerReceivers();
        } else if (!TextUtils.equals(userModel.uid, lastUid)) {
            lastUid = userModel.uid;
            if (userCenterDialog != null) userCenterDialog.setEntryLoaded(false);
        }
        // Every UserModel notification ends with the ball not draggable.
        if (popup != null) popup.setBallDraggable(false);
    }

    /**
     * A profile without "assist_switch" keeps the current setting. Nothing happens when no cached
     * data exists.
     */
    public void applyRemoteConfig(JSONObject profile) {
        if (getProvider().getCachedData() != null) {
            getProvider().getCachedData().settings.assistEnabled = profile.optBoolean("assist_switch",
                    getProvider().getCachedData().settings.assistEnabled);
        }
    }

    /**
     * Works only while the ball is visible. The flag it sets makes refreshPopup ignore later
     * refreshes.
     */
    public void showManually() {
        if (!isPopupVisible()) return;

        manualShowing = true;
        StatsReporter.report(5);
        showUserCenter(getProvider().getCachedData().settings.entryUrl);
    }

    @Override
    public void onConfirm() {
        manualShowing = false;
        new FabPrefs().markClickedBall();
        StatsReporter.report(5);
        showUserCenter(getProvider().getCachedData().settings.entryUrl);
    }

    public boolean isPopupVisible() {
        return popup != null && popup.isBallVisible();
    }

    /**
     * If the user dragged the ball closed or the hide dialog is active, the old state is kept as
     * it is. Otherwise everything is released, the new activity is held weakly, the popup is
     * rebuilt and a warm-up is scheduled.
     */
    public void onActivityChanged(Activity activity) {
        if (popup != null && (popup.isBallHidden() || hideDialog)) {
            Log.w(SdkFacade.sdkPackage, "user drag close ball, this time can't show");
            return;
        }

        hidePopup();
        releasePopup();

        if (activityRef == null || activity != activityRef.get()) {
            activityRef = new WeakReference<>(activity);
        }
        createPopup();
        scheduleShow(false);
    }

    public void collapsePopup() {
        if (popup != null) {
            popup.markResumed();
        }
    }

    /**
     * Only the two hide-dialog sources call hideViews(true), and only ASSIST_HIDE_DIALOG is
     * reported.
     */
    public void setSourceVisible(ShowSource source) {
        switch (source) {
            case FV:
                fvShowing = true;
                if (popup != null) popup.hideViews(false);
                break;
            case USER_CENTER:
                userCenterShowing = true;
                if (popup != null) popup.hideViews(false);
                break;
            case ASSIST_HIDE_DIALOG:
            case CENTER_SET_HIDE:
                hideDialog = true;
                if (popup != null) popup.hideViews(true);
                if (source == ShowSource.ASSIST_HIDE_DIALOG) {
                    StatsReporter.report(2);
                }
                break;
            case RECORD:
                recordShowing = true;
                if (popup != null) popup.hideViews(false);
                break;
            case ACCOUNT_SWITCH:
                accountSwitching = true;
                if (popup != null) popup.hideViews(false);
                break;
            default:
                break;
        }
    }

    public void onSourceDismissed(ShowSource source) {
        // When logged out, only the RECORD flag is cleared and the ball is never shown.
        if (!SdkFacade.getInstance().isLoggedIn()) {
            if (source == ShowSource.RECORD) recordShowing = false;
            return;
        }

        // Each source clears its own flag and shows the ball only if none of the other flags in
        // its check is still set. ACCOUNT_SWITCH checks hideDialog alone. CENTER_SET_HIDE falls to
        // default, so its hideDialog is cleared only through ASSIST_HIDE_DIALOG.
        switch (source) {
            case FV:
                fvShowing = false;
                if (userCenterShowing || hideDialog || recordShowing) return;
                tryShowPopup();
                break;
            case USER_CENTER:
                userCenterShowing = false;
                if (fvShowing || hideDialog || recordShowing || accountSwitching) return;
                tryShowPopup();
                break;
            // This case resets the ball in place instead of calling tryShowPopup.
            case ASSIST_HIDE_DIALOG:
                hideDialog = false;
                if (!fvShowing && !userCenterShowing && !recordShowing) {
                    if (popup != null) {
                        popup.resetBall();
                    }
                }
                break;
            case RECORD:
                recordShowing = false;
                if (fvShowing || userCenterShowing || hideDialog) return;
                tryShowPopup();
                break;
            case ACCOUNT_SWITCH:
                accountSwitching = false;
                if (hideDialog) return;
                tryShowPopup();
                break;
            // ANTI has no flag of its own, and it makes the ball draggable before it is shown.
            case ANTI:
                if (hideDialog) return;

                // Do not show while the recharge screen is on top
                ActivityManager am = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
                // Reads the top activity of the most recent running task.
                ActivityManager.RunningTaskInfo cinfo = am.getRunningTasks(1).get(0);
                if (cinfo.topActivity.getClassName().equals(RechargeActivity.class.getName())) {
                    return;
                }

                if (popup != null) {
                    popup.setBallDraggable(true);
                }
                tryShowPopup();
                break;
            default:
                break;
        }
    }

    /**
     * Falls back to the SDK's activity until onActivityChanged sets activityRef. After that, the
     * result can be null once the weak reference is cleared.
     */
    public Activity getActivity() {
        return activityRef == null ? getProvider().getActivity() : activityRef.get();
    }

    /**
     * Does nothing without a ball or during a manual show. confirm docks the ball; otherwise it
     * restarts the notice and message part of the chain.
     */
    public void refreshPopup(boolean confirm) {
        if (popup == null || manualShowing) return;
        if (confirm) popup.dock();
        else fetchNotice();
    }

    public void dispatchTouch(MotionEvent ev) {
        if (popup != null) popup.handleTouch(ev);
    }

    public void refreshPopupState() {
        if (popup != null) popup.setBallDraggable(false);
    }

    public boolean isPortrait() {
        return getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                || getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
    }

    /**
     * Has side effects: a difference stores the new value and schedules a show. For example, with
     * last 1 and current 0 it returns true and stores 0, and an immediate second call returns
     * false.
     */
    public boolean checkOrientationChanged() {
        boolean changed = false;
        int currOrientation = getActivity().getRequestedOrientation();
        if (lastOrientation != currOrientation) {
            lastOrientation = currOrientation;
            changed = true;
            scheduleShow(false);
        }
        return changed;
    }

    /**
     * True while the requested orientation differs from the one the ball was last built or
     * checked for. Unlike checkOrientationChanged, nothing is stored or scheduled.
     */
    public boolean needsRefresh() {
        return lastOrientation != getActivity().getRequestedOrientation();
    }

    public boolean isEnabled() {
        return getProvider().getCachedData().settings.assistEnabled;
    }

    /**
     * Cancels the user center, so its cancel listener brings the ball back.
     */
    public void closeUserCenter() {
        if (userCenterDialog != null) userCenterDialog.cancel();
    }

    public boolean isClosed() {
        if (popup != null) {
            return popup.isMenuShowing();
        }
        return false;
    }

    /**
     * Listens for connectivity changes and schedules a warm-up on Wi-Fi when no user center dialog
     * is showing and it is not at its entry page.
     */
    private class ConnectivityReceiver extends BroadcastReceiver {

        /**
         * Per receiver instance, so a receiver registered again after being released skips its
         * first broadcast as well.
         */
        private boolean firstEvent;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                if (!DeviceInfo.isWifi()) return;
                if (userCenterDialog == null || (!userCenterDialog.isShowing() && !userCenterDialog.isAtEntryPage())) {
                    // The first broadcast arrives right after registering and is skipped
                    if (!firstEvent) {
                        firstEvent = true;
                    } else {
                        scheduleShow(true);
                    }
                }
            }
        }
    }

    public void showMessage(boolean visible, String msg) {
        if (popup != null) {
            popup.setMenuVisible(visible);
        }
        ToastUtils.show(msg);
    }

    /**
     * The sources that can hide the ball. Their flags are managed by setSourceVisible and
     * onSourceDismissed.
     */
    public enum ShowSource {
        ANTI,
        FV,
        USER_CENTER,
        ASSIST_HIDE_DIALOG,
        RECORD,
        CENTER_SET_HIDE,
        ACCOUNT_SWITCH,
    }

    /**
     * Package-private so the tasks and callbacks can read it. ShowDialogTask replaces it with each
     * warm-up.
     */
    UserCenterDialog userCenterDialog;
}
