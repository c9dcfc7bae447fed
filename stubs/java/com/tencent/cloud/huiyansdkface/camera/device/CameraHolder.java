// Stand-in for the Tencent face SDK's opened-camera holder (com.tencent.cloud.huiyansdkface.camera.device.CameraHolder), not in this tree.
package com.tencent.cloud.huiyansdkface.camera.device;

public interface CameraHolder {
}
