// Stand-in for the Tencent face SDK's camera listener (com.tencent.cloud.huiyansdkface.camera.CameraStateAdapter), not in this tree.
package com.tencent.cloud.huiyansdkface.camera;

import com.tencent.cloud.huiyansdkface.camera.config.PreviewParams;
import com.tencent.cloud.huiyansdkface.camera.device.CameraHolder;
import com.tencent.cloud.huiyansdkface.camera.device.CameraSession;

public class CameraStateAdapter {
    public void onCameraOpened(CameraSession session, CameraHolder holder, PreviewParams previewParams) {
    }

    public void onPreviewStarted(CameraSession session) {
    }

    public void onCameraClosed() {
    }
}
