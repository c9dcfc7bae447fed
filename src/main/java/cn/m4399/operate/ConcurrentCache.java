/*
 * Keeps typed values in one thread-safe map keyed by string, with typed put and get pairs plus
 * fixed slots for a log bean and a UmcConfig. A put with a null key, or with a null object value,
 * is dropped, because ConcurrentHashMap rejects nulls, and a get with a null key returns the
 * default. Getters cast the stored object, so reading a key as a different type than it was
 * written with throws ClassCastException.
 */
package cn.m4399.operate;

import java.util.concurrent.ConcurrentHashMap;

public class ConcurrentCache {
    private ConcurrentHashMap<String, Object> entries;

    /**
     * capacity is only the map's initial size hint, not a limit.
     */
    public ConcurrentCache(int capacity) {
        entries = new ConcurrentHashMap<>(capacity);
    }

    public void putBytes(String key, byte[] value) {
        if (null != key && null != value) {
            entries.put(key, value);
        }
    }

    public byte[] getBytes(String key) {
        return (null != key) ? (byte[]) entries.get(key) : null;
    }

    public void putString(String key, String value) {
        if (null != key && null != value) {
            entries.put(key, value);
        }
    }

    public String getStringOrEmpty(String key) {
        return getString(key, "");
    }

    public String getString(String key, String value) {
        // Checks containsKey before get so that a key never written returns the caller's default,
        // e.g. getString("a", "x") gives "x" until putString("a", ...) runs.
        return (null != key && entries.containsKey(key)) ? (String) entries.get(key) : value;
    }

    public void putBoolean(String key, boolean value) {
        if (null != key) {
            entries.put(key, value);
        }
    }

    public boolean getBoolean(String key, boolean defVal) {
        return (null != key && entries.containsKey(key)) ? (boolean) entries.get(key) : defVal;
    }

    public void putInt(String key, int value) {
        if (null != key) {
            entries.put(key, value);
        }
    }

    public int getIntOrZero(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defVal) {
        // The cast unboxes an Integer, so the key must have been written with putInt.
        return (null != key && entries.containsKey(key)) ? (int) entries.get(key) : defVal;
    }

    public void putLong(String key, long value) {
        if (null != key) {
            entries.put(key, value);
        }
    }

    public long getLong(String key, long defVal) {
        return (null != key && entries.containsKey(key)) ? (long) entries.get(key) : defVal;
    }

    public void setLogBean(com.cmic.gen.sdk.d.b logBean) {
        if (null != logBean) {
            entries.put("logBean", logBean);
        }
    }

    public com.cmic.gen.sdk.d.b getLogBean() {
        com.cmic.gen.sdk.d.b logBean = (com.cmic.gen.sdk.d.b) entries.get("logBean");
        // When no bean was stored, a fresh one is returned on each call and is not put into the
        // map, so changes made to it are lost.
        return (null != logBean) ? logBean : new com.cmic.gen.sdk.d.b();
    }

    public void setConfig(UmcConfig config) {
        if (null != config) {
            entries.put("current_config", config);
        }
    }

    public UmcConfig getConfig() {
        UmcConfig config = (UmcConfig) entries.get("current_config");
        if (null != config) {
            return config;
        } else {
            Logger2.debugFormat("%s: %s", "UmcConfigBean为空", "请核查");
            // Falls back to a config built with the builder's defaults; like getLogBean, the
            // fallback is not stored.
            return new UmcConfig.UmcConfigBuilder().build();
        }
    }
}
