/*
 * Receives the AND dialog's second-step result and reaches the dialog through the first-step
 * listener and its click listener. Codes 50 and 54 finish the dialog with the code and message.
 * Code 55 does nothing, and any other code is toasted.
 */
package cn.m4399.operate.main.authenticate;

import android.support.annotation.Nullable;

import cn.m4399.operate.Logger2;
import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.ToastUtils;

class AndSecondStepListener implements OpeResultListener {
    final AndFirstStepListener firstStepListener;

    AndSecondStepListener(AndFirstStepListener firstStepListener) {
        this.firstStepListener = firstStepListener;
    }

    @Override
    public void onResult(int code, @Nullable String message) {
        Logger2.debugFormat("///=== AndDialog AuthStep useSecondStep: %s, %s", code, message);
        if (code == 50 || code == 54) {
            firstStepListener.clickListener.dialog.finish(code, message);
        } else if (code != 55) {
            ToastUtils.show(message);
        }
    }
}
