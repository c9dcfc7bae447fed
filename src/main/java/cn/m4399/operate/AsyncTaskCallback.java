/*
 * Callback contract for an async task: start, progress updates, then a non-null result or error.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

public interface AsyncTaskCallback<T> {
    void onStart();

    void onProgress(float percent);

    void onSuccess(@NonNull T data);

    void onError(@NonNull Throwable error);
}
