/*
 * Fills a payment channel row's state slot with one label. Maintenance comes first; then, for
 * supported groups, a handy-money notice or the rank's tag; for unsupported groups, a money or
 * coupon notice; otherwise a last-used hint or an invisible slot. Each show method clears the
 * slot, makes it visible and inflates one of three layouts into it.
 */
package cn.m4399.operate;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

class PayChannelStateView {
    /**
     * 自定义文本状态
     */
    private void showResIdState(FrameLayout tagNode, int resId) {
        ((ViewGroup) tagNode).removeAllViews();
        // Clearing and then inflating keeps at most one label in the slot.
        tagNode.setVisibility(View.VISIBLE);
        View inflated = View.inflate(tagNode.getContext(),
                ResHelper.getLayoutId("m4399_ope_pay_channel_state_text_1"), tagNode);
        TextView content = inflated.findViewById(ResHelper.getViewId("m4399_ope_pay_channel_label_text"));
        content.setText(resId);
    }

    /**
     * Uses the second layout and shows raw text, such as a tag from the server.
     */
    private void showTextState(FrameLayout tagNode, String text) {
        ((ViewGroup) tagNode).removeAllViews();
        tagNode.setVisibility(View.VISIBLE);
        View inflated = View.inflate(tagNode.getContext(),
                ResHelper.getLayoutId("m4399_ope_pay_channel_state_text_2"), tagNode);
        TextView content = inflated.findViewById(ResHelper.getViewId("m4399_ope_pay_channel_label_text"));
        content.setText(text);
    }

    /**
     * The hint layout needs no text set.
     */
    private void showHintState(FrameLayout tagNode) {
        ((ViewGroup) tagNode).removeAllViews();
        tagNode.setVisibility(View.VISIBLE);
        View.inflate(tagNode.getContext(),
                ResHelper.getLayoutId("m4399_ope_pay_channel_state_text_3"), tagNode);
    }

    /**
     * True when the channel is not a handy-money channel and the SDK lists at least one pay
     * channel.
     */
    private boolean hasUsableCoupon(String channel) {
        AppContext2 sdk = AppContext2.getInstance();
        return !ChannelCodes.isHandyMoneyChannel(channel) && sdk.getPayChannels().size() > 0;
    }

    /**
     * firstLeaf decides the handy-money, applicability and last-used checks for the whole rank.
     */
    void renderChannelState(FrameLayout stateView, ChannelRank rank) {
        boolean stateTextSet = false;
        String firstLeaf = rank.firstLeaf();

        if (rank.inMtState) {
            stateTextSet = true;
            showResIdState(stateView, ResHelper.getStringId("m4399_ope_pay_channel_state_maintained"));
        } else {
            boolean isHandyMoneyGroup = ChannelCodes.isHandyMoneyChannel(firstLeaf);
            // A supported handy-money group shows the coupon notice, which takes priority over the
            // rank's tag.
            if (rank.isAnyLeafSupported()) {
                if (isHandyMoneyGroup) {
                    stateTextSet = true;
                    showResIdState(stateView, ResHelper.getStringId("m4399_ope_pay_channel_state_coupon_inapplicable"));
                }

                if (!stateTextSet && !TextUtils.isEmpty(rank.tag)) {
                    stateTextSet = true;
                    showTextState(stateView, rank.tag);
                }
            } else {
                // The flag is set even when nothing is shown. Example: money applicable and the
                // check true means no label is drawn, the slot keeps its current content and the
                // last-used hint is skipped.
                stateTextSet = true;

                // 金额可用时只提示点卡不可用，否则提示金额不可用
                boolean couponAvailable = hasUsableCoupon(firstLeaf);
                PayParams order = AppContext2.getInstance().getOrder();
                // A null order counts as money not applicable.
                if (order != null && order.isMoneyApplicable(firstLeaf)) {
                    if (!couponAvailable) {
                        showResIdState(stateView, ResHelper.getStringId("m4399_ope_pay_channel_state_coupon_inapplicable"));
                    }
                } else {
                    showResIdState(stateView, ResHelper.getStringId("m4399_ope_pay_channel_state_money_inapplicable"));
                }
            }
        }

        // 上次使用的渠道
        if (!stateTextSet) {
            // With no recorded channel, "" is the comparison value. INVISIBLE keeps the slot's
            // layout space, unlike GONE.
            if (TextUtils.equals(ChannelManager.getLatestChannel(""), firstLeaf)) {
                showHintState(stateView);
            } else {
                stateView.setVisibility(View.INVISIBLE);
            }
        }
    }
}
