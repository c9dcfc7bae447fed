/*
 * Close-icon handler for PermissionDialog: it dismisses the dialog and then tries to show the
 * record menu on the activity SdkFacade reports as current.
 */
package cn.m4399.operate.video.record.container;

import android.view.View;

import cn.m4399.operate.provider.SdkFacade;

class DismissClickListener implements View.OnClickListener {
    final PermissionDialog dialog;

    DismissClickListener(PermissionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
        // Try to popup the menu at last.
        RecordMenus.showMenu(SdkFacade.getInstance().getActivity());
    }
}
