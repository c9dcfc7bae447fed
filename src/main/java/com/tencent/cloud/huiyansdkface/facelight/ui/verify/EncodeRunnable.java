/*
 * Starts video encoding on the fragment when run. It passes an EncodeFinishCallback holding this
 * runnable, which reaches the fragment once encoding is done.
 */
package com.tencent.cloud.huiyansdkface.facelight.ui.verify;

import com.tencent.cloud.huiyansdkface.normal.tools.WLogger;

class EncodeRunnable implements Runnable {
    EncodeRunnable(FaceLiveFragment fragment) {
        this.fragment = fragment;
    }

    final FaceLiveFragment fragment;

    @Override
    public void run() {
        WLogger.d(FaceLiveFragment.TAG, "start encode");
        fragment.encodeVideo(new EncodeFinishCallback(this));
    }
}
