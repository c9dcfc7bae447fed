/*
 * Cancel handler for the confirm dialog: it re-shows the guest auth dialog that
 * RealNameConfirmCallback hid before showing the confirm dialog.
 */
package cn.m4399.operate.anti.heartbeat;

import android.content.DialogInterface;

class ConfirmCancelListener implements DialogInterface.OnCancelListener {
    final RealNameConfirmCallback owner;

    ConfirmCancelListener(RealNameConfirmCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Show again.
        owner.guestAuthDialog.show();
    }
}
