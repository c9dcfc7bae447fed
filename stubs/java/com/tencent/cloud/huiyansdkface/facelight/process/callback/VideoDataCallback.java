// Stand-in for the Tencent face SDK's callback (com.tencent.cloud.huiyansdkface.facelight.process.callback.VideoDataCallback), not in this tree.
package com.tencent.cloud.huiyansdkface.facelight.process.callback;

public interface VideoDataCallback {
    void onReceiveVideoDatas(byte[][] videoDatas);
}
