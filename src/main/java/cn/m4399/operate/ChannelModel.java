/*
 * Abstract description of one payment channel. Subclasses fill the protected layout, page
 * inflator, confirm text and confirm action, while setChannelId stores the id and looks up that
 * channel's config from the current account info. getPayImpl creates the OrderPayment from
 * channelId on first use, so setChannelId has to be called before it.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

import cn.m4399.operate.support.app.AbsActivity;

public abstract class ChannelModel {
    protected String channelId;
    protected int layoutId;
    protected BaseRechargePage inflator;
    protected int confirmText;
    protected ConfirmAction confirmAction;
    protected PayChannel2 channelConfig;
    private OrderPayment payImpl;

    public void setChannelId(String channelId) {
        this.channelId = channelId;
        // Looks the config up again on every call, replacing the previous channelConfig.
        channelConfig = AppContext2.getInstance().getAccountInfo().findChannel(channelId);
    }

    public int getLayoutId() {
        return layoutId;
    }

    public BaseRechargePage getInflator() {
        return inflator;
    }

    public int getConfirmText() {
        return confirmText;
    }

    public ConfirmAction getConfirmAction() {
        return confirmAction;
    }

    public OrderPayment getPayImpl() {
        if (payImpl == null) {
            // Built once from whatever channelId is set at the first call; a later setChannelId
            // does not rebuild it.
            payImpl = OrderPayment.createOrder(channelId);
        }
        return payImpl;
    }

    @NonNull
    @Override
    public String toString() {
        return "ChannelModel{" +
                "id='" + channelId + '\'' +
                ", layoutId=" + layoutId +
                ", inflator=" + inflator.getClass().getName() +
                ", confirmText=" + confirmText +
                ", confirmAction=" + confirmAction.getClass().getName() +
                ", payImpl=" + payImpl +
                '}';
    }

    /**
     * Invoked with the hosting activity and pay params; the outcome is delivered through the
     * callback instead of a return value.
     */
    public interface ConfirmAction {
        void onConfirm(AbsActivity activity, PayParams params, ResultCallback4<PayResult> callback);
    }
}
