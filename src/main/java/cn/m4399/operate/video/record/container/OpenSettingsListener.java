/*
 * Click handler for a permission item in the settings dialog: it dismisses the dialog and opens
 * this app's system details page through the dialog's fragment.
 */
package cn.m4399.operate.video.record.container;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

class OpenSettingsListener implements View.OnClickListener {
    final PermissionSettingsDialog dialog;

    OpenSettingsListener(PermissionSettingsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        Intent localIntent = new Intent();
        localIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package: URI points at this app's own details page; the request code used below
        // equals PermissionFragment.REQUEST_SETTINGS, so returning lands in that fragment's
        // onActivityResult.
        localIntent.setData(Uri.parse("package:" + dialog.host.getPackageName()));
        // Request code for returning from the settings page
        dialog.fragment.startActivityForResult(localIntent, 3);
    }
}
