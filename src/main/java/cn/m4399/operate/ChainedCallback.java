/*
 * Passes one result along a list of handlers in order. Each proceed call runs the next handler and
 * gives it this chain, so the handler can call proceed to continue. After the last handler,
 * proceed does nothing.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

import cn.m4399.operate.support.AlResult;

import java.util.ArrayList;
import java.util.List;

public class ChainedCallback<T> implements Responder<T> {
    private final List<ResponderCallback<T>> handlers;
    private int index;

    public ChainedCallback(@NonNull List<ResponderCallback<T>> handlers) {
        this.handlers = handlers;
    }

    @Override
    public synchronized void proceed(@NonNull AlResult<T> result) {
        if (handlers.size() > index) {
            handlers.get(index++).onResult(result, this);
        }
    }

    /**
     * Resets the position so the chain runs again from the first handler.
     */
    public synchronized void restart(@NonNull AlResult<T> result) {
        index = 0;
        proceed(result);
    }

    public static class Builder<T> {
        private final List<ResponderCallback<T>> handlers = new ArrayList<>();

        @NonNull
        public Builder<T> add(@NonNull ResponderCallback<T> handler) {
            handlers.add(handler);
            return this;
        }

        @NonNull
        public ChainedCallback<T> build() {
            // Copies the list, so handlers added later do not change chains already built.
            return new ChainedCallback<T>(new ArrayList<ResponderCallback<T>>(handlers));
        }
    }
}
