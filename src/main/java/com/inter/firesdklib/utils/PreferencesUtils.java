/*
 * Offers typed get and put helpers over one SharedPreferences file named by
 * DEFAULT_PREFERENCE_NAME, which each call opens in MODE_PRIVATE. Each put writes one key and
 * returns the result of commit. Each get without a default passes a fixed default to its
 * two-argument form.
 */
package com.inter.firesdklib.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesUtils {
    /**
     * Public and not final, so reassigning it sends every later read and write to another file;
     * values stored under the old name stay in the old file.
     */
    public static String DEFAULT_PREFERENCE_NAME = "adsdk";

    public static boolean putString(Context ctx, String name,
                                    String value) {
        // A null ctx throws NullPointerException here; none of these methods checks it.
        SharedPreferences sp = ctx.getSharedPreferences(
                DEFAULT_PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(name, value);
        // commit writes synchronously on the calling thread and returns false if the write failed.
        return editor.commit();
    }

    public static String getString(Context ctx, String name) {
        // A missing key yields null.
        return getString(ctx, name, null);
    }

    public static String getString(Context ctx, String name,
                                   String defaultValue) {
        SharedPreferences sp = ctx.getSharedPreferences(
                DEFAULT_PREFERENCE_NAME, Context.MODE_PRIVATE);
        // Reading a key that was stored with another type, for example through putInt, throws
        // ClassCastException from SharedPreferences.
        return sp.getString(name, defaultValue);
    }

    public static boolean putInt(Context ctx, String name, int value) {
        SharedPreferences sp = ctx.getSharedPreferences(
                DEFAULT_PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(name, value);
        return editor.commit();
    }

    public static int getInt(Context ctx, String name) {
        // A missing key gives -1, and a stored -1 reads back the same way, so this overload cannot
        // tell the two apart.
        return getInt(ctx, name, -1);
    }

    public static int getInt(Context ctx, String name,
                             int defaultValue) {
        SharedPreferences sp = ctx.getSharedPreferences(
                DEFAULT_PREFERENCE_NAME, Context.MODE_PRIVATE);
        return sp.getInt(name, defaultValue);
    }

    public static boolean putLong(Context ctx, String name, long value) {
        SharedPreferences sp = ctx.getSharedPreferences(
                DEFAULT_PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(name, value);
        return editor.commit();
    }

    public static long getLong(Context ctx, String name) {
        // Same -1 default as getInt; the int literal widens to -1L.
        return getLong(ctx, name, -1);
    }

    public static long getLong(Context ctx, String name,
                               long defaultValue) {
        SharedPreferences sp = ctx.getSharedPreferences(
                DEFAULT_PREFERENCE_NAME, Context.MODE_PRIVATE);
        return sp.getLong(name, defaultValue);
    }

    public static boolean putFloat(Context ctx, String name, float value) {
        SharedPreferences sp = ctx.getSharedPreferences(
                DEFAULT_PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putFloat(name, value);
        return editor.commit();
    }

    public static float getFloat(Context ctx, String name) {
        // The default -1 widens to -1.0f.
        return getFloat(ctx, name, -1);
    }

    public static float getFloat(Context ctx, String name,
                                 float defaultValue) {
        SharedPreferences sp = ctx.getSharedPreferences(
                DEFAULT_PREFERENCE_NAME, Context.MODE_PRIVATE);
        return sp.getFloat(name, defaultValue);
    }

    public static boolean putBoolean(Context ctx, String name,
                                     boolean value) {
        SharedPreferences sp = ctx.getSharedPreferences(
                DEFAULT_PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(name, value);
        return editor.commit();
    }

    public static boolean getBoolean(Context ctx, String name) {
        // A missing key reads as false.
        return getBoolean(ctx, name, false);
    }

    public static boolean getBoolean(Context ctx, String name,
                                     boolean defaultValue) {
        SharedPreferences sp = ctx.getSharedPreferences(
                DEFAULT_PREFERENCE_NAME, Context.MODE_PRIVATE);
        return sp.getBoolean(name, defaultValue);
    }
}
