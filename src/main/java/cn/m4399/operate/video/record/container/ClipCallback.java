/*
 * Handles the outcome of a ClipTask trim: on success the source recording is deleted and storage
 * makes a thumbnail of the trimmed file; a failed result changes nothing here.
 */
package cn.m4399.operate.video.record.container;

import cn.m4399.operate.FileUtils;
import cn.m4399.operate.ResultCallback4;
import cn.m4399.operate.support.AlResult;

class ClipCallback implements ResultCallback4<Void> {
    final ClipTask task;

    ClipCallback(ClipTask task) {
        this.task = task;
    }

    @Override
    public void onResult(AlResult<Void> result) {
        // Clip is completed, delete the original file
        if (result.success()) {
            FileUtils.delete(task.path);
            task.container.storage.createThumbnail(task.newPath, 2);
        }
    }
}
