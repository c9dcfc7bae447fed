// Stand-in for the Tencent face SDK's camera facing (com.tencent.cloud.huiyansdkface.camera.hardware.config.CameraFacing), not in this tree.
package com.tencent.cloud.huiyansdkface.camera.hardware.config;

public enum CameraFacing {
    FRONT
}
