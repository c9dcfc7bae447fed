/*
 * Closes the web pay dialog once a status query answers: it passes the result to the dialog's
 * onResult, resets its web view, then dismisses it.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlResult;

class DismissingResultCallback implements ResultCallback4<Void> {
    final DisplayUrlHandler handler;

    DismissingResultCallback(DisplayUrlHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onResult(AlResult<Void> result) {
        handler.dialog.onResult(result);
        handler.dialog.webView.reset();
        handler.dialog.dismiss();
    }
}
