/*
 * Runs on the UI thread after the delay calculation. It moves the fragment from light state 1 to
 * 2, recolors the tip texts in white color mode and reports an event.
 */
package com.tencent.cloud.huiyansdkface.facelight.ui.verify;

import com.tencent.cloud.huiyansdkface.facelight.common.ReportManager;
import com.tencent.cloud.huiyansdkface.normal.tools.WLogger;

class DetectDelayRunnable implements Runnable {
    DetectDelayRunnable(DetectDelayListener listener) {
        this.listener = listener;
    }

    private final DetectDelayListener listener;

    @Override
    public void run() {

        WLogger.d(FaceLiveFragment.TAG, "onDelayCalc");

        // Only state 1 may advance; any other state is logged and left unchanged, so a late or
        // repeated callback has no effect.
        if (listener.fragment.lightState == 1) {
            listener.fragment.setLightState(2);

            // With the white color scheme, both tip texts switch to the black text color resource.
            if (listener.fragment.faceConfig.getColorMode().equals("white")) {
                listener.fragment.tipText.setTextColor(listener.fragment.getColorRes("wbcf_black_text"));
                listener.fragment.subTipText.setTextColor(listener.fragment.getColorRes("wbcf_black_text"));
            }
            ReportManager.getInstance().reportEvent(listener.fragment.getActivity(),
                    "facepage_reflect_delaycal", null, null);
        } else {
            WLogger.w(FaceLiveFragment.TAG, "curLightState：" + listener.fragment.lightState + ",cant switch to STATE_DETECT_DELAY");
        }
    }
}
