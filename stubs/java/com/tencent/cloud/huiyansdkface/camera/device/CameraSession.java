// Stand-in for the Tencent face SDK's camera session (com.tencent.cloud.huiyansdkface.camera.device.CameraSession), not in this tree.
package com.tencent.cloud.huiyansdkface.camera.device;

public interface CameraSession {
}
