package cn.m4399.operate;

import android.support.annotation.NonNull;

/**
 * A task that runs on the caller's thread, reporting fractional progress while it works.
 */
public abstract class AsyncTaskBase<T> {

    @NonNull
    protected abstract T execute(@NonNull ProgressReporter progressReporter);

    /**
     * Any throwable from execute reaches the callback as an error.
     */
    public void perform(@NonNull final AsyncTaskCallback<T> callback) {
        callback.onStart();
        T data;
        try {
            data = execute(new ProgressReporter() {
                @Override
                public void report(float percent) {
                    callback.onProgress(percent);
                }
            });
        } catch (Throwable e) {
            callback.onError(e);
            return;
        }
        callback.onSuccess(data);
    }

    public interface ProgressReporter {
        void report(float percent);
    }
}
