/*
 * Handles the result of a periodic space check: on failure it marks storage insufficient and stops
 * the service, whose onDestroy shows the warning; success does nothing.
 */
package cn.m4399.operate.video.record.container;

import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.support.AlResult;

class StorageCheckCallback implements ResultCallback4<Void> {
    final StorageCheckTask task;

    StorageCheckCallback(StorageCheckTask task) {
        this.task = task;
    }

    @Override
    public void onResult(AlResult<Void> result) {
        if (!result.success()) {
            task.callback.service.storageInsufficient = true;
            task.callback.service.stopSelf();
        }
    }
}
