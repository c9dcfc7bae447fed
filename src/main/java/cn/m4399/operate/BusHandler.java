package cn.m4399.operate;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

class BusHandler extends Handler implements EventBus {
    private final int interval;
    private final EventQueue queue;
    private boolean scheduled;

    public BusHandler(Looper looper, int sendInterval) {
        super(looper);

        interval = sendInterval;
        queue = new EventQueue();
    }

    @Override
    public void post(Event event, Message2 message) {
        PooledMessage holder = PooledMessage.obtain(event, message);
        synchronized (this) {
            // Enqueue the event.
            queue.enqueue(holder);

            // Send a dispatch message if necessary.
            if (!scheduled) {
                scheduled = true;

                if (!sendMessage(obtainMessage())) {
                    Log.e("X-BUS", "Could not send handler message");
                }
            }
        }
    }

    @Override
    public void handleMessage(Message msg) {
        boolean rescheduled = false;
        try {
            PooledMessage message;
            long spentMs = SystemClock.uptimeMillis();

            // Process all queued tasks.
            while (true) {
                if ((message = queue.poll()) == null) {
                    synchronized (this) {
                        // Check again, this time in synchronized; the flag is cleared under the
                        // same lock, so a post that comes after this sends a new message.
                        if ((message = queue.poll()) == null) {
                            scheduled = false;
                            return;
                        }

                    }
                }

                BusRouter.getInstance().deliver(message);

                // Check: prevent block the main thread by time exceeded.
                if (SystemClock.uptimeMillis() - spentMs >= interval) {
                    if (!sendMessage(obtainMessage())) {
                        Logger2.errorFormat("%s: %s", "X-BUS", "Could not send handler message");
                    }
                    rescheduled = true;
                    return;
                }
            }
        } finally {
            // Stays scheduled only when another dispatch message was posted.
            scheduled = rescheduled;
        }
    }

}
