/*
 * Wraps one private Android preferences file with static helpers that store and read string,
 * boolean and int values and erase entries. Each method reopens the file by name from the given
 * Context, so callers share stored state without keeping a preferences object. Writes use apply,
 * which updates memory at once and saves to disk in the background. The public key constants name
 * the entries callers store.
 */
package com.gartaren.speedtest.core.base;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPref {

    public static final String UUID = "UUID";
    public static final String REFERRAL_SENT_CODE = "REFERRAL_SENT_CODE";
    public static final String CLIENT_CODE = "CLIENT_CODE";
    /**
     * The stored key text is SESSION_ID, not TOKEN; clearToken removes only this entry.
     */
    public static final String TOKEN = "SESSION_ID";

    private static final String TAG = SharedPref.class.getSimpleName();
    private final static String SHARED_PREF_NAME = "ispeed_prefs";

    public static void save(Context ctx, String key, String value) {
        SharedPreferences preferences = ctx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void save(Context ctx, String key, boolean value) {
        SharedPreferences preferences = ctx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static void save(Context ctx, String key, int value) {
        SharedPreferences preferences = ctx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * Returns an empty string if the key is absent; a key saved with another type makes this throw
     * ClassCastException.
     */
    public static String getString(Context ctx, String key) {
        SharedPreferences preferences = ctx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return preferences.getString(key, "");
    }

    public static int getInt(Context ctx, String key) {
        SharedPreferences preferences = ctx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // Returns 0 if the key is absent, so a stored 0 looks the same as a missing value.
        return preferences.getInt(key, 0);
    }

    public static boolean getBool(Context ctx, String key) {
        SharedPreferences preferences = ctx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return preferences.getBoolean(key, false);
    }

    /**
     * Removes every entry, UUID and TOKEN included.
     */
    public static void clear(Context ctx) {
        ctx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
           .edit()
           .clear()
           .apply();
    }

    public static void clearToken(Context ctx) {
        ctx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE)
           .edit()
           .remove(TOKEN)
           .apply();
    }
}
