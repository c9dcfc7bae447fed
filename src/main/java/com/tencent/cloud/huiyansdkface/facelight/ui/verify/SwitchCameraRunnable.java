/*
 * Switches the fragment to the front camera. The facing is set on the fragment before switchCamera
 * is called, and SwitchCameraCallback reports completion.
 */
package com.tencent.cloud.huiyansdkface.facelight.ui.verify;

import com.tencent.cloud.huiyansdkface.camera.hardware.config.CameraFacing;

class SwitchCameraRunnable implements Runnable {
    SwitchCameraRunnable(FaceLiveFragment fragment) {
        this.fragment = fragment;
    }

    final FaceLiveFragment fragment;

    @Override
    public void run() {
        // 切换为前置
        fragment.setCameraFacing(CameraFacing.FRONT);

        fragment.cameraController.switchCamera(fragment.cameraView,
                new SwitchCameraCallback(this));
    }
}
