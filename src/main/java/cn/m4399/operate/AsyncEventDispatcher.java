/*
 * Runs posted events on at most one worker at a time. post queues a pooled message, and it submits
 * this runnable to the router's executor only when no worker is marked running. The worker passes
 * each message to BusRouter.deliver and keeps going until a timed wait comes back empty.
 */
package cn.m4399.operate;

/**
 * The dispatcher who processes the tasks by a thread pool.
 */
final class AsyncEventDispatcher implements Runnable, EventBus {
    private final EventQueue queue;
    private volatile boolean running;

    AsyncEventDispatcher() {
        queue = new EventQueue();
    }

    /**
     * Queues the message and starts this dispatcher if it is idle.
     */
    @Override
    public void post(Event event, Message2 message) {
        final PooledMessage task = PooledMessage.obtain(event, message);
        synchronized (this) {
            queue.enqueue(task);
            if (!running) {
                running = true;
                BusRouter.getInstance().executor.execute(this);
            }
        }
    }

    @Override
    public void run() {
        PooledMessage work;
        boolean idle = false;

        try {
            while (true) {
                // A timed wait of 1000 for the next task; null means nothing arrived in that time.
                work = queue.poll(1000);
                if (work == null) {
                    // Rechecks under the same lock post uses. A task queued just after the timed
                    // wait is either picked up here or, once running is false, makes post start a
                    // new worker.
                    synchronized (this) {
                        work = queue.poll();
                        if (work == null) {
                            running = false;
                            idle = true;
                            return;
                        }
                    }
                }

                BusRouter.getInstance().deliver(work);
            }
        } catch (InterruptedException e) {
            Logger2.debugFormat(Thread.currentThread().getName() + " was interrupted", e);
        } finally {
            // Skipped after an idle exit, because running was already cleared under the lock and a
            // newer worker may have set it again.
            if (!idle) {
                running = false;
            }
        }
    }
}
