/*
 * Dialog that PermissionGuide shows the first time: it adds one non-clickable row per
 * PERMISSION_ITEMS entry to the permission item container and routes the close icon to
 * DismissClickListener, which also shows the record menu again.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.widget.LinearLayout;

import cn.m4399.operate.ResHelper;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;

class PermissionDialog extends ActionDialog {
    final PermissionGuide guide;

    PermissionDialog(PermissionGuide guide, Activity activity, AbsDialog.DialogParams params) {
        super(activity, params);
        this.guide = guide;
    }

    @Override
    protected void initViews() {
        LinearLayout root = (LinearLayout) findViewById(ResHelper.getViewId("m4399_record_permission_item"));
        for (int[] item : PermissionGuide.PERMISSION_ITEMS) {
            // The false argument makes the rows non-clickable.
            guide.addItem(root, item, false);
        }

        setOnClick(ResHelper.getViewId("m4399_ope_id_iv_close"), new DismissClickListener(this));
    }
}
