/*
 * Ties the floating ball window, the close bar and the prompt queue to the host activity, and
 * reports usage events. The constructor builds these helpers only when the host is alive. onShow
 * registers this object as both the activity watcher callback and the window listener, and onHide2
 * tears everything down. During a drag, onMoved shows the close bar and feeds it the ball
 * position, and on release onTouchChanged reads the bar's hover state to start the hide action.
 * markTouched, markResumed and onResumedChanged together time a stay and report its duration.
 */
package cn.m4399.operate.extension.fab;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import cn.m4399.operate.StatsReporter;
import cn.m4399.operate.DeviceInfo;
import cn.m4399.operate.Logger2;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.PackageChecker;
import cn.m4399.operate.provider.SdkFacade;

import org.json.JSONObject;

class FabController2 implements FabActions, FabActivityWatcher.Callback, FloatWindow.Listener {
    private boolean enabled;
    private FabPopups.ActionCallback listener;
    /**
     * Created anew by each onShow call, and null before the first one.
     */
    private ShakeDetector mShakeDetector;
    private FabActivityWatcher window;

    /**
     * timing is armed by markTouched. pauseStart is the start of the current span, totalStay holds
     * spans already closed by lifecycle pauses, and resumePending is set by markResumed.
     */
    private boolean timing;
    private long pauseStart;
    private long totalStay;
    private boolean resumePending;

    private FloatWindow panel;
    private CloseAreaView closeArea;
    private FloatQueueView menu;

    /**
     * When the host is not alive, window, panel, closeArea and menu all stay null.
     */
    FabController2(FabPopups.PopupBuilder builder) {
        enabled = true;

        // Init the host watcher at first, handle the lifecycle of activities.
        Activity host = builder.activity;
        if (PackageChecker.isActivityAlive(host)) {
            window = new FabActivityWatcher(host);
            // Setup the float panel
            panel =
                    BallView.newBuilder(host)
                            .setLogo(builder.position) // set content of the logo
                            .setDirection(builder.logoStyle) // set style
                            .build();
            closeArea = new CloseAreaView(host);
            menu = new FloatQueueView(host);
        }
    }

    @Override
    public void onShow() {
        // Do nothing if showing.
        if (panel.isShowing()) {
            return;
        }

        // Restores the saved coordinates before the ball is shown.
        panel.restoreLayout();

        // Bind the views to window, and update position while events coming.
        window.register(this);
        panel.setListener(this);

        panel.showBall();

        mShakeDetector = new ShakeDetector();
        mShakeDetector.init(SdkFacade.getInstance().getActivity());
    }

    @Override
    public void onHide2() {
        // Reports any running stay timer before teardown.
        onResumedChanged(false, false);
        // Remove the float window from WindowManager
        if (panel != null) {
            panel.hide(false);
            // Save the last coordinates for the next showing time.
            if (panel.isShowing()) {
                panel.saveLayout(false);
            }

            panel.hide(false);
            closeArea.dismiss();
            menu.hideView();
            // Stop listening to the host events.
            window.unregister();
        }

        if (mShakeDetector != null) {
            mShakeDetector.stop();
        }

        //埋点：点击自动隐藏
        StatsReporter.report(130);
    }

    @Override
    public boolean isShowing() {
        return panel.isShowing();
    }

    @Override
    public void setCallbacks(FabPopups.Prompt prompt, FabPopups.DismissCallback callback) {
        if (!isShowing()) {
            return;
        }

        // Queues the prompt, then reuses onLongPressed to lay the menu out next to the ball.
        menu.enqueue(prompt, callback);
        onLongPressed();
    }

    @Override
    public void setCallback(FabPopups.Prompt prompt) {
        setCallbacks(prompt, null);
    }

    @Override
    public void dock() {
        menu.clearPending();
    }

    @Override
    public void setExpanded(boolean expanded) {
        if (!isShowing()) {
            return;
        }
        ((BallView) panel).setBallHighlighted(expanded);
    }

    @Override
    public void setListener(FabPopups.ActionCallback listener) {
        this.listener = listener;
    }

    // Handle the lifecycle of activities

    @Override
    public void onStarted(Activity host) {
        if (!isShowing()) {
            mShakeDetector.start();
        }
    }

    @Override
    public void onStopped(Activity host) {
        if (mShakeDetector != null) {
            mShakeDetector.stop();
        }
    }

    @Override
    public void onDestroyed(Activity host) {
        onHide2();
    }

    /**
     * With resumed true, only the span start is recorded. On a pause, nothing happens unless
     * timing is armed. A lifecycle pause flagged by markResumed adds the span to totalStay and
     * starts a new span. Any other pause reports the total and disarms the timer. For example:
     * start at 1000, flagged pause at 4000 (totalStay becomes 3000), then onHide2 at 6000 reports
     * a duration of 5000.
     */
    @Override
    public void onResumedChanged(boolean resumed, boolean fromLifecycle) {
        if (resumed) {
            pauseStart = System.currentTimeMillis();
        } else {
            if (!timing) {
                return;
            }

            long pauseEnded = System.currentTimeMillis();
            if (fromLifecycle && resumePending) {
                totalStay += pauseEnded - pauseStart;
                pauseStart = System.currentTimeMillis();
                resumePending = false;
                return;
            }

            JSONObject duration = new JSONObject();
            try {
                duration.put("duration", String.valueOf(totalStay + pauseEnded - pauseStart));
            } catch (Exception e) {
                e.printStackTrace();
            }
            StatsReporter.reportEvent(73, duration.toString());
            // Event 72 is sent only when no earlier span was added to totalStay and no resume is
            // pending.
            if (!resumePending && totalStay <= 0) {
                //小球点击问题
                StatsReporter.report(72);
            }
            totalStay = 0;
            resumePending = false;
            timing = false;
        }
    }

    public void markResumed() {
        resumePending = true;
    }

    // ---- Handle touches and gestures in FloatWindow.
    @Override
    public void onSizeChanged(int width, int height) {
        menu.onSizeChanged(width, height);
        panel.onSizeChanged(width, height);
        closeArea.setScreenSize(width, height);
    }

    @Override
    public void onHide() {
        // Ignored while enabled is false. onResumedChanged(true, ...) starts the stay clock before
        // the listener confirms.
        if (listener != null && enabled) {
            onResumedChanged(true, false);
            listener.onConfirm();
        }
    }

    @Override
    public void onDragFinished() {
        SdkFacade.getInstance().getFabController().refreshPopupState();
        panel.saveLayout(false);
    }

    @Override
    public void onMoved(int newX, int newY) {
        // While the ball moves, the menu is hidden and the close bar is shown and given the ball's
        // top-left corner.
        menu.hideView();
        closeArea.show();
        closeArea.updateHover(newX, newY);
    }

    @Override
    public void onTouchChanged(Context context, boolean dragging) {
        // On release (dragging false) over the bar, ball actions are disabled and the hide dialog
        // flow starts.
        closeArea.hide();
        if (closeArea.isHovered() && !dragging) {
            enabled = false;
            FabHideDialog.handleHideAction(context);
        }

        StatsReporter.report(1); //点击计步
        // Re-enabling is posted 500 ms after every touch change, not only after a drop on the bar.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                enabled = true;
            }
        }, 500);
    }

    @Override
    public void onLongPressed() {
        int ballX = panel.getBallX(), ballY = panel.getBallY();
        int ballSize = ((BallView) panel).getBallSize();
        menu.layoutAt(ballX, ballY, ballSize);
    }

    @Override
    public void onTapped() {
        //do nothing
    }

    void handleTouch(MotionEvent ev) {
        // Acts only on ACTION_DOWN. A position of (0, 0), including null coordinates, is treated
        // as unknown and ignored.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            int rawX = (int) ev.getRawX();
            int rawY = (int) ev.getRawY();
            Pair<Integer, Integer> ballAxis = getBallPosition();
            int ballX = ballAxis.first == null ? 0 : ballAxis.first;
            int ballY = ballAxis.second == null ? 0 : ballAxis.second;

            if (ballX == 0 && ballY == 0) {
                return;
            }

            int ballSize = ((BallView) panel).getBallSize();

            Logger2.errorMessage("assist click ballX: %s, ballY: %s, ballSize: %s", ballX, ballY,
                    ballSize);

            // For a fixed list of device models, when notch compatibility is off, the hit box is
            // widened to the right by |ballX| and ballY is made non-negative.
            int paddingL = 0;
            String model = DeviceInfo.model;
            if (!OperateCenter.getInstance().getConfig().compatNotch()) {
                if (model.equals("SM-G9730")
                        || model.equals("ANE-TL00")
                        || model.equals("V2199A")
                        || model.contains("YAL-AL")
                        || model.equals("V2196A")) {
                    paddingL = Math.abs(ballX);
                    ballY = Math.abs(ballY);
                }
            }

            Logger2.errorMessage("assist click x: %s, y: %s", rawX, rawY);

            // The box extends a third of the ball size to the left and above. For example, size
            // 180 and ballX 100 give an x range of (40, 280) when paddingL is 0.
            int ball2 = ballSize / 3;
            if (rawX > (ballX - ball2)
                    && rawX < (ballX + ballSize + paddingL)
                    && rawY > (ballY - ball2)
                    && rawY < (ballY + ballSize)) {
                SdkFacade.getInstance().getFabController().collapsePopup();
            }
        }
    }

    Pair<Integer, Integer> getBallPosition() {
        return new Pair<>(panel.getBallX(), panel.getBallY());
    }

    /**
     * With stop true, the layout is saved before hiding and shake detection starts afterwards.
     * With stop false, only the views are hidden.
     */
    void hideViews(boolean stop) {
        if (panel != null) {
            panel.setVisibility(View.GONE);
            if (stop) {
                panel.saveLayout(true);
            }
            panel.hide(true);
            if (stop) {
                mShakeDetector.start();
            }
        }
        if (menu != null) {
            menu.setVisibility(View.GONE);
        }

        if (closeArea != null) {
            closeArea.hide();
        }
    }

    /**
     * Shows the ball, schedules its auto-hide, and stops shake detection.
     */
    void showViews() {
        if (panel != null) {
            panel.setVisibility(View.VISIBLE);
            panel.showBall();
            panel.hideAfterDelay();
            if (mShakeDetector != null) {
                mShakeDetector.stop();
            }
        }

        if (menu != null) {
            menu.setVisibility(View.VISIBLE);
        }
    }

    void markTouched() {
        timing = true;
    }

    boolean isBallVisible() {
        return isShowing() && ((View) panel).getVisibility() == View.VISIBLE;
    }

    /**
     * True when the last hover state was over the close bar and the panel is gone.
     */
    boolean isBallHidden() {
        return closeArea != null
                && closeArea.isHovered()
                && ((View) panel).getVisibility() == View.GONE;
    }

    /**
     * Saves the position, hides without starting shake detection, then restores and shows the ball
     * again.
     */
    void resetBall() {
        if (panel != null) {
            panel.saveLayout(true);
            hideViews(false);
            panel.restoreLayout();
            showViews();
        }
    }

    void setBallDraggable(boolean draggable) {
        if (panel != null) {
            panel.setDraggable(draggable);
        }
    }

    boolean isMenuShowing() {
        // Delegates to FabHideDialog's hide-on-start-game flag.
        return FabHideDialog.isHideOnStartGame();
    }

    void setMenuVisible(boolean visible) {
        FabHideDialog.setHideStartGame(visible);
        if (mShakeDetector != null && visible) {
            mShakeDetector.stop();
        }
    }
}
