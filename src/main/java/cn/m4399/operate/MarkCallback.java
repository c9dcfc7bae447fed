/*
 * First link of the payment callback chain. It receives the mark requested by OrderPayment, stores
 * it on the order and asks the payment to create the server order. It passes itself to
 * OrderCreatedCallback so the later steps can reach the payment, order, activity and final
 * callback. A failed mark ends the flow through finishOrder.
 */
package cn.m4399.operate;

import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.support.AlResult;

class MarkCallback implements ResultCallback4<String> {
    final OrderPayment orderPayment;
    final PayParams order;
    final FragmentActivity activity;
    /**
     * Final receiver of the PayResult, reached through finishOrder at whichever step ends the
     * chain.
     */
    final ResultCallback4 callback;

    MarkCallback(OrderPayment orderPayment, PayParams order, FragmentActivity activity,
                 ResultCallback4 callback) {
        this.orderPayment = orderPayment;
        this.order = order;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void onResult(AlResult<String> result) {
        if (result.success()) {
            this.order.setMark(result.data());
            orderPayment.requestOrder(activity, order, new OrderCreatedCallback
                    (MarkCallback.this));
        } else {
            orderPayment.finishOrder(result, callback);
        }
    }
}
