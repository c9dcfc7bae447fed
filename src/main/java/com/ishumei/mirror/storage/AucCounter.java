/*
 * Hands out a launch counter kept in private preferences and bumps it once per process. If "auc"
 * holds 4, the first call writes and returns 5, and later calls return the cached 5.
 */
package com.ishumei.mirror.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * auc counter
 */
public final class AucCounter {

    private static int cachedAuc = 0;

    public static int nextAuc(Context context) {
        // A null context or a preferences failure returns 0 without caching, so a later call tries
        // again.
        if (context == null) {
            return 0;
        }
        if (cachedAuc != 0) {
            return cachedAuc;
        }
        try {
            SharedPreferences prefs = context.getSharedPreferences("auc", Context.MODE_PRIVATE);
            int auc = prefs.getInt("auc", 0) + 1;
            prefs.edit().putInt("auc", auc).apply();
            cachedAuc = auc;
            return auc;
        } catch (Exception e) {
            return 0;
        }
    }
}
