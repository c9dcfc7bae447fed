/*
 * Handles the start click. It disables the start button, prepares the fragment and moves its state
 * manager to state 2, then switches the camera again using the controller's current facing.
 * EnableButtonCallback re-enables the button when that switch finishes.
 */
package com.tencent.cloud.huiyansdkface.facelight.ui.verify;

import android.view.View;

import com.tencent.cloud.huiyansdkface.camera.hardware.config.CameraFacing;

class StartClickListener implements View.OnClickListener {
    StartClickListener(FaceLiveFragment fragment) {
        this.fragment = fragment;
    }

    final FaceLiveFragment fragment;

    @Override
    public void onClick(View view) {
        ((View) fragment.startButton).setEnabled(false);

        fragment.prepareStart();
        fragment.stateManager.switchState(2);

        // 在这里重置相机方向
        CameraFacing facing = fragment.cameraController.getCameraFacing();
        fragment.setCameraFacing(facing);

        fragment.cameraController.switchCamera(fragment.cameraView,
                new EnableButtonCallback(this));
    }
}
