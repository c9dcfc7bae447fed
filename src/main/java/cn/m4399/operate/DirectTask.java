package cn.m4399.operate;

import android.app.Activity;
import android.support.annotation.NonNull;

import cn.m4399.operate.support.AlResult;

/**
 * Loader without retry: every result, failures included, goes straight to the callback.
 */
public class DirectTask<T> extends AbsLoader<T> {
    private final ResultCallback4<T> callback;

    public DirectTask(@NonNull Activity activity,
                      @NonNull Loader<T> loader,
                      @NonNull ResultCallback4<T> callback) {
        super(activity, loader);
        this.callback = callback;
    }

    @NonNull
    @Override
    protected ChainedCallback<T> createResultHandler() {
        // Reads the callback when a result comes, as this runs before the field is assigned.
        return new ChainedCallback.Builder<T>()
                .add(new ResultAdapter<>(new ResultCallback4<T>() {
                    @Override
                    public void onResult(@NonNull AlResult<T> result) {
                        DirectTask.this.callback.onResult(result);
                    }
                }))
                .build();
    }
}
