/*
 * Countdown that acts only on expiry. Ticks do nothing, and when the whole duration passes,
 * onFinish logs and switches the fragment's state manager to state 6.
 */
package com.tencent.cloud.huiyansdkface.facelight.ui.verify;

import com.tencent.cloud.huiyansdkface.facelight.support.CountdownTimer;
import com.tencent.cloud.huiyansdkface.normal.tools.WLogger;

class FindFaceTimer extends CountdownTimer {

    FindFaceTimer(FaceLiveFragment fragment, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.fragment = fragment;
    }

    private final FaceLiveFragment fragment;

    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
        WLogger.d(FaceLiveFragment.TAG, "findface timeoutCdt end!");
        fragment.stateManager.switchState(6);
    }
}
