/*
 * Listener that the reflection live check calls. It supplies the fragment's reflect threshold,
 * reports an event when reflection starts, and forwards each reported color to the UI thread for
 * the reflect view.
 */
package com.tencent.cloud.huiyansdkface.facelight.ui.verify;

import com.tencent.cloud.huiyansdkface.facelight.common.ReportManager;
import com.tencent.cloud.huiyansdkface.normal.thread.ThreadOperate;
import com.tencent.cloud.huiyansdkface.normal.tools.WLogger;
import com.tencent.youtu.ytagreflectlivecheck.YTAGReflectLiveCheckInterface;

class ReflectCheckListener implements YTAGReflectLiveCheckInterface.b {

    ReflectCheckListener(FaceLiveFragment fragment) {
        this.fragment = fragment;
    }

    final FaceLiveFragment fragment;

    @Override
    public float a() {
        return fragment.getReflectThreshold();
    }

    @Override
    public void a(long l) {
        WLogger.d(FaceLiveFragment.TAG, "on reflection start " + l);
        ReportManager.getInstance().reportEvent(fragment.getActivity(),
                "facepage_reflect_start", null, null);
    }

    @Override
    public void a(int color, float successRatio) {
        // Only the color is carried over; ReflectColorRunnable applies it to the reflect view on
        // the UI thread.
        ThreadOperate.runOnUiThread(new ReflectColorRunnable(this, color));
    }
}
