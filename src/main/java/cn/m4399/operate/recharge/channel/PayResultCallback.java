package cn.m4399.operate.recharge.channel;

import cn.m4399.operate.Logger2;
import cn.m4399.operate.PayResult;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.support.AlResult;

class PayResultCallback implements ResultCallback4<PayResult> {
    final PayClickListener listener;

    PayResultCallback(PayClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResult(AlResult<PayResult> result) {
        Logger2.debugFormat("*************: %s, fragment resumed?", result, listener.fragment.isResumed());

        // Show the status now if the fragment is resumed.
        if (listener.fragment.isResumed()) {
            listener.fragment.showPayStatus(result);
        } else {
            // Otherwise keep it until the fragment resumes.
            listener.fragment.pendingResult = result;
        }
    }
}
