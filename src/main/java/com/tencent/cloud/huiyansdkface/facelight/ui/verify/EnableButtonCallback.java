/*
 * Re-enables the start button when the camera switch begun in StartClickListener finishes, which
 * ends the period in which the button stays disabled after a click.
 */
package com.tencent.cloud.huiyansdkface.facelight.ui.verify;

import android.view.View;

import com.tencent.cloud.huiyansdkface.camera.CameraController;

class EnableButtonCallback implements CameraController.SwitchCallback {
    EnableButtonCallback(StartClickListener listener) {
        this.listener = listener;
    }

    private final StartClickListener listener;

    @Override
    public void onFinish() {
        ((View) listener.fragment.startButton).setEnabled(true);
    }
}
