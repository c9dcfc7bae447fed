/*
 * Wraps a fixed-size thread pool. Each submitted task's perform runs on a pool thread with its
 * callback, and after shutdown new tasks are dropped silently.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs tasks on a fixed thread pool.
 */
public class TaskExecutor {
    private final ExecutorService executor;

    public TaskExecutor(int parallel) {
        // parallel is the thread count; newFixedThreadPool rejects zero or less with
        // IllegalArgumentException.
        executor = Executors.newFixedThreadPool(parallel);
    }

    public <T> void execute(@NonNull final AsyncTaskBase<T> task,
                            @NonNull final AsyncTaskCallback<T> callback) {
        if (executor.isShutdown()) {
            return;
        }

        executor.submit(new Runnable() {
            @Override
            public void run() {
                task.perform(callback);
            }
        });
    }

    public void shutdown() {
        executor.shutdown();
    }
}
