/*
 * Resumes an order after a retry step. On success the owner makes the order ready again with the
 * same activity and dialog. On failure the order ends with the code given at construction and the
 * failing step's message.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlResult;

class PayRetryCallback implements ResultCallback4<Void> {
    final OrderCallback orderCallback;
    final int code;

    PayRetryCallback(OrderCallback orderCallback, int code) {
        this.orderCallback = orderCallback;
        this.code = code;
    }

    @Override
    public void onResult(AlResult<Void> alResult) {
        if (alResult.success()) {
            orderCallback.owner.ensureReady(orderCallback.activity, orderCallback.dialog);
        } else {
            orderCallback.owner.notifyResult(new AlResult<Void>(code, false, alResult.message()));
        }
    }

}
