/*
 * Animates the wave view to progress 50, then lets VerifyResultDialogCallback deliver the held
 * verify result, so the result reaches the caller only after the animation ends.
 */
package com.tencent.cloud.huiyansdkface.facelight.ui.verify;

import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceVerifyResult;

class ShowVerifyResultRunnable implements Runnable {
    ShowVerifyResultRunnable(FaceLiveFragment fragment, WbFaceVerifyResult result) {
        this.fragment = fragment;
        this.result = result;
    }

    final FaceLiveFragment fragment;
    final WbFaceVerifyResult result;

    @Override
    public void run() {


        fragment.waveHolder.getWaveView().animateProgressThen(50,
                new VerifyResultDialogCallback(this));
    }
}
