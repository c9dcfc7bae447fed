/*
 * Shows the channel list and confirm button for the current order. initViews binds the model's
 * inflator page, seeds payToken from the order's coupon id and wires the confirm button to a
 * PayClickListener. onChannelSelected rewrites the order's channel and coupon, rebuilds payModel
 * and rebinds the button. Pay results reach showPayStatus directly, or wait in pendingResult until
 * onResume when the fragment is not resumed.
 */
package cn.m4399.operate.recharge.channel;

import android.os.Bundle;

import cn.m4399.operate.ChannelCodes;
import cn.m4399.operate.ChannelView;
import cn.m4399.operate.PayParams;
import cn.m4399.operate.PayResult;
import cn.m4399.operate.PayRetainDialog;
import cn.m4399.operate.AppContext2;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.StatsReporter;
import cn.m4399.operate.BackPressListener;
import cn.m4399.operate.recharge.status.PayStatusFragment;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsFragment;

/**
 * Mainly fragment, which provides the channel list for payment.
 */
public class ChannelFragment extends AbsPayFragment
        implements ChannelView, BackPressListener {

    /**
     * Updated by onChannelSelected and passed to the inflator's bindPage on the next initViews.
     */
    boolean isSingleChannel;
    /**
     * Set when onAccountUpdated reports no account switch. Once true, selecting a channel no
     * longer overwrites payToken with the channel URL.
     */
    boolean userCancelled;

    private String payToken;

    /**
     * A result that arrived while the fragment was not resumed. onResume shows it once, then
     * clears it.
     */
    AlResult<PayResult> pendingResult;

    void showPayStatus(AlResult<PayResult> result) {
        Bundle args = new Bundle();
        // The status page refreshes when the channel is limited or when the payment succeeded.
        args.putBoolean("PayStatusFragment.KEY_NEED_REFRESH",
                        ChannelCodes.isLimitedChannel(payParams.getChannelId())
                                || result.success());

        pushFragment(AbsFragment.newInstance(PayStatusFragment.class, args), false);
    }

    @Override
    protected int layoutId() {
        // Reached when checkEnvironment found no model. The broken state is reported and 0 is
        // returned instead of a layout.
        if (payModel == null) {
            AppContext2.getInstance().failWithCode(getActivity(),
                                                       ResHelper.getStringId
                                                               ("m4399" +
                                                                        "_error_broken_state"));
            return 0;
        }

        return payModel.getLayoutId();
    }

    @Override
    protected void initViews() {
        AbsActivity host = (AbsActivity) getActivity();
        payModel.getInflator().bindPage(host, rootView, isSingleChannel,
                                        userCancelled, this, this);
        // Only the first initViews takes the coupon id from the order. Later calls keep the token
        // already set by channel selection or an account update.
        if (payToken == null) {
            payToken = AppContext2.getInstance().getOrder().getCouponId();
        }
        bindConfirmButton();

        StatsReporter.report(101);
    }

    @Override
    public void onChannelSelected(String channelId, boolean singleChannel) {
        final PayParams order = AppContext2.getInstance().getOrder();
        order.setChannelId(channelId);
        if (!userCancelled) {
            // Looks up the channel URL into payToken unless the user cancelled the account change.
            payToken = AppContext2.getInstance()
                                      .findChannelUrl(order.getChannelId());
        }

        // Handy-money channels carry no coupon; any other channel takes the current payToken as
        // its coupon id.
        order.setCouponId(ChannelCodes.isHandyMoneyChannel(channelId) ? null : payToken);

        isSingleChannel = singleChannel;
        // Always builds the first-level model for the newly chosen channel, so choosing "222"
        // gives NextStepModel and choosing "39" gives PayNowModel.
        payModel = (new ChmodFactory()).createModel(payParams.getChannelId(), 0);

        bindConfirmButton();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Replays a result held back while paused, then clears it so it is shown only once.
        if (pendingResult != null) {
            showPayStatus(pendingResult);
            pendingResult = null;
        }
    }

    /**
     * Bind the confirm button of current payModel.
     */
    protected void bindConfirmButton() {
        // Text and click handler are both rebound on every call, so the button follows the model
        // currently in payModel.
        setTextRes(ResHelper.getViewId("m4399_ope_pay_view_confirm_text"),
                 payModel.getConfirmText());
        setOnClick(ResHelper.getViewId("m4399_ope_pay_view_confirm_text"),
                   new PayClickListener(ChannelFragment.this));
    }

    @Override
    public boolean interceptBackPress() {
        int status = AppContext2.getInstance().getResult().resultCode;
        // Only the first level intercepts, and only while the result is still OK. On the
        // second-level card page the back press is not intercepted.
        final boolean intercepted = level == 0
                && status == AbsActivity.RESULT_OK;

        if (intercepted) {
            new PayRetainDialog().showRetainDialog(getActivity(),
                                                   new ResultCallback4<Void>() {
                                                       @Override
                                                       public void onResult(AlResult<Void> result) {
                                                           // The activity finishes only when the retain dialog
                                                           // reports success; otherwise the user stays on the
                                                           // channel list.
                                                           if (result
                                                                   .success()) {
                                                               // Finish
                                                               finishActivity();
                                                           }
                                                       }
                                                   });
        }

        return intercepted;
    }

    @Override
    public void onAccountUpdated(boolean switched, String token) {
        // The token is replaced in every case, but userCancelled is set only when the account was
        // not switched.
        this.payToken = token;
        if (!switched) {
            this.userCancelled = true;
        }
    }
}
