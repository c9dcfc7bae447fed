/*
 * Hosts the click captcha by wiring a ClickVerifyLayout to a ClickCaptchaPresenter. Layout events
 * (points submitted, refresh requested) become presenter requests, and presenter results become
 * layout states. A wrong answer shows the failed state; 800 ms later, via the handler, the layout
 * is reset and a new image is loaded. A pass goes to the constructor's callback and closes the
 * dialog. needRefresh makes the next loaded image restart the countdown.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Pair;

import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;

import java.util.List;

class ClickVerifyDialog extends BaseVerifyDialog implements
        ClickVerifyLayout.ClickListener, ClickCaptchaPresenter.ClickPresenterView {
    private ClickVerifyLayout layout;

    /**
     * Bound to the looper of the thread that constructs the dialog; it schedules the delayed
     * retry.
     */
    private final Handler handler = new Handler();
    private ClickCaptchaPresenter presenter;
    private boolean needRefresh = false;
    /**
     * Passed to the presenter as the request URL for every load.
     */
    private final String captchaType;

    public ClickVerifyDialog(@NonNull Activity activity, String captchaType,
            ResultCallback4<RetValue> callback) {
        super(activity, new AbsDialog.DialogParams().layout(
                ResHelper.getLayoutId("m4399_ope_verify_click_fragment")), callback);
        this.captchaType = captchaType;
    }

    @Override
    protected void initViews() {
        super.initViews();
        layout = (ClickVerifyLayout) findViewById(ResHelper.getViewId("m4399_click_captcha_layout"));
        layout.setListener(this);
        presenter = new ClickCaptchaPresenter(this);
        layout.startLoading();
        layout.resetState();
        presenter.loadCaptcha(captchaType);
    }

    @Override
    public void onPointsSubmitted(List<Pair<Integer, Integer>> points) {
        layout.startLoading();
        presenter.submitPoints(points);
    }

    @Override
    public void onRefreshRequested(boolean automatically) {
        layout.startLoading();
        layout.resetState();
        presenter.loadCaptcha(captchaType);
        // Set on every refresh, automatic or not, so the next loaded image starts the countdown.
        needRefresh = true;
    }

    @Override
    public void onSuccess(RetValue value) {
        layout.showSuccess();
        layout.stopLoading();
        ToastUtils.show(ResHelper.getStringId("m4399_ope_verify_success"));
        callback.onResult(new AlResult<>(AlResult.OK, value));
        dismiss();
    }

    @Override
    public void onError(String message) {
        // Any non-empty message other than the network-error text counts as a wrong answer. An
        // empty message or the network error only shows a toast and stops the spinner.
        if (!TextUtils.isEmpty(message) &&
                !message.equals(ResHelper.getString(ResHelper.getStringId(
                        "m4399_ope_verify_network_err_text")))) {
            // Wrong answer: show the failure briefly, then load a new captcha
            layout.showFailed();
            // Removing first keeps repeated errors from queuing several reloads.
            handler.removeCallbacks(retryTask);
            handler.postDelayed(retryTask, 800);
        } else {
            ToastUtils.show(message);
            layout.stopLoading();
        }
    }
    
    /**
     * Reloads without setting needRefresh itself, so the countdown restarts only if a refresh had
     * already set the flag.
     */
    private final Runnable retryTask = new Runnable() {
        @Override
        public void run() {
            layout.resetState();
            presenter.loadCaptcha(captchaType);
        }
    };

    @Override
    public void onCaptchaLoaded(Bitmap bitmap, String chars) {
        layout.stopLoading();
        layout.showImage(bitmap, chars);
        if (needRefresh) {
            needRefresh = false;
            layout.startCountdown();
        }
    }

    @Override
    public void onLoadError(String message) {
        layout.stopLoading();
        layout.stopCountdown();
        ToastUtils.show(message);
    }
}
