/*
 * Closes the coupon dialog once the bind-phone dialog it opened goes away, first reporting
 * AlResult.OK to the coupon dialog's callback.
 */
package cn.m4399.operate.extension.index;

import android.content.DialogInterface;

import cn.m4399.operate.extension.person.BindPhoneFullScreenDialog;
import cn.m4399.operate.support.AlResult;

class BindPhoneDismissListener implements DialogInterface.OnDismissListener {

    final ConfirmClickListener listener;
    final BindPhoneFullScreenDialog dialog;

    BindPhoneDismissListener(ConfirmClickListener listener, BindPhoneFullScreenDialog dialog) {
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog1) {
        int result = dialog.result;
        // Any other result leaves the coupon dialog open and its callback uncalled.
        if (result == 1 || result == 2) {
            listener.dialog.callback.onResult(AlResult.OK);
            listener.dialog.dismiss();
        }
    }
}
