/*
 * Schedules tasks on a Handler bound to the main Looper, including repeats with a fixed delay and
 * a count limit. Every task goes through the one Handler, so cancelAll and cancelAllAfterDelay
 * drop everything still pending from this runner.
 */
package cn.m4399.operate.anti.heartbeat;

import android.os.Handler;
import android.os.Looper;

/**
 * Class DelayedTaskRunner represents running tasks based on main looper.
 */
final class DelayedTaskRunner {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());


    void postRepeating(Runnable task, long interval) {
        // Integer.MAX_VALUE serves as the repeat count for open-ended repetition.
        postRepeatCount(task, interval, Integer.MAX_VALUE);
    }

    /**
     * Each run posts a new wrapper with times reduced by one, so times 3 with interval 1000 runs
     * the task at about 1 s, 2 s and 3 s. cancel(task) does not match the posted wrapper, so only
     * cancelAll stops the repeat. A non-positive interval runs the task once, right away.
     */
    void postRepeatCount(final Runnable task, final long interval, final int times) {
        if (times <= 0) {
            return;
        }

        // No delay, run now.
        if (interval <= 0) {
            mainHandler.post(task);
            return;
        }

        Runnable repeat = new Runnable() {
            @Override
            public void run() {
                task.run();
                postRepeatCount(task, interval, times - 1);
            }
        };
        mainHandler.postDelayed(repeat, interval);
    }

    void cancelAll() {
        try {
            mainHandler.removeCallbacksAndMessages(null);
        } catch (Throwable ignored) {
            // Ignored
        }
    }

    void cancelAllAfterDelay() {
        // Clears the queue 30 ms from now, so tasks that are due before then still run.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mainHandler.removeCallbacksAndMessages(null);
            }
        }, 30);
    }

    void cancel(Runnable task) {
        mainHandler.removeCallbacks(task);
    }

    void post(Runnable task) {
        mainHandler.post(task);
    }

    void postDelayed(Runnable task, long delayMs) {
        mainHandler.postDelayed(task, delayMs);
    }

}
