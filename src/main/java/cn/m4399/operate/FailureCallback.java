/*
 * Callback that OrderCallback attaches to the popup shown for code 11323; it turns a failed popup
 * result into a recharge failure for the owner.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlResult;

class FailureCallback implements ResultCallback4<Void> {
    final OrderCallback orderCallback;
    final int code;
    final AlResult failed;

    FailureCallback(OrderCallback orderCallback, int code, AlResult failed) {
        this.orderCallback = orderCallback;
        this.code = code;
        this.failed = failed;
    }

    @Override
    public void onResult(AlResult<Void> alResult) {
        // Report paying result.
        if (!alResult.success()) {
            // A successful result does nothing; on failure the stored code and the original
            // reply's message are reported.
            orderCallback.owner.notifyResult(new AlResult<Void>(code, false, failed.message()));
        }
    }
}
