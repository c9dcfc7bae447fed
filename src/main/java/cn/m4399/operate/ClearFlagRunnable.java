/*
 * Turns off the dim-behind flag on the maintenance dialog's window; it must run on the UI thread.
 */
package cn.m4399.operate;

import android.view.WindowManager;

class ClearFlagRunnable implements Runnable {
    final DialogJsInterface jsInterface;

    ClearFlagRunnable(DialogJsInterface jsInterface) {
        this.jsInterface = jsInterface;
    }

    @Override
    public void run() {
        jsInterface.maintainDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }
}
