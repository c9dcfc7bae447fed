/*
 * Links pooled messages through their next field into a first-in first-out queue guarded by the
 * queue's own monitor; enqueue wakes waiting pollers, and the timed poll waits at most once before
 * taking the head.
 */
package cn.m4399.operate;

/**
 * A first-in first-out chain of pooled messages.
 */
final class EventQueue {
    private PooledMessage head;
    private PooledMessage tail;

    synchronized void enqueue(PooledMessage message) {
        if (tail != null) {
            tail.next = message;
            tail = message;
        } else {
            head = tail = message;
        }
        notifyAll();
    }

    synchronized PooledMessage poll() {
        PooledMessage message = head;
        if (head != null) {
            head = head.next;
            if (head == null) {
                tail = null;
            }
        }
        return message;
    }

    /**
     * A single wait that can end early or spuriously, so null may come back before the timeout; a
     * timeout of 0 waits until notified.
     */
    synchronized PooledMessage poll(int maxMillisToWait) throws InterruptedException {
        if (head == null) {
            wait(maxMillisToWait);
        }
        return poll();
    }
}
