/*
 * Tracks play time for the signed-in user and sends server-driven prompts to the bubble and dialog
 * handler. A Heartbeat calls setLoading on a five-second repeat. Each call that is not blocked
 * adds tickStep to the counters, stores it under the user's uid, and asks HeartbeatManager to
 * refresh the login once per checker.interval. The OperateCallback methods show bubbles or
 * dialogs, some only once per uid, and onRequestResult runs a Countdown on the shared scheduler
 * that shows bubbles at set moments and a dialog at zero. init must run first, because it builds
 * the three helpers.
 */
package cn.m4399.operate.anti.heartbeat;

import android.text.TextUtils;

import cn.m4399.operate.CheckDialogInfo;
import cn.m4399.operate.DialogInfo;
import cn.m4399.operate.Logger2;
import cn.m4399.operate.NoticeModel;
import cn.m4399.operate.PageConfig;
import cn.m4399.operate.PopupConfigResponse;
import cn.m4399.operate.PopupInfo;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.SdkInitializer;
import cn.m4399.operate.account.AccountResultChecks;
import cn.m4399.operate.fv.FVDialogInfo;
import cn.m4399.operate.fv.FVPopupInfo;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AntiGuard implements OperateCallback {

    private static final int DEFAULT_STEP = 5; // 倒计时与心跳的步长，单位：s
    private static final int MAX_WAIT = 1 * 1000;

    /**
     * One runner is shared by resumeTask and the active Countdown, so cancelAll here drops both.
     */
    private final DelayedTaskRunner scheduler = new DelayedTaskRunner();

    private AgaActionHandler bubbles;
    private HeartbeatManager checker;
    private Heartbeat heartbeat;

    /**
     * 刷新检查的任务
     */
    private final Runnable resumeTask = new Runnable() {
        @Override
        public void run() {
            checker.refreshLogin();
        }
    };
    /**
     * status and elapsed start at 1, go back to 1 in startWatching and become -1 when watching
     * stops; onStop resets only elapsed, so status keeps its running total.
     */
    private int status = 1;
    private int elapsed = 1; //单位：s
    // 监听器是否暂停
    private boolean paused;
    /**
     * Seconds added per heartbeat; setTickStep changes it, but Countdown always steps by
     * DEFAULT_STEP.
     */
    private int tickStep = DEFAULT_STEP;

    private Countdown countdown;

    public void init() {
        final String today = new SimpleDateFormat("yyy_MM_dd", Locale.CHINA)
                .format(new Date());
        // The formatted date is a per-day key, so on the first call of a new day (stored value 0)
        // all PrefsHelper data, including per-uid time, is wiped and the day is marked 1.
        int cleared = PrefsHelper.getInt(today);
        if (cleared == 0) {
            // 清理数据，重新设置为初始状态
            PrefsHelper.clearAll();
            PrefsHelper.putInt(today, 1);
        }
        // Each helper gets this object as its OperateCallback, so its events come back into the
        // methods below.
        bubbles = new AgaActionHandler(this);
        checker = new HeartbeatManager(this);
        heartbeat = new Heartbeat(this);
    }

    public void setTickStep(int step) {
        tickStep = step;
    }

    /**
     * Releases the bubble handler and clears checker.handled through setPaused(false), so
     * setLoading can count again.
     */
    public void stop() {
        if (bubbles != null) {
            bubbles.release();
        }
        setPaused(false);
    }

    public void checkAndShow(final UserModel user, final boolean loginManually,
                             boolean actively,
                             final ResultCallback4<PopupConfigResponse> callback
    ) {
        // The wrapper finishes SDK initialization on a successful login and then passes the result
        // on; a failed result goes straight to the caller.
        checker.loginWithFlags(user, loginManually, actively,
                new ResultCallback4<PopupConfigResponse>() {
                    @Override
                    public void onResult(AlResult<PopupConfigResponse> result) {
                        if (AccountResultChecks.isLoginOk(result)) {
                            SdkInitializer.finishInit(user.isValid(), user.toUser());
                        }

                        callback.onResult(result);
                    }
                });
    }

    public void check(UserModel user, ResultCallback4<PopupConfigResponse> callback) {
        checker.loginWithCallback(user, callback);
    }

    private void startWatching(boolean refresh) {
        // Nothing happens unless checker.isUserChanged() is true.
        if (!checker.isUserChanged()) {
            return;
        }
        Logger2.printChunked("start watch");
        heartbeat.start();
        // 恢复监控状态
        scheduler.cancelAll();
        status = 1;
        elapsed = 1;
        // 刷新状态
        if (refresh) {
            scheduler.post(resumeTask);
        }
    }

    public void restartWatch(boolean refresh) {
        // Tears everything down first, so the counters stay at -1 unless startWatching passes its
        // user check.
        destroy();
        startWatching(refresh);
    }

    public void setPaused(boolean paused) {
        // Writes HeartbeatManager's handled flag, not the paused field; while it is true,
        // setLoading adds no time.
        checker.handled = paused;
    }

    /**
     * 销毁之前的监听
     */
    public void destroy() {
        Logger2.printChunked("anti destroy");
        // heartbeat is only built in init, so before init this returns early; unlike stopWatch and
        // onReset, it also releases the bubbles and clears the handled flag.
        if (heartbeat == null) {
            return;
        }
        heartbeat.stop();
        // 停止监听
        stop();
        // onStart cancels the running Countdown.
        onStart();
        status = -1;
        elapsed = -1;
        checker.reset();
    }

    public void stopWatch() {
        if (heartbeat == null) {
            return;
        }
        heartbeat.stop();
        // 取消倒计时
        onStart();
        status = -1;
        elapsed = -1;
        checker.reset();
    }

    @Override
    public void setEnabled(boolean enabled) {
        bubbles.setLoginMode(enabled);
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public void setLoading(boolean loading) {
        paused = loading;
        // Time only adds up when the value passed in is false, the checker is not handled and no
        // checker dialog is showing; the value is also kept in paused, which Countdown.run checks
        // too.
        if (paused || checker.handled || checker.dialogShowing) {
            return;
        }
        status += tickStep;
        elapsed += tickStep;
        // 每次状态改变便记入本地
        PrefsHelper.addInt(checker.getUid(), tickStep);

        // This posts once each time elapsed crosses a multiple of the interval: with tickStep 5
        // and interval 60, elapsed goes 1, 6 … 56, 61, and 61 % 60 = 1 < 5 posts the refresh.
        if (elapsed % checker.interval < tickStep) {
            scheduler.post(resumeTask);
        }
    }

    @Override
    public void onStop() {
        // Setting elapsed back to 1 puts off the next refresh by a full interval.
        elapsed = 1;
    }

    /**
     * 显示一个提示气泡
     *
     * @param popup   气泡数据
     * @param session 会话参数
     */
    @Override
    public void onBriefResult(FVPopupInfo popup, Map<String, Object> session) {
        Logger2.infoFormat("onBubbleShow->=%s", popup);
        if (TextUtils.isEmpty(popup.content)) {
            return;
        }
        bubbles.showFvBubble(popup, session);
    }

    /**
     * 显示一个提示气泡
     *
     * @param popup   气泡数据
     * @param session 会话参数
     */
    @Override
    public void onProfileResult(NoticeModel popup, Map<String, Object> session) {
        Logger2.infoFormat("onBubbleShow->=%s", popup);
        if (TextUtils.isEmpty(popup.content)) {
            return;
        }
        bubbles.showBubble(popup, session);
    }

    /**
     * 显示 FV 状态对话框
     *
     * @param fv      对话框数据
     * @param session 会话参数
     */
    @Override
    public void onDetailResult(FVDialogInfo fv, Map<String, Object> session) {
        // With onlyFirst set, the per-uid flag is read and then set to true, so the first call for
        // a uid shows the dialog and every later call is skipped.
        boolean show = true;
        if (fv.onlyFirst) {
            SdkFacade stc = SdkFacade.getInstance();
            String key = stc.getUser().uid + "_ON_FV_STATUS_DIALOG_FIRST_INSTALL";
            boolean isFirstInstall = !Prefs.getBoolean(key, false);
            Prefs.putBoolean(key, true);
            show = isFirstInstall;
        }

        Logger2.infoFormat("onFVStatusDialogShow->show=%s,dialog=%s", show, fv);
        if (show) {
            bubbles.showFvDialog(fv, session);
        }
    }

    /**
     * 显示防沉迷认证对话框
     *
     * @param config  对话框数据
     * @param session 会话参数
     */
    @Override
    public void onOrderResult(PageConfig config, Map<String, Object> session) {

        boolean show = true;
        // Same once-per-uid rule as onDetailResult, under its own key.
        if (config.onlyFirst) {
            SdkFacade stc = SdkFacade.getInstance();
            String key = stc.getUser().uid + "_ON_AUTH_DIALOG_FIRST_INSTALL";
            boolean isFirstInstall = !Prefs.getBoolean(key, false);
            Prefs.putBoolean(key, true);
            show = isFirstInstall;
        }

        Logger2.infoFormat("onAntiAuthDialogShow->show=%s,dialog=%s", show, config);
        if (show) {
            bubbles.showPromptDialog(config, session, null);
        }
    }

    /**
     * 显示人工核查对话框
     *
     * @param dialog  对话框数据
     * @param session 会话参数
     */
    @Override
    public void onPayResult(CheckDialogInfo dialog, Map<String, Object> session) {

        boolean show = true;
        // Same once-per-uid rule, with a key for the review dialog.
        if (dialog.onlyFirst) {
            SdkFacade stc = SdkFacade.getInstance();
            String key = stc.getUser().uid + "_ON_REVIEW_DIALOG_FIRST_INSTALL";
            boolean isFirstInstall = !Prefs.getBoolean(key, false);
            Prefs.putBoolean(key, true);
            show = isFirstInstall;
        }
        Logger2.infoFormat("onManualCheckDialogShow->show=%s,dialog=%s", show, dialog);
        if (show) {
            bubbles.showConfirmDialog(dialog, session, null);
        }
    }

    /**
     * 显示提示对话框
     *
     * @param popup   提示数据
     * @param session 会话参数
     */
    @Override
    public void onEventResult(PopupInfo popup, Map<String, Object> session) {
        bubbles.showTipDialog(popup, session);
    }

    @Override
    public void onFinish() {
        // 关闭当前显示的提示
        bubbles.dismissCurrent();
    }

    @Override
    public void onAccountResult(DialogInfo dialog, Map<String, Object> session) {
        boolean show = true;
        // Same once-per-uid rule, with a key for the general dialog.
        if (dialog.onlyFirst) {
            SdkFacade stc = SdkFacade.getInstance();
            String key = stc.getUser().uid + "_ON_DIALOG_SHOW_FIRST_INSTALL";
            boolean isFirstInstall = !Prefs.getBoolean(key, false);
            Prefs.putBoolean(key, true);
            show = isFirstInstall;
        }

        Logger2.infoFormat("onDialogShow->show=%s,dialog=%s", show, dialog);
        if (show) {
            bubbles.showAgaDialog(dialog, session);
        }
    }

    /**
     * 开始倒计时：到达时间点时显示气泡，结束时显示对话框
     *
     * @param dialog  倒计时结束时显示的对话框
     * @param session 会话参数
     * @param payload 倒计时配置
     * @param seconds 倒计时时长，单位：s
     */
    @Override
    public void onRequestResult(DialogInfo dialog, Map<String, Object> session,
                                PopupConfigResponse.CountdownConfig payload, int seconds) {

        // Only one Countdown runs at a time; the old one is marked finished and unscheduled before
        // the new one starts.
        if (countdown != null) {
            countdown.cancel();
        }

        countdown = new Countdown(dialog, session, payload, seconds);
        // Each run takes DEFAULT_STEP off remain, so posting every DEFAULT_STEP seconds keeps
        // remain in line with elapsed seconds.
        scheduler.postRepeating(countdown, DEFAULT_STEP * 1000);
    }

    @Override
    public void onStart() {
        if (countdown != null) {
            countdown.cancel();
        }
    }

    @Override
    public void onSessionUpdate(Map<String, Object> session) {
        checker.submitPending(session);
    }

    @Override
    public void onReset() {
        // The same reset as stopWatch, except the heartbeat keeps running.
        onStart();
        status = -1;
        elapsed = -1;
        checker.reset();
    }

    /**
     * 定时倒数提醒
     */
    private class Countdown implements Runnable {

        final AntiGuard outer;

        private final Map<String, Object> extras;
        private final PopupConfigResponse.CountdownConfig callback;

        // 倒计时是否结束
        private boolean finished;
        private final DialogInfo dialog;
        private int remain;

        /**
         * remain starts at seconds and drops by DEFAULT_STEP per run; moments and popupsByMoment
         * from the config pick the bubbles, and dialog is shown when remain reaches 0.
         */
        private Countdown(DialogInfo dialog, final Map<String, Object> extras,
                          PopupConfigResponse.CountdownConfig callback, int seconds) {
            this.outer = AntiGuard.this;
            this.callback = callback;
            this.dialog = dialog;
            this.remain = seconds;
            this.extras = extras;
        }

        private void cancel() {
            // A run that is already queued does nothing, because run checks finished first.
            finished = true;
            remain = 0;
            scheduler.cancel(this);
        }

        /**
         * Returns 0 once remain is 0 or less, the first moment m with m - 5 < remain <= m, or else
         * -1. With moments 60 and 30: 58 gives 60, 45 gives -1, 30 gives 30, -2 gives 0. Since
         * remain steps by 5, each moment is matched at most once.
         */
        private int findTier(int remain, List<Integer> list) {

            if (remain <= 0) {
                return 0;
            }

            for (Integer it : list) {
                if (remain > it - DEFAULT_STEP && remain <= it) {
                    return it;
                }
            }

            return -1;
        }

        @Override
        public void run() {
            // A skipped run leaves remain unchanged, so the countdown only moves while the last
            // setLoading value was false.
            if (finished || paused) {
                return;
            }

            remain -= DEFAULT_STEP;
            Logger2.infoFormat("count down remain =%s", remain);

            int key = findTier(remain, callback.moments);

            if (key > 0) {
                // 根据time弹出提示
                NoticeModel model = callback.popupsByMoment.get(key);
                if (model != null) {
                    bubbles.showBubble(model, extras);
                }
            } else if (key == 0) {
                // 倒计时结束，显示对话框
                outer.setPaused(true);
                bubbles.showAgaDialog(dialog, extras);
                finished = true;
            }
        }
    }
}
