/*
 * Receives the storage check started by RecordClickListener. On success it sets the record mode to
 * 2 before calling prepare with false and true, reports a stat event and closes the menu dialog.
 * On failure it does nothing.
 */
package cn.m4399.operate.video.record.container;

import cn.m4399.operate.StatsReporter;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.support.AlResult;

class RecordResultCallback implements ResultCallback4<Void> {
    final RecordClickListener listener;

    RecordResultCallback(RecordClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResult(AlResult<Void> result) {
        if (result.success()) {
            RecordMenus.recordManager().recordMode = 2;
            RecordMenus.recordManager().prepare(RecordMenus.currentActivity(), false, true);
            StatsReporter.report(78);
            listener.dialog.dismiss();
        }
    }
}
