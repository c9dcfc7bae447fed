/*
 * Receives the recorded video frames and stores them on the fragment. When frames are present it
 * records best-image marker "0" and uploads the video. With null or no frames it falls back to the
 * backup pusher, whose BestImgCallback records "1".
 */
package com.tencent.cloud.huiyansdkface.facelight.ui.verify;

import com.tencent.cloud.huiyansdkface.facelight.net.model.Param;
import com.tencent.cloud.huiyansdkface.facelight.process.callback.VideoDataCallback;
import com.tencent.cloud.huiyansdkface.normal.tools.WLogger;

class VideoDataListener implements VideoDataCallback {

    VideoDataListener(FaceLiveFragment fragment) {
        this.fragment = fragment;
    }

    final FaceLiveFragment fragment;

    @Override
    public void onReceiveVideoDatas(byte[][] videoDatas) {
        WLogger.d(FaceLiveFragment.TAG, "onReceiveVideoDatas");
        fragment.videoDatas = videoDatas;

        // A null array and a zero-length array both take the backup path, so uploadVideo only runs
        // with at least one frame.
        if (fragment.videoDatas == null || fragment.videoDatas.length == 0) {
            WLogger.e(FaceLiveFragment.TAG, "videoDatas is null!need Push backup data!");
            fragment.backupPusher.pushBackupData(new BestImgCallback(this));
        } else {
            WLogger.d(FaceLiveFragment.TAG, "list num: " + fragment.videoDatas.length);
            Param.appendBestImgInfo("0");
            fragment.uploadVideo();
        }

    }
}
