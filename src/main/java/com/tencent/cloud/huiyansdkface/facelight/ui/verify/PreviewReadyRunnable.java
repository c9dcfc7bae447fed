/*
 * Runs on the UI thread after CameraStateListener sees preview start. It sets status 2 when the
 * SDK setting asks for face finding, shows the preview mask and face overlay, then notifies the
 * fragment.
 */
package com.tencent.cloud.huiyansdkface.facelight.ui.verify;

import android.view.View;

import com.tencent.cloud.huiyansdkface.normal.tools.WLogger;

class PreviewReadyRunnable implements Runnable {

    final CameraStateListener listener;

    PreviewReadyRunnable(CameraStateListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (listener.fragment.verifyControl.getSdkSetting().isNeedFindFace()) {
            WLogger.i(FaceLiveFragment.TAG, "setCurrentStep(FaceVerifyStatus.Status.FINDFACE)");
            listener.fragment.statusManager.setStatus(2);
        }
        listener.fragment.previewMask.setVisibility(View.VISIBLE);
        listener.fragment.faceOverlayView.setVisibility(View.VISIBLE);
        listener.fragment.onPreviewReady();
    }
}
