// Stand-in for the Tencent face SDK's callback (com.tencent.cloud.huiyansdkface.facelight.process.callback.DelayCalcCallback), not in this tree.
package com.tencent.cloud.huiyansdkface.facelight.process.callback;

public interface DelayCalcCallback {
    void onDelayCalc();
}
