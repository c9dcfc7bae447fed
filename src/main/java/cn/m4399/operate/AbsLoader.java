/*
 * Runs a Loader with at most one load in flight and passes each result to a handler the subclass
 * builds. load starts a run only when none is running, and the callback hands the result to the
 * handler's restart before it clears the flag. A load call made while a run is in flight is
 * dropped, not queued.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.support.annotation.NonNull;

import cn.m4399.operate.support.AlResult;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbsLoader<T> {
    protected final Activity activity;
    private final Loader<T> loader;
    private final ChainedCallback<T> resultHandler;
    private final AtomicBoolean running;

    public AbsLoader(@NonNull Activity activity, @NonNull Loader<T> loader) {
        this.activity = activity;
        this.loader = loader;
        // This runs inside the constructor, so a subclass override runs before that subclass's own
        // fields are assigned.
        resultHandler = createResultHandler();
        running = new AtomicBoolean(false);
    }

    @NonNull
    protected abstract ChainedCallback<T> createResultHandler();

    public void load() {
        if (running.compareAndSet(false, true)) {
            ResultCallback4<T> aCallback = new ResultCallback4<T>() {
                @Override
                public void onResult(AlResult<T> result) {
                    resultHandler.restart(result);
                    // The flag is cleared only after restart returns, so a load call made from
                    // inside restart is ignored.
                    running.set(false);
                }
            };
            loader.load(aCallback);
        }
    }
}
