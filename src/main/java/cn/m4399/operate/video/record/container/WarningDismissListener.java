/*
 * Close-button handler for the storage warning dialog; it only dismisses the dialog.
 */
package cn.m4399.operate.video.record.container;

import android.view.View;

class WarningDismissListener implements View.OnClickListener {
    final StorageWarningDialog dialog;

    WarningDismissListener(StorageWarningDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
