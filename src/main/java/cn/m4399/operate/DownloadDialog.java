/*
 * Wraps ConfirmDialog for download prompts. The second constructor builds the titled dialog for a
 * DownloadInfo: its positive button cancels and its negative button starts the download, both
 * dismiss first and report a stats event under the caller's key, 197 for cancel and 196 for
 * download.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.support.app.ConfirmDialog;

/**
 * Asks before an APK download starts: either with the caller's own buttons, or for a
 * {@link DownloadInfo}, whose download starts on the download button.
 */
public class DownloadDialog extends ConfirmDialog {

    public DownloadDialog(Activity activity, DialogParams params, String prompt) {
        super(activity, params, prompt);
    }

    public DownloadDialog(Activity activity, final DownloadInfo info, boolean isLandscape, final String statKey) {
        this(activity, new DialogParams()
                .title(ResHelper.getString("m4399_download_dialog_title"))
                .positiveButton(ResHelper.getStringId("m4399_action_cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        report(197, statKey);
                    }
                })
                .negativeButton(ResHelper.getStringId("m4399_download_dialog_download"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        info.download();
                        ToastUtils.show(ResHelper.getStringId("m4399_download_toast_running"));
                        report(196, statKey);
                    }
                }), ResHelper.getString("m4399_download_dialog_message"));
    }

    public static void report(int id, String trace) {
        StatsReporter.reportEvent(id, trace);
    }
}
