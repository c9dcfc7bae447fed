/*
 * Button handler for the try-again dialog. Yes dismisses the dialog, reports a retry, sets
 * isRetrying, moves the state manager to state 2 and requests flash resources again. No reports a
 * quit and exits with the session, transaction, message and bizNo stored in the runnable.
 */
package com.tencent.cloud.huiyansdkface.facelight.ui.verify;

import com.tencent.cloud.huiyansdkface.facelight.common.ReportManager;
import com.tencent.cloud.huiyansdkface.facelight.ui.widget.TwoButtonDialog;
import com.tencent.cloud.huiyansdkface.normal.tools.WLogger;

class TryAgainDialogCallback implements TwoButtonDialog.ClickCallback {
    TryAgainDialogCallback(ShowTryAgainDialogRunnable listener) {
        this.listener = listener;
    }

    private final ShowTryAgainDialogRunnable listener;

    @Override
    public void onPositiveClick() {
        WLogger.d(FaceLiveFragment.TAG, "click try again");
        if (listener.fragment.tryAgainDialog != null) {
            listener.fragment.tryAgainDialog.dismiss();
        }

        ReportManager.getInstance().reportEvent(listener.fragment.getActivity(),
                "facepage_get_flash_res_retry", null, null);
        listener.fragment.isRetrying = true;
        // 重试
        listener.fragment.stateManager.switchState(2);
        listener.fragment.requestFlashRes();
    }

    @Override
    public void onNegativeClick() {
        // The dialog is not dismissed on this path; exitFlash receives the stored error message
        // instead of the error code.
        ReportManager.getInstance().reportEvent(listener.fragment.getActivity(),
                "facepage_get_flash_res_quit", null, null);
        listener.fragment.exitFlash(listener.sessionId, listener.transactionId,
                listener.errorMsg, listener.bizNo);
    }
}
