/*
 * Runnable that RecordContainer.scheduleClip posts one second after allocating newPath; it trims
 * the file at path from offset for length, both passed in milliseconds, and hands the result to
 * ClipCallback.
 */
package cn.m4399.operate.video.record.container;

import cn.m4399.operate.VideoEditor;

class ClipTask implements Runnable {
    final RecordContainer container;
    final String path;
    final long offset, length;
    final String newPath;

    ClipTask(RecordContainer container, String path, long offset, long length, String newPath) {
        this.container = container;
        this.path = path;
        this.offset = offset;
        this.length = length;
        this.newPath = newPath;
    }

    @Override
    public void run() {
        VideoEditor.trimVideo(path, offset, length, newPath, new ClipCallback(this));
    }
}
