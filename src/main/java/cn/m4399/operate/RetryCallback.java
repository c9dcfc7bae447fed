/*
 * Callback for a retry step. On success it reloads the agreement through GameProtocol.loadAndShow,
 * using the activity and config kept by RetryClickListener, the current shared listener, and the
 * retry dialog to close. On failure it does nothing.
 */
package cn.m4399.operate;

import android.content.DialogInterface;

import cn.m4399.operate.support.AlResult;

class RetryCallback implements ResultCallback4<Void> {

    final RetryClickListener retryClick;
    final DialogInterface dialog;

    RetryCallback(RetryClickListener retryClick, DialogInterface dialog) {
        this.retryClick = retryClick;
        this.dialog = dialog;
    }

    @Override
    public void onResult(AlResult<Void> result) {
        if (result.success()) {
            GameProtocol.loadAndShow(retryClick.activity, retryClick.config,
                    GameProtocol.resultListener, dialog);
        }
    }
}
