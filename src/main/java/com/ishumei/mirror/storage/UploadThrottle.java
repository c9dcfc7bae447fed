/*
 * Batches timestamps in private preferences and tells the caller when a batch is complete. Each
 * tryAcquire that returns false records the current time. When the window has lapsed, no window is
 * configured, or the stored count has reached the limit, the stored timestamps move into pending,
 * the set is cleared, the window start is reset and true is returned. drainPending then hands over
 * that batch once, and saveLimits stores the window length and count limit that tryAcquire reads.
 */
package com.ishumei.mirror.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.ishumei.mirror.util.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class UploadThrottle {

    private static final String prefsName = StringUtils.decodeHexInverted("999ca08b96929a8c");
    private static final String lastTimeKey = StringUtils.decodeHexInverted("93");
    private static final String countKey = StringUtils.decodeHexInverted("8b8b93");
    private static final String maxCountKey = StringUtils.decodeHexInverted("9c918b");
    private static final String timestampsKey = StringUtils.decodeHexInverted("8b");

    private static UploadThrottle instance;
    /**
     * Upper bound on the configured window in minutes: two days, or 2880.
     */
    private static final int windowMinutes = 2 * 24 * 60;
    /**
     * Upper bound on the configured count limit.
     */
    private static final int maxCount = 100;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private List<String> pending = null;

    public static synchronized UploadThrottle getInstance() {
        if (instance == null) {
            instance = new UploadThrottle();
        }
        return instance;
    }

    private UploadThrottle() {
        try {
            Context context = NetworkResponse2.appContext;
            if (context != null) {
                prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
                editor = prefs.edit();
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * The set returned by getStringSet must not be modified, so a copy is extended and written
     * back.
     */
    private void saveTimestamp() {
        Set<String> s = prefs.getStringSet(timestampsKey, new HashSet<String>());
        Set<String> ss = new HashSet<>(s);
        ss.add(String.valueOf(System.currentTimeMillis()));
        editor.putStringSet(timestampsKey, ss);
        editor.apply();
    }

    /**
     * Copies the stored timestamps into pending before clearing them, and marks now as the start
     * of the next window. Any batch not yet drained is overwritten.
     */
    private void resetWindow() {
        Set<String> stringSet = prefs.getStringSet(timestampsKey, new HashSet<String>());
        pending = new ArrayList<>(stringSet);
        editor.putLong(lastTimeKey, System.currentTimeMillis());
        editor.putStringSet(timestampsKey, new HashSet<String>());
        editor.apply();
    }

    public final synchronized boolean tryAcquire() {
        try {
            // Without preferences nothing can be tracked, so every call returns true.
            if (prefs == null || editor == null) {
                return true;
            }
            int configured = prefs.getInt(countKey, 0);
            // A configured 30 gives a 30-minute window; a missing value gives 0, which triggers a
            // reset on each call.
            int window = Math.min(configured, windowMinutes);
            if (window == 0) {
                resetWindow();
                return true;
            }
            long lastTime = prefs.getLong(lastTimeKey, 0L);
            // abs makes a clock moved backwards also count as elapsed time. With window 30, a
            // reset happens once more than 1,800,000 ms have passed.
            long mills = Math.abs(System.currentTimeMillis() - lastTime);
            if (window * 60L * 1000 < mills) {
                resetWindow();
                return true;
            }
            configured = prefs.getInt(maxCountKey, 0);
            // With no stored limit, limit is 0, so the size check below always succeeds and each
            // call resets.
            int limit = Math.min(configured, maxCount);
            Set<String> s = prefs.getStringSet(timestampsKey, new HashSet<String>());
            if (s.size() >= limit) {
                resetWindow();
                return true;
            }
            // Copied before adding, for the same reason as in saveTimestamp.
            Set<String> ss = new HashSet<>(prefs.getStringSet(timestampsKey, new HashSet<String>()));
            ss.add(String.valueOf(System.currentTimeMillis()));
            editor.putStringSet(timestampsKey, ss);
            editor.apply();
            return false;
        } catch (Throwable t) {
            try {
                resetWindow();
            } catch (Throwable ignore) {
            }
        }
        return true;
    }

    /**
     * Returns a copy of the batch taken by the last reset and clears it, so a second call returns
     * an empty list until another reset.
     */
    public final synchronized List<String> drainPending() {
        List<String> s = new ArrayList<>();
        if (pending == null) {
            return s;
        }
        s.addAll(pending);
        pending = null;
        return s;
    }

    /**
     * Non-positive values are ignored and the previous setting is kept. Both values are capped
     * only when tryAcquire reads them.
     */
    public final synchronized void saveLimits(int window, int max) {
        if (editor != null) {
            if (0 < window) {
                editor.putInt(countKey, window);
            }
            if (0 < max) {
                editor.putInt(maxCountKey, max);
            }
            editor.apply();
        }
    }
}
