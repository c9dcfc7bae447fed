/*
 * Positive-button handler for the confirm dialog: it replays the stored name and ID through
 * RealNameAuth.checkRealName. The clicked dialog is passed as owner, so that dialog is dismissed
 * once the server answers.
 */
package cn.m4399.operate.anti.heartbeat;

import android.content.DialogInterface;

class ConfirmClickListener implements DialogInterface.OnClickListener {
    final RealNameConfirmCallback owner;

    ConfirmClickListener(RealNameConfirmCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        RealNameAuth.checkRealName(owner.activity, owner.realName, owner.idCard, owner.guestAuthDialog,
                dialog, owner.resultCallback);
    }
}
