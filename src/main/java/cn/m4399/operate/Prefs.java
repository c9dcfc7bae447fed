package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.Charset;

/**
 * The SDK's key-value store in the app's shared preferences. {@link #of(String)} opens another
 * named store, whose writes are kept until {@link #save()}.
 */
public class Prefs {
    private static final String NAME = "m4399_operate_prefs";
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private final SharedPreferences prefs;
    private final SharedPreferences.Editor editor;

    private Prefs(String name) {
        prefs = open(name);
        editor = prefs.edit();
    }

    private static SharedPreferences open(String name) {
        return AppContext.getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static SharedPreferences prefs() {
        return open(NAME);
    }

    public static Prefs of(String name) {
        return new Prefs(name);
    }

    public static String getString(String key, String def) {
        return prefs().getString(key, def);
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    public static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static int getInt(String key, int def) {
        return prefs().getInt(key, def);
    }

    public static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    /** The stored value, or def when the key is absent. */
    @SuppressWarnings("unchecked")
    public static <T> T get(String key, T def) {
        Object value = prefs().getAll().get(key);
        return value == null ? def : (T) value;
    }

    /** Booleans are kept as booleans, anything else as its string. */
    public static void put(String key, Object value) {
        if (value instanceof Boolean) {
            putBoolean(key, (Boolean) value);
        } else {
            putString(key, value == null ? null : String.valueOf(value));
        }
    }

    public static void remove(String key) {
        prefs().edit().remove(key).apply();
    }

    /** Base64 (url-safe, one line) of the UTF-8 bytes, for {@link PropertiesFile} keys and values. */
    public static String encode(String text) {
        return Base64.encodeToString(text.getBytes(UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    public static String decode(String text) {
        return new String(Base64.decode(text, Base64.URL_SAFE | Base64.NO_WRAP), UTF_8);
    }

    public Prefs putFloat(String key, float value) {
        editor.putFloat(key, value);
        return this;
    }

    public float getFloat(String key, float def) {
        return prefs.getFloat(key, def);
    }

    /** Writes at once: the caller may leave right after. */
    @SuppressLint("ApplySharedPref")
    public void save() {
        editor.commit();
    }
}
