/*
 * Receives the storage check started by EditClickListener. It acts only on success: it prepares
 * the recorder on the current activity with both flags true, reports a stat event and closes the
 * menu dialog.
 */
package cn.m4399.operate.video.record.container;

import cn.m4399.operate.StatsReporter;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.support.AlResult;

class EditResultCallback implements ResultCallback4<Void> {
    final EditClickListener listener;

    EditResultCallback(EditClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResult(AlResult<Void> result) {
        if (result.success()) {
            RecordMenus.recordManager().prepare(RecordMenus.currentActivity(), true, true);
            StatsReporter.report(64);
            listener.dialog.dismiss();
        }
    }
}
