/*
 * Base for payment fragments. checkEnvironment takes the current order from AppContext2, reads the
 * level from the arguments and asks ChmodFactory for that channel's model at that level. It
 * returns false when the order, the arguments or the model is missing, and subclasses then rely on
 * payParams, payModel and level.
 */
package cn.m4399.operate.recharge.channel;

import cn.m4399.operate.ChannelModel;
import cn.m4399.operate.PayParams;
import cn.m4399.operate.AppContext2;
import cn.m4399.operate.component.AbsFullScreenFragment;

/**
 * The fragment operates the payment by {@link PayParams}
 */
public abstract class AbsPayFragment extends AbsFullScreenFragment {
    /**
     * Argument key for the page level: 0 is ChmodFactory.LEVEL_FIRST and 1 is LEVEL_SECOND.
     */
    public static final String KEY_FRAGMENT_LEVEL =
            "AbsPayFragment.KEY_FRAGMENT_LEVEL";

    PayParams payParams;
    ChannelModel payModel;
    int level;

    @Override
    protected boolean checkEnvironment() {
        payParams = AppContext2.getInstance().getOrder();
        // Invalid params.
        if (payParams == null || getArguments() == null) {
            return false;
        }

        // Load proper payment model for current fragment.
        level = getArguments().getInt(KEY_FRAGMENT_LEVEL, 0);
        ChmodFactory chmodFactory = new ChmodFactory();
        payModel = chmodFactory.createModel(payParams.getChannelId(), level);

        // A null model means the channel has no entry at this level, for example channel "39" at
        // level 1.
        if (payModel == null) {
            return false;
        }

        return true;
    }
}
