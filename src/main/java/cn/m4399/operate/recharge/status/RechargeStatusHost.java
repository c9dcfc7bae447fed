/*
 * Steps that decide how a recharge outcome reaches an OpeResultListener. LocalStep only parks the
 * listener in the shared AppContext2 without calling it. RemoteStep first asks the server for the
 * order status, writes the code and message into the shared result, and then either parks the
 * listener, reports "processing", or loads tips and forwards their outcome. QueryStep skips the
 * status query and forwards only the tips load result.
 */
package cn.m4399.operate.recharge.status;

import cn.m4399.operate.AppContext2;
import cn.m4399.operate.Inquiry;
import cn.m4399.operate.Logger2;
import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.PayParams;
import cn.m4399.operate.PayStatusParser;
import cn.m4399.operate.PayStatusPoller;
import cn.m4399.operate.PayStatusQuery;
import cn.m4399.operate.PayTipsManager;
import cn.m4399.operate.PayResult;
import cn.m4399.operate.RechargeStep;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.support.AlResult;

/**
 * 充值结果查询
 */
public class RechargeStatusHost {

    /**
     * Captured once when the class loads and shared by all steps.
     */
    static final AppContext2 operateContext = AppContext2.getInstance();

    static class LocalStep implements RechargeStep {
        @Override
        public void execute(OpeResultListener listener) {
            // No callback fires here; the listener is only stored in the context for later use.
            operateContext.setResultListener(listener);
        }
    }

    static class RemoteStep extends LocalStep {
        @Override
        public void execute(final OpeResultListener listener) {
            final PayParams account = AppContext2.getInstance().getOrder();
            String payType = account.getChannelId();
            ResultCallback4<Void> queryCallback = new ResultCallback4<Void>() {
                @Override
                public void onResult(AlResult<Void> what) {
                    Logger2.debugFormat("///////*******: %s", what);
                    // 获取到的充值结果
                    final int status = what.code();
                    // In the broken state the shared result is left untouched and the listener
                    // gets code 3 with a localized message.
                    if (!operateContext.isBrokenState()) {

                        // The shared result is updated before dispatch, so status pages reading
                        // getResult() see this code.
                        operateContext.getResult().setCode(status)
                                .setMessage(what.message());

                        // Code 0 stores the listener through LocalStep with no immediate callback.
                        // Code 2 reports "processing". Any other code loads tips and forwards the
                        // tips load's code and message, not the query's.
                        if (status == 0) {
                            RemoteStep.super.execute(listener);
                        } else if (status == 2) {
                            listener.onResult(2, "processing");
                        } else {
                            // 获取充值 Tips
                            operateContext.getAnnouncer().loadTips(new ResultCallback4<PayTipsManager.TipsModel>() {
                                @Override
                                public void onResult(AlResult<PayTipsManager.TipsModel> what) {
                                    listener.onResult(what.code(), what.message());
                                }
                            });
                        }
                    } else {
                        listener.onResult(3, ResHelper.getString(ResHelper.getStringId("m4399_error_broken_state")));
                    }
                }
            };

            Inquiry inquiry;
            // Channel "55" queries by order id; every other channel polls the result's status URL
            // with a parser chosen from the channel id.
            if ("55".equals(payType)) {
                inquiry = new PayStatusQuery(account.getOrderId(), queryCallback);
            } else {
                PayResult result = AppContext2.getInstance().getResult();
                inquiry = new PayStatusPoller(result.getStatusUrl(), PayStatusParser.parseStatus(payType), queryCallback);
            }
            inquiry.startInquiry();
        }
    }

    /**
     * Reports whatever the tips load returns, without any status query.
     */
    static class QueryStep implements RechargeStep {
        @Override
        public void execute(final OpeResultListener listener) {
            operateContext.getAnnouncer().loadTips(new ResultCallback4<PayTipsManager.TipsModel>() {
                @Override
                public void onResult(AlResult<PayTipsManager.TipsModel> what) {
                    listener.onResult(what.code(), what.message());
                }
            });
        }
    }
}
