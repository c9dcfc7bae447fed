/*
 * Receives the result of the ffmpeg load started by ActivityWatcher. Success starts recording on
 * the watched activity; failure shows the menu again, deletes the pending video file, shows a
 * toast and puts the container back to READY.
 */
package cn.m4399.operate.video.record.container;

import cn.m4399.operate.FileUtils;
import cn.m4399.operate.ResHelper;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.support.AlResult;

class DynamicLoadCallback implements ResultCallback4<Void> {
    final ActivityWatcher watcher;

    DynamicLoadCallback(ActivityWatcher watcher) {
        this.watcher = watcher;
    }

    @Override
    public void onResult(AlResult<Void> result) {
        // Cleared on both outcomes, so a later resume of the watched activity can try the load
        // again after a failure.
        watcher.loading = false;
        if (result.success()) {
            watcher.container.startRecordingNow(watcher.activity);
        } else {
            RecordMenus.showMenu(watcher.activity);
            FileUtils.delete(watcher.container.storage.obtainVideoPath(false));
            ToastUtils.show(ResHelper.getStringId("m4399_record_container_sus_dynamic_load_failure"));
            watcher.container.state = RecordContainer.STATE_READY;
        }
    }
}
