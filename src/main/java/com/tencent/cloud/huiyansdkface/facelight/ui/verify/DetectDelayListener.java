/*
 * Receives the delay-calculation callback and posts a new DetectDelayRunnable to the UI thread,
 * because that runnable changes views and fragment state.
 */
package com.tencent.cloud.huiyansdkface.facelight.ui.verify;

import com.tencent.cloud.huiyansdkface.facelight.process.callback.DelayCalcCallback;
import com.tencent.cloud.huiyansdkface.normal.thread.ThreadOperate;

class DetectDelayListener implements DelayCalcCallback {

    DetectDelayListener(FaceLiveFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Package-visible so the posted runnable can reach the fragment.
     */
    final FaceLiveFragment fragment;

    @Override
    public void onDelayCalc() {
        ThreadOperate.runOnUiThread(new DetectDelayRunnable(this));
    }
}
