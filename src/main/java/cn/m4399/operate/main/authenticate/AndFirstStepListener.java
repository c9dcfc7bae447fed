/*
 * Receives the AND dialog's first-step result and picks the next move. Code 50 chains the second
 * step with the main button's second link, and code 54 finishes the dialog with that code and
 * message. Code 55 is ignored silently, and any other code shows its message as a toast.
 */
package cn.m4399.operate.main.authenticate;

import android.support.annotation.Nullable;

import cn.m4399.operate.Logger2;
import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.ToastUtils;

class AndFirstStepListener implements OpeResultListener {
    final AndAuthClickListener clickListener;

    AndFirstStepListener(AndAuthClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onResult(int code, @Nullable String message) {
        Logger2.debugFormat("///=== AndDialog AuthStep useFirstStep: %s, %s", code, message);
        if (code == 50) {
            clickListener.dialog.startSecondStep(clickListener.dialog.config.mainButton.secondLink,
                    new AndSecondStepListener(this));
        } else if (code == 54) {
            clickListener.dialog.finish(code, message);
        } else if (code != 55) {
            ToastUtils.show(message);
        }
    }
}
