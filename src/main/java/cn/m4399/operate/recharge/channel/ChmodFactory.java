/*
 * Maps a channel id and a page level to a ChannelModel. At the first level the listed ids map to
 * PayNowModel, which pays at once, while "222" and "160" map to NextStepModel, which opens a
 * second-level ChannelFragment. At the second level those two ids map to CardChannelModel, whose
 * card view submits the payment. createModel instantiates the mapped class and stamps the channel
 * id on it; an unmapped id yields null.
 */
package cn.m4399.operate.recharge.channel;

import android.os.Bundle;
import android.support.annotation.Nullable;

import cn.m4399.operate.CardPayView;
import cn.m4399.operate.ChannelModel;
import cn.m4399.operate.ClassInstantiator;
import cn.m4399.operate.CouponPanel;
import cn.m4399.operate.PayParams;
import cn.m4399.operate.PayResult;
import cn.m4399.operate.AppContext2;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsFragment;

/**
 * The factory of channels as paymenting.
 */
public class ChmodFactory {
    public static final int LEVEL_FIRST = 0;
    public static final int LEVEL_SECOND = 1;

    /**
     * First-level table: seven ids pay directly and two go on to a second page.
     */
    private static final ChannelModelAlias firstLevelAliases =
            new ChannelModelAlias()
                    .chain("0", PayNowModel.class)
                    .chain("39", PayNowModel.class)
                    .chain("54", PayNowModel.class)
                    .chain("55", PayNowModel.class)
                    .chain("77", PayNowModel.class)
                    .chain("126", PayNowModel.class)
                    .chain("136", PayNowModel.class)

                    .chain("222", NextStepModel.class)
                    .chain("160", NextStepModel.class);

    /**
     * Only "222" and "160" have a second-level model.
     */
    private static final ChannelModelAlias secondLevelAliases =
            new ChannelModelAlias()
                    .chain("222", CardChannelModel.class)
                    .chain("160", CardChannelModel.class);

    @Nullable
    public ChannelModel createModel(String channelId, int level) {
        ChannelModel model;
        // Any level other than 0 uses the second-level table, so level 5 behaves like level 1.
        ChannelModelAlias factories =
                level == LEVEL_FIRST ? firstLevelAliases : secondLevelAliases;

        // opt gives null for an unmapped id, and the null check below covers a missing model.
        model = (ChannelModel) ClassInstantiator.newInstance((Class) factories.opt(channelId, null));
        // Bind channel ID as initialized.
        if (model != null) {
            // Every created model carries the channel id it was requested for.
            model.setChannelId(channelId);
        }
        return model;
    }

    /**
     * ChainedMap whose typed chain accepts only ChannelModel classes and returns this subclass for
     * fluent chaining.
     */
    private static class ChannelModelAlias extends ChainedMap {
        /**
         * Chain a pair of channel model for alias.
         */
        public ChannelModelAlias chain(String key, Class<? extends ChannelModel> value) {
            super.chain(key, value);
            return this;
        }

        @Override
        public ChainedMap chain(Object key, Object value) {
            // The generic signature routes to the typed overload, so keys and values are cast to
            // String and Class.
            return chain((String) key, (Class) value);
        }
    }

    private static class PayNowModel extends ChannelModel {
        public PayNowModel() {
            // Direct-pay model: coupon panel layout, a "pay now" label, and a confirm action that
            // calls doPay.
            this.layoutId = ResHelper.getLayoutId("m4399_ope_pay_channel_fragment");
            this.inflator = new CouponPanel();
            this.confirmText = ResHelper.getStringId("m4399_ope_pay_now");
            this.confirmAction = new ConfirmAction() {
                @Override
                public void onConfirm(AbsActivity activity, PayParams params, ResultCallback4<PayResult> callback) {
                    doPay(activity, params, callback);
                }
            };
        }

        protected final void doPay(AbsActivity activity, PayParams params, ResultCallback4<PayResult> callback) {
            // Payment starts only when checkBrokenState returns false.
            if (!AppContext2.getInstance().checkBrokenState(activity)) {
                getPayImpl().pay(activity, params, callback);
            }
        }
    }

    private static class NextStepModel extends PayNowModel {
        public NextStepModel() {
            // Keeps PayNowModel's layout and inflator and replaces only the label and the confirm
            // action.
            this.confirmText = ResHelper.getStringId("m4399_ope_pay_next_step");
            this.confirmAction = new ConfirmAction() {
                @Override
                public void onConfirm(AbsActivity activity, PayParams params, ResultCallback4<PayResult> callback) {
                    Bundle args = new Bundle();
                    // Level 1 makes the new fragment's checkEnvironment build CardChannelModel for
                    // the same channel.
                    args.putInt(AbsPayFragment.KEY_FRAGMENT_LEVEL, LEVEL_SECOND);
                    AbsFragment channels = AbsFragment.newInstance(ChannelFragment.class, args);
                    // If the fragment cannot be created, the failure is reported and nothing is
                    // shown.
                    if (channels == null) {
                        AppContext2.getInstance().failWithCode(activity,
                                ResHelper.getStringId("m4399_ope_pay_channel_create_error"));
                        return;
                    }

                    activity.showFragment(channels, true);
                }
            };
        }
    }

    private static class CardChannelModel extends PayNowModel {
        public CardChannelModel() {
            this.layoutId = ResHelper.getLayoutId("m4399_ope_pay_card_fragment");
            CardPayView cardView;
            // One CardPayView serves as both inflator and confirm action. Its submitPayment goes
            // through doPay, so the broken-state check still applies.
            this.inflator = cardView = new CardPayView() {
                @Override
                public void submitPayment(AbsActivity activity, PayParams params, ResultCallback4<PayResult> callback) {
                    CardChannelModel.this.doPay(activity, params, callback);
                }
            };
            this.confirmText = ResHelper.getStringId("m4399_ope_pay_confirm");
            this.confirmAction = cardView;
        }
    }
}
