/*
 * Passes the phone dialog's stored code and message to its listener each time the dialog is
 * dismissed.
 */
package cn.m4399.operate.main.authenticate;

import android.content.DialogInterface;

class PhoneDismissListener implements DialogInterface.OnDismissListener {
    final PhoneBindDialog dialog;

    PhoneDismissListener(PhoneBindDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        this.dialog.listener.onResult(this.dialog.resultCode, this.dialog.resultMessage);
    }
}
