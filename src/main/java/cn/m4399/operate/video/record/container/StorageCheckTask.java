/*
 * An executor task that runs RecordService.checkStorage with the kept checker and passes the
 * result to StorageCheckCallback.
 */
package cn.m4399.operate.video.record.container;

class StorageCheckTask implements Runnable {
    final RecordingStartCallback callback;

    StorageCheckTask(RecordingStartCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.service.checkStorage(callback.checker, new StorageCheckCallback(this));
    }
}
