/*
 * A single router keeps an event-to-listeners map guarded by its own lock. post passes a message,
 * keyed by its event, to a bus on the main looper. deliver takes a pooled holder, returns it to
 * the pool and calls the event's listeners.
 */
package cn.m4399.operate;

import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the listeners of each event and delivers posted messages to them on the main thread.
 */
final class BusRouter {
    private static final BusRouter INSTANCE = new BusRouter();

    final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<Event, List<EventListener>> listeners = new HashMap<>();
    private final EventBus mainBus = new BusHandler(Looper.getMainLooper(), 10);

    static BusRouter getInstance() {
        return INSTANCE;
    }

    synchronized void register(Event event, EventListener listener) {
        List<EventListener> list = listeners.get(event);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(event, list);
        }
        // Duplicates are not checked, so a listener registered twice for one event receives each
        // message twice.
        list.add(listener);
    }

    synchronized void unregister(EventListener listener) {
        // Removes the listener from every event's list, but only one occurrence per list, so a
        // double registration for one event leaves one behind.
        for (List<EventListener> list : listeners.values()) {
            list.remove(listener);
        }
    }

    void post(Message2 message) {
        mainBus.post(message.event, message);
    }

    /**
     * Hands the message to its event's listeners and returns the holder to the pool.
     */
    void deliver(PooledMessage pending) {
        Event event = pending.event;
        Message2 message = pending.message;
        // Event and message are read out before recycling, because a holder back in the pool may
        // be reused.
        PooledMessage.recycle(pending);

        List<EventListener> targets;
        synchronized (this) {
            List<EventListener> list = listeners.get(event);
            // Listeners run on a copy taken under the lock and outside it, so a listener may
            // register or unregister during delivery without disturbing the loop.
            targets = list == null ? new ArrayList<EventListener>() : new ArrayList<>(list);
        }
        for (EventListener listener : targets) {
            listener.onEvent(message);
        }
    }
}
