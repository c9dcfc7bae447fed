/*
 * Schedules and cancels runnables on the main thread's looper through one shared Handler.
 */
package cn.m4399.operate;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

public class MainThreadHandler {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void postDelayed(@NonNull Runnable task, long delayInMs) {
        mainHandler.postDelayed(task, delayInMs);
    }

    public static void cancel(@NonNull Runnable task) {
        // Removes every pending post of this same runnable instance; a run already in progress is
        // not stopped.
        mainHandler.removeCallbacks(task);
    }
}
