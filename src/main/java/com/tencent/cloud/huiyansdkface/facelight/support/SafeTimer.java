/*
 * Wraps java.util.Timer so that after cancel, schedule calls are logged and dropped until reset
 * builds a fresh Timer. A cancelled Timer cannot take new tasks.
 */
package com.tencent.cloud.huiyansdkface.facelight.support;

import com.tencent.cloud.huiyansdkface.normal.tools.WLogger;

import java.util.Timer;
import java.util.TimerTask;

public class SafeTimer {

    private boolean cancelled;
    private Timer timer;

    public SafeTimer() {
        timer = new Timer();
    }


    public void reset() {
        WLogger.d("WbTimer", "reset");
        cancelled = false;
        if (timer == null) {
            timer = new Timer();
        }
    }

    public void schedule(TimerTask task, long delay, long period) {
        if (cancelled) {
            WLogger.d("WbTimer", "timer cancelled,no need go on.");
            return;
        }
        // Fixed-rate scheduling runs late executions back to back to catch up.
        timer.scheduleAtFixedRate(task, delay, period);
    }

    public void cancel() {
        WLogger.d("WbTimer", "cancel");
        cancelled = true;
        if (timer != null) {
            timer.cancel();
            // Clearing the field lets reset know it must create a new Timer.
            timer = null;
        }
    }
}
