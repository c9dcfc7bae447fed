package cn.m4399.operate;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import java.util.Locale;

/**
 * Cuts a span out of a video with ffmpeg on one worker thread. The listener is called on the
 * main thread.
 */
public class VideoClipper {
    /**
     * The streams are copied, not re-encoded, so a clip takes about this long whatever its length.
     */
    private static final float EXPECTED_MS = 3000;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final TaskExecutor executor = new TaskExecutor(1);

    /**
     * Times are in milliseconds. The returned task can be cancelled while ffmpeg runs.
     */
    public FfmpegTask clip(@NonNull String input, long startMs, long durationMs, @NonNull String output,
                           @NonNull final DownloadListener listener) {
        String[] args = {"ffmpeg", "-y",
                "-ss", String.format(Locale.US, "%.3f", startMs / 1000f),
                "-t", String.format(Locale.US, "%.3f", durationMs / 1000f),
                "-i", input, "-c", "copy", output};
        FfmpegTask task = new FfmpegTask(args, new FfmpegTask.FfmpegProgress() {
            @Override
            public float getStart() {
                return EXPECTED_MS;
            }

            @Override
            public float getEnd() {
                return 1f;
            }
        });
        executor.execute(task, new AsyncTaskCallback<StatusInfo>() {
            @Override
            public void onStart() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onStart();
                    }
                });
            }

            @Override
            public void onProgress(final float percent) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onProgress(percent);
                    }
                });
            }

            @Override
            public void onSuccess(@NonNull final StatusInfo data) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResult(data.code == 0, data.code == 0 ? null : "ffmpeg exit status " + data.code);
                    }
                });
            }

            @Override
            public void onError(@NonNull final Throwable error) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResult(false, String.valueOf(error));
                    }
                });
            }
        });
        return task;
    }

    /**
     * Clips asked for after this are dropped without a call.
     */
    public void release() {
        executor.shutdown();
    }
}
