/*
 * Static wrappers that read and write booleans and strings in one private SharedPreferences file,
 * WrapperAppPreference, logging each string read and write through TagLogger. Every call reopens
 * the file by name, so all methods share the same stored keys.
 */
package com.obnofen.android;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {

    private static final TagLogger LOG = new TagLogger(PreferenceStore.class);

    public static void putBoolean(Context context, String name, boolean value) {
        SharedPreferences pref = context.getSharedPreferences("WrapperAppPreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(name, value);
        // commit writes synchronously before returning, and its boolean result is ignored.
        editor.commit();
    }

    public static boolean getBoolean(Context context, String name, boolean defaultValue) {
        SharedPreferences pref = context.getSharedPreferences("WrapperAppPreference", Context.MODE_PRIVATE);

        // defaultValue comes back when the key has never been written.
        return pref.getBoolean(name, defaultValue);
    }

    public static void putString(Context context, String name, String value) {
        LOG.debug("writing string " + name + ", value: " + value + ", context: " + context.toString());
        SharedPreferences pref = context.getSharedPreferences("WrapperAppPreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(name, value);
        editor.commit();
    }

    public static String getString(Context context, String name, String defaultValue) {
        SharedPreferences pref = context.getSharedPreferences("WrapperAppPreference", Context.MODE_PRIVATE);
        // The default is returned, and logged, when the key is absent.
        String value = pref.getString(name, defaultValue);
        LOG.debug("reading string " + name + ", value: " + value + ", context: " + context.toString());
        return value;
    }
}
