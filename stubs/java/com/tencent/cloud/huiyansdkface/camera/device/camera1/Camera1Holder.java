// Stand-in for the Tencent face SDK's android.hardware.Camera holder (com.tencent.cloud.huiyansdkface.camera.device.camera1.Camera1Holder),
// not in this tree.
package com.tencent.cloud.huiyansdkface.camera.device.camera1;

import android.hardware.Camera;

import com.tencent.cloud.huiyansdkface.camera.device.CameraHolder;

public class Camera1Holder implements CameraHolder {
    private final Camera camera;
    private final int cameraId;

    public Camera1Holder(Camera camera, int cameraId) {
        this.camera = camera;
        this.cameraId = cameraId;
    }

    public Camera getCamera() {
        return camera;
    }

    public int getCameraId() {
        return cameraId;
    }
}
