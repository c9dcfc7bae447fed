/*
 * Dismisses the invisible user center dialog that ShowDialogTask showed. It makes the window
 * visible again and then binds the controller as the popup's listener. It does nothing if the
 * activity is gone.
 */
package cn.m4399.operate.extension.fab;

import android.view.View;

import cn.m4399.operate.PackageChecker;

class DismissDialogTask implements Runnable {
    final ShowDialogTask task;

    DismissDialogTask(ShowDialogTask showDialogTask) {
        task = showDialogTask;
    }

    @Override
    public void run() {
        if (!PackageChecker.isActivityAlive(task.controller.getActivity())) return;
        if (task.controller.userCenterDialog != null) {
            try {
                task.controller.userCenterDialog.dismiss();
                // Visibility is restored because showUserCenter can reuse this same dialog object
                // while it still sits at its entry page. Any failure here is swallowed, and
                // bindPopup is then skipped.
                task.controller.userCenterDialog.getWindow().getDecorView().setVisibility(View.VISIBLE);
                task.controller.bindPopup();
            } catch (Throwable ignored) {
            }
        }
    }
}
