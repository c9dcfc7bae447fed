/*
 * Static helpers over a private SharedPreferences file of int values, which HeartbeatManager uses
 * for the duration stored per uid. Each call looks the file up again through the application
 * context. While no context is available, writes are dropped and reads return 0.
 */
package cn.m4399.operate.anti.heartbeat;

import android.content.Context;
import android.content.SharedPreferences;

import cn.m4399.operate.AppContext;

final class PrefsHelper {

    private static SharedPreferences getPrefs() {
        Context context = AppContext.getContext();
        if (context == null) {
            return null;
        }
        return context.getSharedPreferences("sdk_anti_module", Context.MODE_PRIVATE);
    }

    static void putInt(String k, int v) {
        SharedPreferences prefs = getPrefs();
        if (prefs == null) {
            return;
        }
        // apply commits to disk asynchronously, while later reads in this process see the new
        // value at once.
        prefs.edit().putInt(k, v).apply();
    }

    static int getInt(String k) {
        SharedPreferences prefs = getPrefs();
        if (prefs == null) {
            return 0;
        }
        return prefs.getInt(k, 0);
    }

    static void addInt(String k, int v) {
        SharedPreferences prefs = getPrefs();
        if (prefs == null) {
            return;
        }
        // A missing key counts as 0, so the first add stores v itself.
        prefs.edit().putInt(k, prefs.getInt(k, 0) + v).apply();
    }

    static void clearAll() {
        SharedPreferences prefs = getPrefs();
        if (prefs == null) {
            return;
        }
        prefs.edit().clear().apply();
    }
}
