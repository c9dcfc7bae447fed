/*
 * Base flow for every payment channel. createOrder picks a subclass by channel code, or a
 * coupon-only payment. pay runs the checks, shows loading, prepares the order and requests a mark;
 * MarkCallback, OrderCreatedCallback and PayFinishCallback then drive requestOrder, the subclass
 * doPay, finishOrder and deliver in that order. Shared state lives in the AppContext2 singleton
 * (current order, PayResult status recorder, order history), and the only instance state is the
 * progress dialog.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.recharge.order.history.OrderHistoryStore;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.HttpRequestBuilder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 定义一个 order 的支付流程。
 */
public abstract class OrderPayment {
    /**
     * Fallback response key for the order id when the "order" value is empty.
     */
    protected static final String ORDER_NUM_KEY = "ordernum";

    /* 渠道编号到支付流程实现的映射 */
    private static final ChainedMap<String, Class<? extends OrderPayment>> ORDER_CLASSES =
            new ChainedMap<String, Class<? extends OrderPayment>>()
                    .chain("0", Channel0Payment.class)
                    .chain("39", QqPayChannel.class)
                    .chain("54", WechatH5PayChannel.class)
                    .chain("55", WeChatMiniProgramPayment.class)
                    .chain("77", Channel77Payment.class)
                    .chain("126", WebPayFlow.class)
                    .chain("136", WebPayFlow.class)
                    .chain("222", CardPayHandler.class)
                    .chain("160", CardPayHandler.class);
    /**
     * Created once by showLoading, reused while hidden and cleared by hideLoading after a
     * successful dismiss.
     */
    private ProgressDialog progressDialog;

    /**
     * Create order with specific channel.
     *
     * @param channel channel code.
     * @return an instance of {@link OrderPayment}.
     */
    public static OrderPayment createOrder(String channel) {
        // Coupon-only orders skip the channel table, and the requested channel code is kept as the
        // pay type.
        if (AppContext2.getInstance().getOrder().isCouponOnly()) {
            CouponPayment fakeWechat = new CouponPayment();
            fakeWechat.setPayType(channel);
            return fakeWechat;
        }

        // Each call creates a fresh instance of the mapped class.
        return ClassInstantiator.newInstance(ORDER_CLASSES.get(channel));
    }

    /**
     * 检查网络与订单是否可以支付。
     *
     * @return 检查结果。
     */
    private AlResult<Void> checkPrecondition(PayParams order) {
        AlResult<Void> result;
        //Disconnected to network.
        if (!PackageChecker.isNetworkAvailable()) {
            return new AlResult<>(184, false,
                    ResHelper.getStringId("m4399_network_error_no_connection"));
        }

        if (!(result = checkOrder(order)).success()) {
            return result;
        }
        if (!(result = checkChannel(order.getChannelId())).success()) {
            return result;
        }
        return AlResult.OK;
    }

    /**
     * 支付渠道需重写此方法，判断订单是否合法。
     *
     * @return 合法性校验结果。
     */
    protected AlResult<Void> checkOrder(PayParams order) {
        return AlResult.OK;
    }

    /**
     * 支付渠道可重写此方法，校验订单的渠道。
     *
     * @return 校验结果。
     */
    protected AlResult<Void> checkChannel(String channel) {
        return AlResult.OK;
    }

    /**
     * 发放道具
     */
    final void deliver(PayParams order) {
        // A null order is ignored, so neither history nor the delivery store changes.
        if (order == null) {
            return;
        }

        // History is updated first; the SDK history store is updated only for the states below.
        recordHistory(order);

        Logger2.debugFormat("OrderDelivery: %s", getSdk().getHistoryStore());

        // Only states 0 and 2 go to the SDK history store, and that step is skipped when no store
        // is set.
        if (order.getState() == 2
                || order.getState() == 0) {
            if (getSdk().getHistoryStore() == null) return;
            getSdk().getHistoryStore().addOrder(order);
        }
    }

    private void recordHistory(PayParams order) {
        if (order == null) {
            return;
        }
        OrderHistoryStore orderArchiver = getHistory();
        // States 0, 2, 3 and 5 mark the order delivered, state 1 deletes its record by order id,
        // and any other state leaves history unchanged.
        switch (order.getState()) {
            case 0:
            case 2:
            case 3:
            case 5:
                orderArchiver.markAsDelivered(order);
                break;

            case 1:
                orderArchiver.deleteOrder(order.getOrderId());
                break;

            default:
                break;
        }
    }

    /**
     * 生成最终的通知结果
     *
     * @param result 初步操作的结果
     */
    final void finishOrder(AlResult<?> result, ResultCallback4<PayResult> callback) {
        // The shared recorder gets the code and message before the callback runs, so the callback
        // can read them from PayResult. The dialog is hidden last.
        getStatusRecorder()
                .setCode(result.code())
                .setMessage(result.message());
        callback.onResult(toResult(result));
        hideLoading();
    }

    /**
     * 获取支付步骤的 mark。
     */
    private void requestMark(ResultCallback4<String> callback) {
        PayParams order = currentOrder();
        // Without a provider, the order's own mark is handed back at once as a successful result,
        // in the calling thread.
        if (order.hasMarkProvider()) {
            order.getMarkProvider().requestMark(order.order.mark(), order.getMarkParams(),
                    callback);
        } else {
            callback.onResult(new AlResult<>(AlResult.OK, order.order.mark()));
        }
    }

    /**
     * Returns a new empty map on each call. Subclasses add entries that PayOrderFlow sends with
     * the order request.
     */
    protected Map<String, String> extraParams() {
        return new HashMap<>();
    }

    /**
     * Receives the JSON of the created order and must report its outcome through the callback,
     * which PayFinishCallback turns into finishOrder and deliver.
     */
    protected abstract void doPay(FragmentActivity activity, JSONObject data,
                                  ResultCallback4<PayResult> callback);

    /**
     * 支付统一入口。
     *
     * @param activity 发起支付的 Activity
     */
    public final void pay(final FragmentActivity activity, final PayParams order,
                          final ResultCallback4<PayResult> callback) {
        AlResult<Void> result;
        // A precondition failure only shows a toast, and the callback is not called.
        if (!(result = checkPrecondition(order)).success()) {
            ToastUtils.show(result.message());
            return;
        }

        // An invalid mark is reported with code 5 and abnormal-mark tips before any dialog is
        // shown, so nothing needs hiding.
        if (!order.isMarkValid()) {
            PayResult pay = getStatusRecorder()
                    .setCode(5)
                    .setDetails(ResHelper.getStringId("m4399_ope_pay_status_failed_mark_abnormal_details"))
                    .setTips(ResHelper.getStringId(
                            "m4399_ope_pay_status_failed_mark_abnormal_tips"), 11);
            callback.onResult(new AlResult<>(
                    5, false,
                    ResHelper.getStringId("m4399_ope_pay_status_failed_mark_abnormal_details"), pay));
            return;
        }

        // Shown here and hidden by finishOrder at whichever step the chain ends.
        showLoading(activity);

        order.prepare();

        // The flow continues asynchronously in MarkCallback, which holds this payment, the order,
        // the activity and the caller's callback.
        requestMark(new MarkCallback(this, order, activity, callback));
    }

    protected final void updateStatus(int state) {
        // Sets the shared status code, then reruns recordHistory on the SDK's current order so
        // history follows the new state.
        getStatusRecorder().setCode(state);
        recordHistory(currentOrder());
    }

    /**
     * Request order created by 'mark' for pay.
     *
     * @param activity Activity owner.
     * @param order    Current order.
     * @param callback Callback when finished.
     */
    protected void requestOrder(FragmentActivity activity, final PayParams order,
                                final ResultCallback4<ApiResponse> callback) {

        new PayOrderFlow().startPay(activity, order, extraParams(),
                new ResultCallback4<ApiResponse>() {
                    @Override
                    public void onResult(AlResult<ApiResponse> result) {
                        if (result.success()) {
                            // Coupon money is checked before the response shape. Both failures
                            // report code 3, with different messages.
                            if (order.isCouponMoneyValid()) {
                                JSONObject first = result.data().toJson();
                                if (isValidOrder(first)) {
                                    callback.onResult(result);
                                } else {
                                    callback.onResult(new AlResult<>(3,
                                            false,
                                            ResHelper.getStringId(
                                                    "m4399_ope_pay_status_failed_details_e_data")));
                                }
                            } else {
                                callback.onResult(new AlResult<>(3,
                                        false, ResHelper.getStringId(
                                        "m4399_ope_pay_status_failed_coupon_money_abnormal")));
                            }
                        } else {
                            // A failed request is reported as code 3 unless its code is 41, which
                            // is passed through unchanged.
                            int pcc = (result.code() == 41
                                    ? 41
                                    : 3);
                            callback.onResult(new AlResult<>(pcc, false, result.message()));
                        }
                    }
                });
    }

    /**
     * Check if the order data is legal.
     *
     * @param data the order data object.
     * @return true is valid, or false invalid.
     */
    protected boolean isValidOrder(JSONObject data) {
        // Requires non-empty "order" and "url" fields; channels whose responses differ override
        // this.
        return new JsonChecker()
                .requireNotEmpty("order")
                .requireNotEmpty("url").check(data);
    }

    /**
     * 查询 API 返回当前订单的状态。
     */
    protected final void queryStatus(final ResultCallback4<Void> callback) {
        // A GET to the status URL held by the shared PayResult.
        HttpRequestBuilder request = HttpRequestBuilder.get()
                .setUrl(getStatusRecorder().getStatusUrl());

        ResultCallback4<ApiResponse> statusCallback = new ResultCallback4<ApiResponse>() {
            @Override
            public void onResult(AlResult<ApiResponse> result) {
                if (result.success()) {
                    JSONObject data = result.data().toJson();
                    AlResult<Void> status =
                            PayStatusParser
                                    .parseStatus(currentOrder().getChannelId())
                                    .parse(data);
                    // The callback runs before updateStatus, so it sees the recorder before the
                    // parsed code is written.
                    callback.onResult(status);
                    updateStatus(status.code());
                } else {
                    callback.onResult(new AlResult<>(result));
                }
            }
        };

        request.executeAsync(ApiResponse.class, statusCallback);
    }

    /**
     * 显示进度 Dialog。
     */
    protected final void showLoading(Activity activity) {
        // The first call creates the dialog; later calls show the same dialog again if it is
        // hidden.
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(activity, ResHelper.getStringId("m4399_ope_loading"));
        } else if (!progressDialog.isShowing()) {
            ((AbsDialog) progressDialog).show();
        }
    }

    public final void hideLoading() {
        // If dismiss throws, the reference is kept, so the next showLoading reuses that dialog.
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                ((AbsDialog) progressDialog).dismiss();
                progressDialog = null;
            } catch (Exception e) {
                // dismiss failures are ignored
            }
        }
    }

    /**
     * 上报支付启动错误。
     *
     * @param e   异常信息。
     * @param i   Intent。
     * @param tag 标签。
     */
    protected final void reportError(Exception e, Intent i, String tag) {
        // The extras are reported through String.valueOf, which gives "null" when the intent has
        // none.
        Bundle extras = i.getExtras();
        new ErrorReporter()
                .event(tag)
                .param("extras", String.valueOf(extras))
                .message(e.toString())
                .report();

        e.printStackTrace();
    }

    protected final AlResult<PayResult> toResult(AlResult<?> result) {
        // Keeps the original result's status and wraps its code and message in a PayResult as the
        // data.
        return new AlResult<>(result,
                new PayResult(result.code())
                        .setMessage(result.message()));
    }

    /**
     * Each accessor below reads the AppContext2 singleton on every call rather than caching it.
     */
    protected final AppContext2 getSdk() {
        return AppContext2.getInstance();
    }

    protected final PayResult getStatusRecorder() {
        return getSdk().getResult();
    }

    protected final PayParams currentOrder() {
        return getSdk().getOrder();
    }

    protected final OrderHistoryStore getHistory() {
        return getSdk().getOrderHistory();
    }
}
