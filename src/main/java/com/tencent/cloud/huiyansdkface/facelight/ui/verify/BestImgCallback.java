/*
 * Handles the reference data delivered by the backup pusher. It records best-image marker "1" in
 * Param, where real video frames record "0", then passes the data to the fragment's handleBestImg.
 */
package com.tencent.cloud.huiyansdkface.facelight.ui.verify;

import com.tencent.cloud.huiyansdkface.facelight.net.model.Param;
import com.tencent.cloud.huiyansdkface.facelight.process.callback.ActRefDataCallback;
import com.tencent.youtu.ytposedetect.data.YTActRefData;

class BestImgCallback implements ActRefDataCallback {
    BestImgCallback(VideoDataListener listener) {
        this.listener = listener;
    }

    private final VideoDataListener listener;

    @Override
    public void onActRefData(YTActRefData data) {
        Param.appendBestImgInfo("1");
        listener.fragment.handleBestImg(data);
    }
}
