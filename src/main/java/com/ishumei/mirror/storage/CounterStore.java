/*
 * Issues increasing string ids and persists the last value in private preferences, so numbering
 * continues across launches. The same preferences also serve as a plain int store through putInt
 * and getInt.
 */
package com.ishumei.mirror.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.ishumei.mirror.util.StringUtils;

/**
 * 计数保存器
 */
public final class CounterStore {
    /**
     * This one decoded string names both the preferences file and the key under which the counter
     * is kept.
     */
    private static final String key = StringUtils.decodeHexInverted("8c9a8e");

    private static CounterStore instance = null;
    private int counter = 0;
    private SharedPreferences prefs;

    public synchronized static CounterStore getInstance() {
        if (instance == null) {
            instance = new CounterStore();
        }
        return instance;
    }

    /**
     * Reads NetworkResponse2.appContext once. If it is still null when the singleton is first
     * built, prefs stays null for the life of the process and nothing is stored.
     */
    private CounterStore() {
        Context context = NetworkResponse2.appContext;
        if (context != null) {
            prefs = context.getSharedPreferences(key, Context.MODE_PRIVATE);
        }
    }

    private String getString() {
        try {
            if (prefs == null) {
                return null;
            }
            return prefs.getString(key, null);
        } catch (Exception ignore) {
        }
        return null;
    }

    private void setString(String value) {
        try {
            if (prefs == null) {
                return;
            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, value);
            editor.apply();
        } catch (Exception ignore) {
        }
    }

    public final void putInt(String key, int value) {
        if (prefs == null) {
            return;
        }
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(key, value);
            editor.apply();
        } catch (Throwable ignore) {
        }
    }

    /**
     * Returns 0 both when prefs is missing and when the key was never written.
     */
    public final int getInt(String key) {
        if (prefs == null) {
            return 0;
        }
        return prefs.getInt(key, 0);
    }

    /**
     * Loads the stored value only while counter is 0, then increments it and writes it back: a
     * stored "7" gives "8". A missing or non-numeric value leaves counter at 0, so the result is
     * "1".
     */
    public final synchronized String nextId() {
        if (counter == 0) {
            String id = getString();
            if (!StringUtils.isEmpty(id)) {
                try {
                    counter = Integer.parseInt(id);
                } catch (Exception ignore) {
                }
            }
        }
        counter += 1;
        setString("" + counter);

        return "" + counter;
    }
}
