package com.syrivan.skitudelibrary.Helpers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Single access point to the app's own preferences file. It is a named file, separate from the
 * default preferences that the settings screen writes.
 */
public class SharedPreferencesHelper {

    private static final String PREFS_NAME = "skitude_preferences";
    private static SharedPreferencesHelper instance;
    private final SharedPreferences sp;

    private SharedPreferencesHelper(Context context) {
        sp = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized SharedPreferencesHelper getInstance(Context context) {
        if (instance == null) {
            instance = new SharedPreferencesHelper(context);
        }
        return instance;
    }

    public SharedPreferences getSP() {
        return sp;
    }

    /**
     * A new editor on every call: the caller commits or applies it.
     */
    public SharedPreferences.Editor getEditor() {
        return sp.edit();
    }

    public String getString(String key, String defValue) {
        return sp.getString(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return sp.getBoolean(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return sp.getInt(key, defValue);
    }

    public long getLong(String key, long defValue) {
        return sp.getLong(key, defValue);
    }

    public void putString(String key, String value) {
        sp.edit().putString(key, value).commit();
    }

    public void putBoolean(String key, boolean value) {
        sp.edit().putBoolean(key, value).commit();
    }
}
