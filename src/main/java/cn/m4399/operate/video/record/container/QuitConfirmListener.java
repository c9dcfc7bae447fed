/*
 * Performs the confirmed quit. It stops the suspension manager, then stops the recorder on the
 * current activity with false. Finally it closes the confirmation and, through the
 * QuitClickListener it holds, the record menu.
 */
package cn.m4399.operate.video.record.container;

import android.content.DialogInterface;

import cn.m4399.operate.video.record.sus.SuspensionManager;

class QuitConfirmListener implements DialogInterface.OnClickListener {
    final QuitClickListener listener;

    QuitConfirmListener(QuitClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SuspensionManager.getInstance().stop();
        RecordMenus.recordManager().stop(RecordMenus.currentActivity(), false);
        dialog.dismiss();
        listener.dialog.dismiss();
    }
}
