/*
 * Completion callback for the switch to the front camera made in SwitchCameraRunnable. It only
 * logs and reports a camera-switch-finished event, changing no state.
 */
package com.tencent.cloud.huiyansdkface.facelight.ui.verify;

import com.tencent.cloud.huiyansdkface.camera.CameraController;
import com.tencent.cloud.huiyansdkface.facelight.common.ReportManager;
import com.tencent.cloud.huiyansdkface.normal.tools.WLogger;

class SwitchCameraCallback implements CameraController.SwitchCallback {
    SwitchCameraCallback(SwitchCameraRunnable runnable) {
        this.runnable = runnable;
    }

    private final SwitchCameraRunnable runnable;

    @Override
    public void onFinish() {
        WLogger.i(FaceLiveFragment.TAG, "switchCamera onFinish");
        ReportManager.getInstance().reportEvent(runnable.fragment.getActivity(),
                "camera_switch_finished", null, null);
    }
}
