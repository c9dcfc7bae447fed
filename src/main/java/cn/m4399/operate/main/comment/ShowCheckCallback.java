/*
 * Handles the state check for a manually requested comment. A check that does not succeed fetches
 * a manual entity ("1") through ShowResultCallback, and the progress dialog stays open until that
 * request answers. A successful check closes the dialog and toasts the server's message.
 */
package cn.m4399.operate.main.comment;

import android.app.Activity;

import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.ProgressDialog;

class ShowCheckCallback implements ResultCallback4<Void> {
    final ProgressDialog dialog;
    final Activity activity;
    final CommentManager manager;

    ShowCheckCallback(CommentManager manager, ProgressDialog dialog, Activity activity) {
        this.manager = manager;
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public void onResult(AlResult<Void> result) {
        if (!result.success()) {
            manager.requestComment("1", new ShowResultCallback(this));
        } else {
            dialog.dismiss();
            ToastUtils.show(result.message());
        }
    }
}
