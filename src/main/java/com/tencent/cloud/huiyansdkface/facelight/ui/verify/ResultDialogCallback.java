/*
 * Runs after the wave animation ends. It marks the SDK parameters finished; only if a callback is
 * registered does it report finish with "0" and deliver the stored result. In every case it then
 * finishes verification.
 */
package com.tencent.cloud.huiyansdkface.facelight.ui.verify;

import com.tencent.cloud.huiyansdkface.facelight.ui.widget.WaveView;

class ResultDialogCallback implements WaveView.OnAnimationEndListener {
    ResultDialogCallback(ShowResultRunnable listener) {
        this.listener = listener;
    }

    private final ShowResultRunnable listener;

    @Override
    public void onAnimationEnd() {
        listener.fragment.sdkParams.markFinished(true);

        if (listener.fragment.sdkParams.getCallback() != null) {
            listener.fragment.sdkParams.reportFinish(listener.fragment.getActivity(),
                    "0", null);
            listener.fragment.sdkParams.getCallback().onFinish(listener.result);
        }
        listener.fragment.finishVerify();
    }
}
