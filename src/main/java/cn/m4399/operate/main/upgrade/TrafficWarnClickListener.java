/*
 * Gates the upgrade download behind a mobile-network check. Off a mobile network it starts the
 * download on the held UpgradeDialog at once. On a mobile network it first shows a confirm dialog,
 * and only that dialog's go-on choice starts the download.
 */
package cn.m4399.operate.main.upgrade;

import android.content.DialogInterface;
import android.view.View;

import cn.m4399.operate.DeviceInfo;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

class TrafficWarnClickListener implements View.OnClickListener {

    final UpgradeDialog dialog;

    TrafficWarnClickListener(UpgradeDialog upgradeDialog) {
        this.dialog = upgradeDialog;
    }

    @Override
    public void onClick(View v) {
        if (DeviceInfo.isMobileNetwork()) {
            // The positive button is labelled cancel and only closes the warning. The negative
            // go-on button reaches startDownload through ContinueDownloadListener.
            new ConfirmDialog(
                    dialog.getOwnerActivity(),
                    new AbsDialog.DialogParams()
                            .message(ResHelper.getStringId("m4399_ope_warning"))
                            .positiveButton(ResHelper.getStringId("m4399_action_cancel"),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int step) {
                                            // This dialog is the callback's parameter, which
                                            // shadows the field, so only the warning closes and
                                            // the upgrade dialog stays open.
                                            dialog.dismiss();
                                        }
                                    }).negativeButton(ResHelper.getStringId("m4399_action_goon"),
                            new ContinueDownloadListener(TrafficWarnClickListener.this)),
                    ResHelper.getStringId("m4399_ope_upd_traffic_tip")
            ).show();
        } else {
            dialog.startDownload();
        }
    }
}
