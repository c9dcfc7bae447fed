/*
 * Adapts a ResultCallback4 to ResponderCallback by forwarding each result and ignoring the
 * Responder argument.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

import cn.m4399.operate.support.AlResult;

public class ResultAdapter<T> implements ResponderCallback<T> {
    private final ResultCallback4<T> callback;

    public ResultAdapter(@NonNull ResultCallback4<T> cb) {
        this.callback = cb;
    }

    @Override
    public void onResult(@NonNull AlResult<T> result, @NonNull Responder<T> responder) {
        callback.onResult(result);
    }
}
