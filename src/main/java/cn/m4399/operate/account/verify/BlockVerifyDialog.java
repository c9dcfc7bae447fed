/*
 * Hosts the slider captcha by wiring a BlockVerifyLayout to a BlockCaptchaPresenter. Layout events
 * (offset submitted, refresh requested) become presenter requests, and presenter results become
 * layout states. Each request starts the layout's loading indicator, and each response either
 * stops it or animates the slider back. A successful check goes to the callback given to the
 * constructor and closes the dialog. needRefresh carries an automatic refresh across the async
 * load, so the countdown restarts only once the new captcha is shown.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.support.annotation.NonNull;

import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsDialog;

class BlockVerifyDialog extends BaseVerifyDialog implements
        BlockVerifyLayout.VerifyListener, BlockCaptchaPresenter.BlockPresenterView {

    private BlockVerifyLayout layout;

    private BlockCaptchaPresenter presenter;
    /**
     * Set by an automatic refresh and consumed by the next onCaptchaLoaded to restart the
     * countdown.
     */
    private boolean needRefresh = false;
    private final String sessionId;

    public BlockVerifyDialog(@NonNull Activity activity, String sessionId,
                             ResultCallback4<RetValue> callback) {
        super(activity, new AbsDialog.DialogParams().layout(
                ResHelper.getLayoutId("m4399_ope_verify_block_fragment")), callback);
        this.sessionId = sessionId;
    }

    @Override
    protected void initViews() {
        super.initViews();
        layout = (BlockVerifyLayout) findViewById(ResHelper.getViewId("m4399_block_captcha_layout"));
        layout.setListener(this);
        presenter = new BlockCaptchaPresenter(this);
        layout.startLoading();
        layout.reset();
        // sessionId is passed on as the presenter's request URL.
        presenter.loadCaptcha(sessionId);
    }

    @Override
    public void onOffsetSubmitted(int offset) {
        layout.startLoading();
        presenter.verifySlide(offset);
    }

    @Override
    public void onRefreshRequested(boolean automatically) {
        layout.startLoading();
        layout.reset();
        presenter.loadCaptcha(sessionId);
        // A manual refresh leaves the flag unchanged, so it restarts the countdown only if an
        // earlier automatic refresh is still pending.
        if (automatically) {
            needRefresh = true;
        }
    }

    @Override
    public void onSuccess(RetValue value) {
        layout.showSuccess();
        layout.stopLoading();
        ToastUtils.show(ResHelper.getStringId("m4399_ope_verify_success"));
        // The result goes out with AlResult.OK before the dialog closes.
        callback.onResult(new AlResult<>(AlResult.OK, value));
        dismiss();
    }

    @Override
    public void onError(String message) {
        // The network-error text stops the spinner and animates back with false. Any other message
        // animates back with true and does not call stopLoading here.
        if (message.equals(ResHelper.getString(
                ResHelper.getStringId("m4399_ope_verify_network_err_text")))) {
            ToastUtils.show(message);
            layout.stopLoading();
            layout.animateBack(false);
        } else {
            layout.animateBack(true);
        }
    }

    @Override
    public void onCaptchaLoaded(CaptchaBlocks captcha) {
        layout.stopLoading();
        layout.showCaptcha(captcha);
        if (needRefresh) {
            needRefresh = false;
            layout.startCountdown();
        }
    }

    @Override
    public void onLoadError(String message) {
        // Also stops the countdown, since no new captcha arrived for it to time.
        layout.stopLoading();
        layout.stopCountdown();
        ToastUtils.show(message);
    }

}
