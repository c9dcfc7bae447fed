/*
 * EventBus that wraps each posted event and message in a PooledMessage, queues it, and submits
 * itself once to BusRouter's executor. Each run takes one queued message and hands it to
 * BusRouter.deliver. A run that finds the queue empty only logs.
 */
package cn.m4399.operate;

/** Runs queued posts on the bus executor. */
class PendingPostRunner implements Runnable, EventBus {
    private final EventQueue pendingPosts = new EventQueue();

    @Override
    public void post(Event event, Message2 message2) {
        PooledMessage pending = PooledMessage.obtain(event, message2);
        pendingPosts.enqueue(pending);
        BusRouter.getInstance().executor.execute(this);
    }

    @Override
    public void run() {
        PooledMessage pending = pendingPosts.poll();
        if (pending == null) {
            Logger2.debugValue("No pending post available");
            return;
        }
        BusRouter.getInstance().deliver(pending);
    }
}
