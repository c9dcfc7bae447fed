// Stand-in for the Tencent face SDK's camera controller (com.tencent.cloud.huiyansdkface.camera.CameraController), not in
// this tree. It answers as a device without a camera: there is nothing to open, so a switch ends at once.
package com.tencent.cloud.huiyansdkface.camera;

import android.view.View;

import com.tencent.cloud.huiyansdkface.camera.hardware.config.CameraFacing;

public class CameraController {
    private CameraFacing facing = CameraFacing.FRONT;

    public interface SwitchCallback {
        void onFinish();
    }

    public CameraFacing getCameraFacing() {
        return facing;
    }

    public void switchCamera(View cameraView, SwitchCallback callback) {
        callback.onFinish();
    }
}
