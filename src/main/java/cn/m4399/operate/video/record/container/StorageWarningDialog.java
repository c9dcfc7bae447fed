/*
 * A low-storage dialog shown by RecordService.onDestroy. It renders the message as HTML so the
 * colored duration shows, fills in the tip text and wires the close button to
 * WarningDismissListener.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.text.Html;

import cn.m4399.operate.ResHelper;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;

class StorageWarningDialog extends ActionDialog {
    final RecordService service;
    /**
     * Holds HTML markup, which is why initViews passes it through Html.fromHtml.
     */
    final String message;

    StorageWarningDialog(RecordService service, Activity activity,
                         AbsDialog.DialogParams params, String message) {
        super(activity, params);
        this.service = service;
        this.message = message;
    }

    @Override
    protected void initViews() {
        setText(ResHelper.getViewId("m4399_record_id_check_content"), Html.fromHtml(message));
        setTextRes(ResHelper.getViewId("m4399_record_id_check_tip"),
                ResHelper.getStringId("m4399_record_insufficient_storage_space_tip"));
        setOnClick(ResHelper.getViewId("m4399_ope_id_ib_close"),
                new WarningDismissListener(this));
    }
}
