/*
 * Lets request parameters be built in one expression.
 */
package cn.m4399.operate.support;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * A HashMap whose puts chain.
 */
public class ChainedMap<K, V> extends HashMap<K, V> {
    /**
     * Returns this, so puts can chain, as in getParams(uid).chain("state", state).
     */
    public ChainedMap<K, V> chain(K key, V value) {
        put(key, value);
        return this;
    }

    /**
     * A HashMap allows null values, so a key mapped to null also yields the fallback.
     */
    public V opt(K key, V fallback) {
        V value = get(key);
        return value == null ? fallback : value;
    }

    public String optString(K key, String fallback) {
        V value = get(key);
        return value == null ? fallback : String.valueOf(value);
    }

    /**
     * Gives null both for a missing key and for a value that is not a JSONObject.
     */
    public JSONObject optJSONObject(K key) {
        V value = get(key);
        return value instanceof JSONObject ? (JSONObject) value : null;
    }
}
