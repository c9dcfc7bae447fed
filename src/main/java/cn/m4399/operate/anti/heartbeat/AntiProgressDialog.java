/*
 * Shows a progress dialog with the popup's content and, when config.last is non-zero, reports
 * AlResult.OK to the given callback once its TimeMachine listener sees enough elapsed time. The
 * countdown starts in the constructor and stops when it fires or when the dialog is dismissed. The
 * window is dimmed by config.transparency, and touches are forwarded to the SDK's floating button
 * controller.
 */
package cn.m4399.operate.anti.heartbeat;

import android.app.Activity;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import cn.m4399.operate.AnimUtils;
import cn.m4399.operate.PopupInfo;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.provider.TimeMachine;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.ProgressDialog;

/**
 * 防沉迷进度对话框，到达设定时长后回调
 */
class AntiProgressDialog extends ProgressDialog {

    private final PopupInfo config;
    private TimeMachine timeMachine;
    private TimeMachine.AbsoluteConditionTask timeListener;
    private ImageView spinner;

    AntiProgressDialog(Activity ctx, PopupInfo config,
                       ResultCallback4<Void> callback) {
        super(ctx, config.content);
        this.config = config;
        startCountdown(callback);
    }

    private void setDimAmount(float amount) {
        Window window = getWindow();
        WindowManager.LayoutParams layout = window.getAttributes();
        layout.dimAmount = amount;
        window.setAttributes(layout);
    }

    private void startCountdown(final ResultCallback4<Void> callback) {
        // A zero last means no timeout; the timeMachine check stops a second call from adding
        // another listener.
        if (timeMachine != null || config.last == 0) {
            return;
        }

        timeMachine = new TimeMachine(1);
        timeListener = new TimeMachine.AbsoluteConditionTask(config.last) {

            @Override
            public void onTick(boolean leap, long elapsedSeconds,
                               long elapsed, long elapsedTotal) {
                // stopCountdown runs before the callback, so the listener is already removed when
                // the caller reacts.
                if (elapsed >= conditionTime) {
                    stopCountdown();
                    callback.onResult(AlResult.OK);
                }
            }
        };
        timeMachine.addTimeListener(timeListener);
        timeMachine.start();
    }

    private void stopCountdown() {
        // Nulling both fields makes later calls, such as the one from dismiss after a timeout, do
        // nothing.
        if (timeMachine == null || timeListener == null) {
            return;
        }

        timeMachine.stop();
        timeMachine.removeTimeListener(timeListener);
        timeMachine = null;
        timeListener = null;
    }

    @Override
    protected void initViews() {
        spinner = (ImageView) findViewById(ResHelper.getViewId("m4399_id_iv_cpb"));
        setDimAmount(config.transparency);
        // Tells the floating button controller that its ANTI source is dismissed as soon as this
        // dialog builds its views.
        SdkFacade.getInstance()
                .getFabController()
                .onSourceDismissed(FabController.ShowSource.ANTI);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Apply the progress color to the spinner
        AnimUtils.startProgressAnim(
                spinner,
                ResHelper.getColor(ResHelper.getColorId("m4399_color_progress")),
                0);
    }

    @Override
    public void dismiss() {
        // Dismiss after a short delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                stopCountdown();
                AntiProgressDialog.super.dismiss();
            }
        }, 800);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        SdkFacade.getInstance().getFabController().dispatchTouch(event);
        return super.onTouchEvent(event);
    }
}
