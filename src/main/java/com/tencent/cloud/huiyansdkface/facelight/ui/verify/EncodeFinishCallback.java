/*
 * Called when video encoding ends. It logs, then tells the fragment through onEncodeDone, passing
 * false on every finish.
 */
package com.tencent.cloud.huiyansdkface.facelight.ui.verify;

import com.tencent.cloud.huiyansdkface.facelight.process.callback.EncodeCallback;
import com.tencent.cloud.huiyansdkface.normal.tools.WLogger;

class EncodeFinishCallback implements EncodeCallback {
    EncodeFinishCallback(EncodeRunnable runnable) {
        this.runnable = runnable;
    }

    private final EncodeRunnable runnable;

    @Override
    public void onEncodeFinish() {
        WLogger.d(FaceLiveFragment.TAG, "onEncodeFinish");
        runnable.fragment.onEncodeDone(false);
    }
}
