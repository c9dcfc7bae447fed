/*
 * Runs a Loader through RetryableTask but builds its result chain from the deliver handler alone,
 * so with no other handler in the chain every result reaches the callback at once.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.support.annotation.NonNull;

/**
 * Loader without retry: every result, failures included, goes straight to the callback.
 */
public class DirectTask<T> extends RetryableTask<T> {

    public DirectTask(@NonNull Activity activity,
                      @NonNull Loader<T> loader,
                      @NonNull ResultCallback4<T> callback) {
        super(activity, loader, callback);
    }

    @NonNull
    @Override
    protected ChainedCallback<T> createResultHandler() {
        return new ChainedCallback.Builder<T>()
                .add(createDeliverHandler())
                .build();
    }
}
