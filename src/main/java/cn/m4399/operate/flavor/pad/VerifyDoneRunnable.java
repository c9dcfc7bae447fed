/*
 * Completes the pad check: reports success to the callback stored by PaidChecker.launch, then
 * finishes the fragment's activity.
 */
package cn.m4399.operate.flavor.pad;

import cn.m4399.operate.support.AlResult;

class VerifyDoneRunnable implements Runnable {
    final VerifyAnimListener listener;

    VerifyDoneRunnable(VerifyAnimListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        PaidChecker.callback.onResult(AlResult.OK);
        listener.fragment.finishActivity();
    }
}
