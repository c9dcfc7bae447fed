/*
 * Shows a two-button dialog after an error, offering to retry or quit. The dialog is built on the
 * fragment the first time and reused afterwards, so its title and tip come from the first run's
 * error code and message. Its TryAgainDialogCallback also keeps that first runnable's session
 * data.
 */
package com.tencent.cloud.huiyansdkface.facelight.ui.verify;

import android.app.Activity;

import com.tencent.cloud.huiyansdkface.facelight.util.ResourceUtil;
import com.tencent.cloud.huiyansdkface.facelight.ui.widget.TwoButtonDialog;
import com.tencent.cloud.huiyansdkface.normal.tools.WLogger;

class ShowTryAgainDialogRunnable implements Runnable {
    ShowTryAgainDialogRunnable(FaceLiveFragment fragment, String errorCode, String errorMsg,
                               String sessionId, String transactionId, String bizNo) {
        this.fragment = fragment;
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
        this.sessionId = sessionId;
        this.transactionId = transactionId;
        this.bizNo = bizNo;
    }

    final FaceLiveFragment fragment;
    final String errorCode;
    final String errorMsg;
    final String sessionId;
    final String transactionId;
    final String bizNo;

    @Override
    public void run() {
        if (fragment.tryAgainDialog == null) {
            Activity activity = fragment.getActivity();
            // Without an activity there is nothing to build the dialog on, so the run ends and no
            // dialog is shown.
            if (activity == null) {
                return;
            }

            // 关闭上层弹窗
            if (fragment.loadingDialog != null) {
                // The loading dialog is dismissed and cleared first so it does not stay over the
                // retry dialog.
                fragment.loadingDialog.dismiss();
                fragment.loadingDialog = null;
            }

            // 显示试一次
            fragment.tryAgainDialog = new TwoButtonDialog(fragment.getActivity())
                    .setTitle(errorCode)
                    .setTip(errorMsg)
                    .setYesText(fragment.sdkParams.getKycWording().kyc_try_again)
                    .setNoText(fragment.sdkParams.getKycWording().kyc_no_more);
            fragment.tryAgainDialog.getWindow().setBackgroundDrawableResource(
                    ResourceUtil.getResourceId(fragment.appContext, "wbcf_translucent_background", "color"));
            fragment.tryAgainDialog.setCallback(new TryAgainDialogCallback(this));
        }

        // Showing is skipped when the activity is gone or finishing, but a dialog already built
        // stays on the fragment for a later run.
        if (fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
            WLogger.d(FaceLiveFragment.TAG, "mDialog.show()");
            fragment.tryAgainDialog.show();
        }
    }
}
