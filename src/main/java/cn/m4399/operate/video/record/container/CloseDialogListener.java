/*
 * Close-button handler for the permission settings dialog: it dismisses the dialog, finishes the
 * host activity and shows the record menu again on the SDK's current activity.
 */
package cn.m4399.operate.video.record.container;

import android.view.View;

import cn.m4399.operate.provider.SdkFacade;

class CloseDialogListener implements View.OnClickListener {
    final PermissionSettingsDialog dialog;

    CloseDialogListener(PermissionSettingsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        dialog.host.finish();
        RecordMenus.showMenu(SdkFacade.getInstance().getActivity());
    }
}
