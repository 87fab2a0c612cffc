/*
 * Wraps one private SharedPreferences file behind static getters and setters. initPreferences must
 * run first, because every other method goes through mPreferences and fails while it is still
 * null.
 */
package com.dalvotro.Utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The one preference file behind HKConfig, opened by HKApplication before anything reads a
 * setting. A key never written reads 0, 0L or "".
 */
public final class HKPreferences {
    private static final String PREFERENCES_NAME = "hk_preferences";

    private static SharedPreferences mPreferences;

    private HKPreferences() {
    }

    public static void initPreferences(Context context) {
        // Each call replaces the handle. Values already written stay in the same named file.
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static int getIntegerValue(String key) {
        // A missing key gives 0. A key stored with another type makes SharedPreferences throw
        // rather than convert.
        return mPreferences.getInt(key, 0);
    }

    public static void setIntegerValue(String key, int value) {
        // apply() updates the in-memory copy at once, so a read right after this sees the value.
        mPreferences.edit().putInt(key, value).apply();
    }

    public static long getLongValue(String key) {
        return mPreferences.getLong(key, 0L);
    }

    public static void setLongValue(String key, long value) {
        // Like the int setter, apply() writes to disk in the background and the new value is
        // readable at once.
        mPreferences.edit().putLong(key, value).apply();
    }

    public static String getStringValue(String key) {
        return mPreferences.getString(key, "");
    }

    public static void setStringValue(String key, String value) {
        mPreferences.edit().putString(key, value).apply();
    }
}
