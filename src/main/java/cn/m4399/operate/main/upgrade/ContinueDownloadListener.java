/*
 * Handles the go-on button of the mobile-traffic warning by closing the warning and starting the
 * download on the upgrade dialog held by the given TrafficWarnClickListener.
 */
package cn.m4399.operate.main.upgrade;

import android.content.DialogInterface;

class ContinueDownloadListener implements DialogInterface.OnClickListener {

    final TrafficWarnClickListener listener;

    ContinueDownloadListener(TrafficWarnClickListener trafficWarnClickListener) {
        this.listener = trafficWarnClickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int step) {
        dialog.dismiss();

        listener.dialog.startDownload();
    }
}
