// Stand-in for the Tencent face SDK's callback (com.tencent.cloud.huiyansdkface.facelight.process.callback.ActRefDataCallback), not in this tree.
package com.tencent.cloud.huiyansdkface.facelight.process.callback;

import com.tencent.youtu.ytposedetect.data.YTActRefData;

public interface ActRefDataCallback {
    void onActRefData(YTActRefData data);
}
