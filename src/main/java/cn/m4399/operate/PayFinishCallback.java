/*
 * Last link of the payment chain. It reports the channel's pay result through finishOrder first,
 * then calls deliver on the order so history and the delivery store are updated after the caller
 * is notified.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlResult;

class PayFinishCallback implements ResultCallback4<PayResult> {
    final OrderCreatedCallback orderCreated;

    PayFinishCallback(OrderCreatedCallback orderCreated) {
        this.orderCreated = orderCreated;
    }

    @Override
    public void onResult(AlResult<PayResult> result) {
        orderCreated.markCallback.orderPayment.finishOrder(result, orderCreated.markCallback.callback);
        orderCreated.markCallback.orderPayment.deliver(orderCreated.markCallback.order);
    }
}
