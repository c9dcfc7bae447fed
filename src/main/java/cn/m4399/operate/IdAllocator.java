package cn.m4399.operate;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Allocate ID for each class globally
 *
 */
public class IdAllocator {

    private static final Map<String, Integer> idsByName = new ConcurrentHashMap<>();
    private static final AtomicInteger counter = new AtomicInteger(0);

    /**
     * Return an id for the given class, the same id will be taken when calling this method more
     * than once with the same class.
     */
    public static int idFor(Class<?> clz) {
        final String key = clz.getName();
        synchronized (idsByName) {
            Integer id = idsByName.get(key);
            if (null != id) {
                return id;
            }

            // Classes whose name contains PublicEvent all share id 0,
            // every other class gets a distinct id.
            id = key.contains("PublicEvent") ? 0 : (idsByName.size() + 1) * 100 + 1000;
            idsByName.put(key, id);
            return id;
        }
    }

    public static int nextId() {
        // Counter starts at 0, so the first call returns 0.
        synchronized (counter) {
            return counter.getAndAdd(1);
        }
    }
}
