/*
 * Recycles message-and-event nodes through a shared, lock-guarded list, so obtain reuses the most
 * recently recycled node before it allocates a new one.
 */
package cn.m4399.operate;

import java.util.ArrayList;
import java.util.List;

final class PooledMessage {
    private static final List<PooledMessage> POOL = new ArrayList<>();
    Message2 message;
    Event event;
    PooledMessage next;

    private PooledMessage(Message2 message, Event event) {
        this.message = message;
        this.event = event;
    }

    static PooledMessage obtain(Event event, Message2 message) {
        synchronized (POOL) {
            final int size = POOL.size();
            if (size > 0) {
                final PooledMessage pool = POOL.remove(size - 1);

                pool.message = message;
                pool.event = event;
                pool.next = null;
                return pool;
            }
        }

        return new PooledMessage(message, event);
    }

    static void recycle(PooledMessage m) {
        // Fields are cleared before pooling so idle nodes hold no message or event; callers must
        // not touch m after this call.
        m.message = null;
        m.event = null;
        m.next = null;

        synchronized (POOL) {
            // The pool keeps at most 0x2710 nodes; further recycled nodes are simply dropped.
            if (POOL.size() < 0x2710) {
                POOL.add(m);
            }
        }
    }
}
