/*
 * Persists one string under a key in a named SharedPreferences file, with subclasses supplying
 * both the file name and the key. The context comes from NetworkResponse2.appContext, so writes do
 * nothing and reads return null until that context is set.
 */
package com.ishumei.mirror.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ishumei.mirror.storage.NetworkResponse2;

/**
 * SharedPreferences based implementation for persisting key-value pairs.
 */
abstract class SharedPrefsCache extends SynchronizedStore {

    protected abstract String getPrefsName();

    protected abstract String getPrefsKey();

    private static SharedPreferences getPrefs(String prefsName) {
        Context context = NetworkResponse2.appContext;

        if (null == context) {
            return null;
        }

        // MODE_PRIVATE keeps the preferences file readable only by this app.
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    @Override
    public void writeValue(String value) {
        try {
            final String prefsName = getPrefsName();
            final String prefsKey = getPrefsKey();

            if (TextUtils.isEmpty(prefsName)) {
                return;
            }

            if (TextUtils.isEmpty(prefsKey)) {
                return;
            }

            SharedPreferences prefs = getPrefs(prefsName);

            if (prefs == null) {
                return;
            }

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(prefsKey, value);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a failed disk write is not reported here.
            editor.apply();
        } catch (Exception ignored) {
        }
    }

    @Override
    public String readValue() {
        try {
            final String prefsName = getPrefsName();
            final String prefsKey = getPrefsKey();

            if (TextUtils.isEmpty(prefsName)) {
                // A missing name, key or context yields null, an exception yields an empty string,
                // and a file that lacks the key also yields an empty string.
                return null;
            }

            if (TextUtils.isEmpty(prefsKey)) {
                return null;
            }

            SharedPreferences prefs = getPrefs(prefsName);

            if (prefs == null) {
                return null;
            }

            return prefs.getString(prefsKey, "");
        } catch (Exception ignored) {
        }

        return "";
    }
}
