/*
 * Keeps all SDK settings in one private SharedPreferences file. init must store the prefs object
 * before any getter or setter runs, or those calls hit a null field. Getters fall back to defaults
 * for missing keys. Setters use apply, which updates the in-memory values at once and writes to
 * disk in the background.
 */
package com.q1.sdk.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's SharedPreferences file. init must run first (SdkManager.init does it).
 */
public class SpHelper {
    private static final String NAME = "q1_sdk";

    private static SharedPreferences prefs;

    public static void init(Context context) {
        prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * A missing key reads as "", never null.
     */
    public static String getString(String key) {
        return prefs.getString(key, "");
    }

    public static void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    /**
     * A missing key reads as false.
     */
    public static boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public static int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }
}
