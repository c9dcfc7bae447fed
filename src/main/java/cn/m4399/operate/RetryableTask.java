/*
 * A loader whose results pass through two chained handlers. The first is a network-error retry
 * handler whose retry action reruns load on this same task. The second forwards the result to the
 * caller's callback.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.support.annotation.NonNull;

import cn.m4399.operate.flavor.ea.utils.handler.preset.AlResultHandlerNetworkErrorRetry;
import cn.m4399.operate.support.AlResult;

/**
 * Loader with retry.
 */
public class RetryableTask<T> extends AbsLoader<T> {
    /**
     * Receives the results that reach the deliver handler.
     */
    private final ResultCallback4<T> callback;

    public RetryableTask(@NonNull Activity activity,
                         @NonNull Loader<T> loader,
                         @NonNull ResultCallback4<T> callback) {
        super(activity, loader);


        this.callback = callback;
    }


    @NonNull
    @Override
    protected ChainedCallback<T> createResultHandler() {
        // Handlers run in the order they are added, with retry ahead of delivery.
        return new ChainedCallback.Builder<T>()
                .add(createRetryHandler())
                .add(createDeliverHandler())
                .build();
    }


    @NonNull
    protected ResponderCallback<T> createRetryHandler() {
        return new AlResultHandlerNetworkErrorRetry<>(activity, new RetryAction() {
            @Override
            public void retry() {
                // Reloads with the same loader and callback, so a successful retry ends at the
                // same callback.
                RetryableTask.this.load();
            }
        });
    }

    @NonNull
    protected ResponderCallback<T> createDeliverHandler() {
        // Adapts a plain ResultCallback4 into the handler chain by forwarding each result
        // unchanged.
        return new ResultAdapter<>(new ResultCallback4<T>() {
            @Override
            public void onResult(@NonNull AlResult<T> result) {
                RetryableTask.this.callback.onResult(result);
            }
        });
    }
}
