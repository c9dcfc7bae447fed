/*
 * Second link of the chain. For a created order it reads the order id from the response, adds the
 * order to history and starts the channel's doPay, chaining PayFinishCallback. On failure it
 * reports through finishOrder with the caller's callback.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import cn.m4399.operate.support.AlResult;

import org.json.JSONObject;

class OrderCreatedCallback implements ResultCallback4<ApiResponse> {
    final MarkCallback markCallback;

    OrderCreatedCallback(MarkCallback markCallback) {
        this.markCallback = markCallback;
    }

    @Override
    public void onResult(AlResult<ApiResponse> result) {
        if (result.success()) {
            JSONObject data = result.data().toJson();
            // The id comes from "order" first, then from ORDER_NUM_KEY when that value is empty.
            // optString returns "" for a missing key, so an absent key also falls through.
            String orderId = data.optString("order");
            if (TextUtils.isEmpty(orderId)) {
                orderId = data.optString(OrderPayment.ORDER_NUM_KEY);
            }
            markCallback.order.setOrderId(orderId);
            // History receives the order with its id already set, before doPay runs.
            markCallback.orderPayment.getHistory().addOrder(markCallback.order);
            markCallback.orderPayment.doPay(
                    markCallback.activity, data,
                    new PayFinishCallback(OrderCreatedCallback.this));
        } else {
            markCallback.orderPayment.finishOrder(result, markCallback.callback);
        }
    }
}
