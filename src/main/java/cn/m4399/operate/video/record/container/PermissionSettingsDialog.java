/*
 * A settings prompt shown when the microphone permission looks permanently denied. It lists
 * permission rows that open the app's settings page, and a close button that returns to the record
 * menu. Building it also sets the fragment's retryDelay.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.widget.LinearLayout;

import cn.m4399.operate.ResHelper;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;

class PermissionSettingsDialog extends ActionDialog {
    final PermissionFragment fragment;
    final Activity host;

    PermissionSettingsDialog(PermissionFragment fragment, Activity activity,
                             AbsDialog.DialogParams params, Activity host) {
        super(activity, params);
        this.fragment = fragment;
        this.host = host;
    }

    @Override
    protected void initViews() {
        // This makes the menu show again 50 ms after the settings return in
        // PermissionFragment.onActivityResult, instead of immediately.
        fragment.retryDelay = 50;
        LinearLayout parentView = findViewById(ResHelper.getViewId("m4399_record_permission_item"));
        // i indexes both PERMISSION_ITEMS and fragment.permissions, which holds one entry, so the
        // loop must stay within that array; the last entry of PERMISSION_ITEMS is never added.
        for (int i = 0; i < PermissionGuide.PERMISSION_ITEMS.length - 1; i++) {
            fragment.addPermissionItem(parentView, PermissionGuide.PERMISSION_ITEMS[i], fragment.permissions[i],
                    new OpenSettingsListener(this));
        }
        setInvisibleUnless(ResHelper.getViewId("m4399_record_set_margin"), true);
        setOnClick(ResHelper.getViewId("m4399_ope_id_iv_close"),
                new CloseDialogListener(this));
    }
}
