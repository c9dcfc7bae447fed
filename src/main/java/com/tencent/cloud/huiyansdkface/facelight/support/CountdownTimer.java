/*
 * Counts down from delayMs, calling onTick about every periodMs with the time left and onFinish
 * once the deadline passes. start sets the deadline and posts the first message, and each handled
 * message posts the next. stop sets a flag and removes pending messages. Both share the instance
 * lock with the handler, which guards stopped and deadline.
 */
package com.tencent.cloud.huiyansdkface.facelight.support;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

public abstract class CountdownTimer {
    private final long delayMs;
    private final long periodMs;
    /**
     * Uses elapsedRealtime, so changes to the wall clock do not move it.
     */
    private long deadline;

    private boolean stopped = false;

    /**
     * The no-argument Handler binds to the constructing thread's Looper, and the callbacks run on
     * that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            synchronized (CountdownTimer.this) {
                // Drops a message that was already being handled when stop removed the queued
                // ones.
                if (stopped) {
                    return;
                }

                final long millisLeft = deadline - SystemClock.elapsedRealtime();

                if (millisLeft <= 0) {
                    onFinish();
                } else {
                    // With less than one period left, no tick is sent; for example, with 300 ms
                    // left and a 1000 ms period, the next message comes after 300 ms and finishes.
                    if (millisLeft < periodMs) {
                        sendMessageDelayed(obtainMessage(1), millisLeft);
                    } else{
                        long lastTickStart = SystemClock.elapsedRealtime();
                        onTick(millisLeft);
                        // skip ticks that were missed while onTick ran
                        long delay = lastTickStart + periodMs - SystemClock.elapsedRealtime();
                        while (delay < 0) delay += periodMs;
                        // For example, with a 1000 ms period and an onTick taking 2500 ms, the
                        // delay goes -1500, -500, then 500.
                        sendMessageDelayed(obtainMessage(1), delay);
                    }
                }
            }
        }
    };

    public CountdownTimer(long delayMs, long periodMs) {
        this.delayMs = delayMs;
        this.periodMs = periodMs;
    }

    public final synchronized void stop() {
        stopped = true;
        handler.removeMessages(1);
    }

    public final synchronized CountdownTimer start() {
        stopped = false;

        // A zero or negative delay finishes at once on the caller's thread without any tick.
        if (delayMs <= 0) {
            onFinish();
            return this;
        }

        deadline = SystemClock.elapsedRealtime() + delayMs;
        // The first message is sent without delay, so the first onTick comes at once with about
        // delayMs left.
        handler.sendMessage(handler.obtainMessage(1));
        return this;
    }

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish();
}
