/*
 * Process-wide static registry that maps event names to response callbacks and string keys to
 * ConcurrentCache state. Both maps are concurrent, so threads can register, look up and remove
 * entries without extra locking. Registering the same key again replaces the earlier entry.
 */
package cn.m4399.operate;

import java.util.concurrent.ConcurrentHashMap;

public class HandlerRegistry {
    private static ConcurrentHashMap<String, ResponseCallback> handlers
            = new ConcurrentHashMap<String, ResponseCallback>(16);
    
    private static ConcurrentHashMap<String, ConcurrentCache> states 
			= new ConcurrentHashMap<String, ConcurrentCache>();

    public static boolean isNotRegistered(String event) {
        return !handlers.containsKey(event);
    }

    public static void registerHandler(String event, ResponseCallback handler) {
        handlers.put(event, handler);
    }

    public static void unregisterHandler(String event) {
        handlers.remove(event);
    }

    public static ResponseCallback findHandler(String event) {
        return handlers.get(event);
    }

	/**
	 * A null key returns a new empty cache that is not stored. An unknown non-null key returns
	 * null.
	 */
	public static ConcurrentCache findState(String key) {
        if (key != null) {
			return states.get(key);
		}
		return new ConcurrentCache(0);
	}
	
    public static void putState(String key, ConcurrentCache state) {
		// Null keys and null states are ignored, since ConcurrentHashMap rejects nulls.
		if (key != null && state != null) {
            states.put(key, state);
		}
	}
}
