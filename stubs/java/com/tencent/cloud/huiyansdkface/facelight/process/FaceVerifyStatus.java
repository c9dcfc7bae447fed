// Stand-in for the Tencent face SDK's verify status (com.tencent.cloud.huiyansdkface.facelight.process.FaceVerifyStatus), not in this tree.
package com.tencent.cloud.huiyansdkface.facelight.process;

public class FaceVerifyStatus {
    public enum Mode {
        GRADE
    }
}
