/*
 * Wraps one private SharedPreferences file behind a singleton. init stores the application
 * context, and every read or write opens the file through preferences(). Writes go through put,
 * which picks the typed setter from the value's runtime class. apply writes to disk in the
 * background while commit blocks until the value is written; both make the value readable at once.
 */
package com.github.shadowsocks.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app-wide key/value store, kept in the SharedPreferences file "linkitvpn". Values are
 * String, Boolean, Integer, Long or Float; writing null removes the key.
 */
public class SPUtils {
    private static final String FILE_NAME = "linkitvpn";
    private static final SPUtils INSTANCE = new SPUtils();

    /**
     * Null until init, so any call made before init fails with a NullPointerException.
     */
    private Context context;

    private SPUtils() {
    }

    public static SPUtils getInstance() {
        return INSTANCE;
    }

    /**
     * Keeps the application context, so no activity is held past its life.
     */
    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored value in the type it was stored with, or defaultObject when the key is
     * absent.
     */
    public Object getSharedPreference(String key, Object defaultObject) {
        SharedPreferences sp = preferences();
        // When the key exists, getAll returns the stored object itself, such as an Integer for an
        // int value, so the caller's cast must match the type that was stored.
        if (!sp.contains(key)) return defaultObject;
        return sp.getAll().get(key);
    }

    public void apply(String key, Object value) {
        SharedPreferences.Editor editor = preferences().edit();
        put(editor, key, value);
        editor.apply();
    }

    /**
     * Blocks until the value is on disk; commit's boolean result is not checked.
     */
    public void commit(String key, Object value) {
        SharedPreferences.Editor editor = preferences().edit();
        put(editor, key, value);
        editor.commit();
    }

    /**
     * Writes keys[i] = values[i] for every pair in one synchronous edit.
     */
    public void commit(String[] keys, Object[] values) {
        // Keys and values are paired by index. If values is shorter than keys, an
        // ArrayIndexOutOfBoundsException is thrown before anything is written; extra values are
        // ignored.
        SharedPreferences.Editor editor = preferences().edit();
        for (int i = 0; i < keys.length; i++) {
            put(editor, keys[i], values[i]);
        }
        editor.commit();
    }

    public void remove(String key) {
        preferences().edit().remove(key).commit();
    }

    /**
     * All keys go into one edit, so they disappear together; keys that are not present are skipped
     * silently.
     */
    public void remove(String[] keys) {
        SharedPreferences.Editor editor = preferences().edit();
        for (String key : keys) {
            editor.remove(key);
        }
        editor.commit();
    }

    private static void put(SharedPreferences.Editor editor, String key, Object value) {
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // Any other type, such as Double or a Set, throws, and the edit is never applied.
            throw new IllegalArgumentException("Unsupported value type for " + key + ": " + value.getClass());
        }
    }
}
