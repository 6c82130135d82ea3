/*
 * Wraps one private SharedPreferences store named AppSharedPreference with typed getters and
 * committing setters.
 */
package com.drarato.patientapp.support;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {
    public static boolean getBoolean(Context context, String key) {
        SharedPreferences pref = getPreferences(context);
        return pref.contains(key) ? pref.getBoolean(key, false) : false;
    }

    public static Long getLong(Context context, String key) {
        SharedPreferences pref = getPreferences(context);
        // Returns null rather than 0 when the key is absent, so callers can tell a stored zero
        // from no value.
        return pref.contains(key) ? pref.getLong(key, 0) : null;
    }

    public static String getString(Context context, String key) {
        SharedPreferences pref = getPreferences(context);
        // A missing key and a stored empty string both yield an empty string.
        return pref.contains(key) ? pref.getString(key, "") : "";
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("AppSharedPreference", Context.MODE_PRIVATE);
    }

    public static void putBoolean(Context context, String key, boolean val) {
        if (context != null && key != null) {
            SharedPreferences.Editor editor = getPreferences(context).edit();
            editor.putBoolean(key, val);
            // commit writes synchronously, so the value is persisted before the method returns.
            editor.commit();
        }
    }

    public static void putLong(Context context, String key, Long val) {
        // Needs a non-null context and val; unboxing a null val throws NullPointerException.
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putLong(key, val);
        editor.commit();
    }

    public static void putString(Context context, String key, String val) {
        // A null context, key or value makes the call do nothing.
        if (context != null && key != null && val != null) {
            SharedPreferences.Editor editor = getPreferences(context).edit();
            editor.putString(key, val);
            editor.commit();
        }
    }
}
