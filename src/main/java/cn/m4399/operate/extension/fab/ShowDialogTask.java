/*
 * Runs on the main thread 100 ms after scheduleShow. It builds a user center dialog at the entry
 * url, shows it invisibly and posts DismissDialogTask 100 ms later on the same thread. Each run
 * replaces the controller's dialog reference.
 */
package cn.m4399.operate.extension.fab;

import android.os.Handler;
import android.view.View;

import cn.m4399.operate.extension.index.UserCenterDialog;

class ShowDialogTask implements Runnable {
    final FabController controller;

    ShowDialogTask(FabController fabController) {
        controller = fabController;
    }

    @Override
    public void run() {
        // The orientation check passed in here stores the current orientation and, on a change,
        // schedules another run of this task.
        controller.userCenterDialog = new UserCenterDialog(controller.getActivity(),
                controller.getProvider().getCachedData().settings.entryUrl, "", true,
                controller.checkOrientationChanged());
        try {
            // Any failure while showing is swallowed, and the dismiss task is still posted.
            controller.userCenterDialog.getWindow().getDecorView().setVisibility(View.INVISIBLE);
            controller.userCenterDialog.show();
        } catch (Throwable ignored) {
        }

        // Dismiss the invisible dialog again shortly afterwards
        new Handler().postDelayed(new DismissDialogTask(this), 100);
    }
}
