/*
 * Fills the pay channel page from the current order: the order summary, a coupon line and one row
 * per channel group, all rebuilt through refreshPage whenever the order changes. The coupon line
 * opens CouponSelectorDialog; picking a coupon writes its id into the order, tells the ChannelView
 * and redraws, while the dialog's second callback refetches coupons for the order's money and
 * redraws once they arrive. Tapping a usable channel row hands its first leaf to the ChannelView
 * and redraws, so the checked row follows the order's channel id.
 */
package cn.m4399.operate;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.m4399.operate.recharge.coupon.CouponSelectorDialog;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.AbsActivity;

import java.util.List;

/**
 * The channel page: the order, the coupon line (opens the coupon selector) and the channels the
 * pay config lists, grouped and tagged; picking one tells the ChannelView.
 */
public class CouponPanel extends BaseRechargePage {
    /**
     * One renderer reused for every row's state area across all refreshes.
     */
    private final PayChannelStateView stateView = new PayChannelStateView();

    @Override
    public void bindPage(AbsActivity activity, View rootView, boolean supportSwipe, boolean supportBack,
                         ChannelView channel, BackPressListener listener) {
        createBackButton(activity, rootView).setTitle(ResHelper.getStringId("m4399_ope_pay_title"));
        refreshPage(activity, rootView, channel);
    }

    /**
     * Called again after every change to the order, so each bind step must cope with running on
     * the same views more than once; each step reads getOrder() afresh.
     */
    private void refreshPage(AbsActivity activity, View rootView, ChannelView channel) {
        fillOrderInfo(rootView);
        bindCouponLine(activity, rootView, channel);
        bindChannels(activity, rootView, channel);
    }

    private void bindCouponLine(final AbsActivity activity, final View rootView, final ChannelView channel) {
        PayParams order = getOrder();
        Coupon coupon = order.getCoupon();
        TextView couponText = rootView.findViewById(ResHelper.getViewId("m4399_ope_pay_coupon_text"));
        // The handy-money channel takes no coupon, and this wins over a coupon already on the
        // order; otherwise a chosen coupon shows its quota, and with none the text is formatted
        // with the number of pay channels.
        if (ChannelCodes.isHandyMoneyChannel(order.getChannelId())) {
            couponText.setText(ResHelper.getStringId("m4399_ope_pay_channel_state_coupon_inapplicable"));
        } else if (coupon != null) {
            couponText.setText(ResHelper.getFormattedStringById(
                    ResHelper.getStringId("m4399_ope_pay_coupon_selected"), coupon.quota));
        } else {
            couponText.setText(ResHelper.getFormattedStringById(
                    ResHelper.getStringId("m4399_ope_pay_coupon_available"), getPayChannels().size()));
        }
        bindClickById(rootView, ResHelper.getViewId("m4399_ope_pay_coupon_line"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked again at click time because the order's channel may have changed since
                // the line was bound.
                if (ChannelCodes.isHandyMoneyChannel(getOrder().getChannelId())) {
                    return;
                }
                new CouponSelectorDialog(activity, getOrder().getCouponId(), false,
                        new ResultCallback4<String>() {
                            @Override
                            public void onResult(AlResult<String> result) {
                                // A failed or cancelled pick clears the coupon: the order gets a
                                // null id and the ChannelView is told false with a null id.
                                String couponId = result.success() ? result.data() : null;
                                getOrder().setCouponId(couponId);
                                channel.onAccountUpdated(!TextUtils.isEmpty(couponId), couponId);
                                refreshPage(activity, rootView, channel);
                            }
                        },
                        new ResultCallback4<Void>() {
                            @Override
                            public void onResult(AlResult<Void> result) {
                                // Coupons are fetched for the order's money, and the page is
                                // redrawn once the fetch answers, whether it succeeded or not.
                                getChannelConfig().fetchCoupons(getOrder().getMoney(), new ResultCallback4<Void>() {
                                    @Override
                                    public void onResult(AlResult<Void> result) {
                                        refreshPage(activity, rootView, channel);
                                    }
                                });
                            }
                        }).show();
            }
        });
    }

    private void bindChannels(final AbsActivity activity, final View rootView, final ChannelView channel) {
        ViewGroup list = rootView.findViewById(ResHelper.getViewId("m4399_ope_pay_channel_list"));
        // Cleared first so that a refresh does not append a second copy of every row.
        list.removeAllViews();
        final List<ChannelRank> items = new ItemGrouper(getOrder().getChannelId()).collectItems(true);
        for (final ChannelRank item : items) {
            View row = LayoutInflater.from(list.getContext())
                    .inflate(ResHelper.getLayoutId("m4399_ope_pay_channel_item"), list, false);
            CompoundButton name = row.findViewById(ResHelper.getViewId("m4399_ope_pay_channel_name"));
            name.setText(item.channelName);
            // Recomputed on every refresh, so after a selection the check mark moves to the row
            // whose hasLeaf matches the new channel id.
            name.setChecked(item.hasLeaf(getOrder().getChannelId()));
            stateView.renderChannelState(
                    (FrameLayout) row.findViewById(ResHelper.getViewId("m4399_ope_pay_channel_state")), item);
            // Rows whose isInMtState is true, or with no supported leaf, stay visible but disabled
            // and get no click listener.
            boolean usable = !item.isInMtState() && item.isAnyLeafSupported();
            name.setEnabled(usable);
            if (usable) {
                name.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The second argument is true only when exactly one group is listed.
                        channel.onChannelSelected(item.firstLeaf(), items.size() == 1);
                        refreshPage(activity, rootView, channel);
                    }
                });
            }
            list.addView(row);
        }
    }
}
