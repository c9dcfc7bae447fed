/*
 * Ends the manual flow and always dismisses the progress dialog first, then stops if the user is
 * no longer valid. On success it releases any pending timer, marks the manager as shown and opens
 * a CommentDialog with the fetched entity. On failure it toasts the result message.
 */
package cn.m4399.operate.main.comment;

import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.provider.SdkFacade;
import cn.m4399.operate.support.AlResult;

class ShowResultCallback implements ResultCallback4<CommentEntity> {
    final ShowCheckCallback callback;

    ShowResultCallback(ShowCheckCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResult(AlResult<CommentEntity> result) {
        callback.dialog.dismiss();
        if (!SdkFacade.getInstance().getUser().isValid()) {
            return;
        }
        if (result.success()) {
            callback.manager.release();
            callback.manager.shown = true;
            new CommentDialog(callback.activity, result.data()).show();
        } else {
            ToastUtils.show(result.message());
        }
    }
}
