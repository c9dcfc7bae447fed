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
        try {
            T data = execute(new ProgressReporter() {
                @Override
                public void report(float percent) {
                    callback.onProgress(percent);
                }
            });
            callback.onSuccess(data);
        } catch (Throwable e) {
            callback.onError(e);
        }
    }

    public interface ProgressReporter {
        void report(float percent);
    }
}
