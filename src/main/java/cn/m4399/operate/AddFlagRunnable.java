/*
 * Turns the dim-behind flag back on for the maintenance dialog's window; it touches the window, so
 * it must run on the UI thread.
 */
package cn.m4399.operate;

import android.view.WindowManager;

class AddFlagRunnable implements Runnable {
    final DialogJsInterface jsInterface;

    AddFlagRunnable(DialogJsInterface jsInterface) {
        this.jsInterface = jsInterface;
    }

    @Override
    public void run() {
        jsInterface.maintainDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }
}
