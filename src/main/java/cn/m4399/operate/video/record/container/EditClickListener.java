/*
 * Handles a tap on the record menu's edit entry. It checks free space in the video directory and
 * passes the result to an EditResultCallback, which keeps this listener so it can reach the menu
 * dialog.
 */
package cn.m4399.operate.video.record.container;

import android.view.View;

import cn.m4399.operate.StorageChecker;

class EditClickListener implements View.OnClickListener {
    final RecordMenus.RecordMenuDialog dialog;

    EditClickListener(RecordMenus.RecordMenuDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        StorageChecker checker = new StorageChecker();
        checker.checkSpace(dialog.getOwnerActivity(),
                RecordMenus.recordManager().storage.getVideoDir(),
                new EditResultCallback(this)
        );
    }
}
