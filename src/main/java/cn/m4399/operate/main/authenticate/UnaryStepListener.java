/*
 * Receives the unary dialog's single step result. Codes 50 and 54 finish the dialog with the code
 * and message, code 55 is dropped silently, and any other code shows the message as a toast.
 */
package cn.m4399.operate.main.authenticate;

import android.support.annotation.Nullable;

import cn.m4399.operate.Logger2;
import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.ToastUtils;

class UnaryStepListener implements OpeResultListener {
    final UnaryClickListener clickListener;

    UnaryStepListener(UnaryClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onResult(int code, @Nullable String message) {
        Logger2.debugFormat("///=== UnaryDialog AuthStep firstStep: %s, %s", code, message);
        if (code == 50 || code == 54) {
            clickListener.dialog.finish(code, message);
        } else if (code != 55) {
            ToastUtils.show(message);
        }
    }
}
