/*
 * Reads and writes typed values in Android SharedPreferences through static methods. Methods
 * without a file-name argument use the application's default preferences. Methods taking poorName
 * open a private named file, falling back to PF_FULL_EDITOR_FILE_NAME when the name is null or
 * empty, and values written to one store are not visible from the other. Getters return the
 * caller's default or null when a key is absent. Setters write with commit, so they return only
 * after the write and report whether it succeeded.
 */
package com.mivarex.forum.data.source.local;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PreferenceHelper {
    /**
     * Private so the class is used only through its static methods.
     */
    private PreferenceHelper() {
    }

    /**
     * Fallback file name for every null or empty poorName; it is public and not final, so
     * reassigning it changes the file that later such calls open.
     */
    public static String PF_FULL_EDITOR_FILE_NAME = "pf_post_full_editor_file";

    //SP get failed code : get this preference value failed.
    private static int ERR_OPEN_FAILED = -2;


    //Get preference
    public static String getStringPreference(Context context, String key) {
        // Stays null when the preference object is null or the key is absent, so callers must
        // handle a null result.
        String defValue = null;
        SharedPreferences preference = PreferenceManager
                .getDefaultSharedPreferences(context);

        if (preference != null) {
            // getString throws ClassCastException if the key holds a non-string value, such as one
            // written by setIntegerPreference.
            defValue = preference.getString(key, null);
        }

        return defValue;
    }

    /**
     * Same lookup in a named private file; for example, poorName "" reads from
     * pf_post_full_editor_file.
     */
    public static String getStringPreference(Context context, String key, String poorName) {
        String name;
        if (poorName == null || poorName.length() == 0) {
            name = PF_FULL_EDITOR_FILE_NAME;
        } else {
            name = poorName;
        }
        String defValue = null;
        SharedPreferences preference = context.getSharedPreferences(name, Context.MODE_PRIVATE);

        if (preference != null) {
            defValue = preference.getString(key, null);
        }

        return defValue;
    }

    /**
     * Reads several string keys from one named file, returning values in the same order as keys;
     * keys must be non-null.
     */
    public static String[] getStringPreferenceArray(Context context, String[] keys, String poorName) {
        String name;
        if (poorName == null || poorName.length() == 0) {
            name = PreferenceHelper.PF_FULL_EDITOR_FILE_NAME;
        } else {
            name = poorName;
        }
        // An empty key array yields null rather than an empty array.
        if (keys.length == 0) {
            return null;
        }
        Log.i("PreferenceHelper", "keys.length is " + keys.length + " ===========> ");

        // Allocated before the lookup, so a null preference object gives an array of nulls of the
        // same length.
        String[] values = new String[keys.length];
        SharedPreferences preference = context.getSharedPreferences(name, Context.MODE_PRIVATE);

        if (preference != null) {
            int i = 0;
            while (i < keys.length) {
                // A missing key leaves null at its index; for keys {"a","b"} with only b stored,
                // the result is {null, b's value}.
                values[i] = preference.getString(keys[i], null);
                Log.i("PreferenceHelper", "values[" + i + "] = " + values[i] + "  ===========> ");
                i++;
            }
        }

        return values;
    }

    //Set preference
    public static boolean setStringPreference(Context context,
                                              String key, String value) {
        SharedPreferences preference = PreferenceManager
                .getDefaultSharedPreferences(context);

        // A null or empty key returns false without writing; a null value passed to putString
        // removes the key.
        if (preference != null && !TextUtils.isEmpty(key)) {
            SharedPreferences.Editor editor = preference.edit();
            editor.putString(key, value);
            // commit writes synchronously and returns whether the new values reached storage,
            // which becomes this method's result.
            return editor.commit();
        }

        return false;
    }

    public static boolean setStringPreference(Context context,
                                              String key, String value, String poorName) {
        String name;
        if (poorName == null || poorName.length() == 0) {
            name = PF_FULL_EDITOR_FILE_NAME;
        } else {
            name = poorName;
        }
        SharedPreferences preference = context.getSharedPreferences(name, Context.MODE_PRIVATE);

        if (preference != null && !TextUtils.isEmpty(key)) {
            SharedPreferences.Editor editor = preference.edit();
            editor.putString(key, value);
            return editor.commit();
        }

        return false;
    }

    /**
     * Writes every map entry through one editor, so a single commit stores them together.
     */
    public static boolean setStringPreferenceArray(Context context,
                                                   HashMap<String, String> poorMap, String poorName) {
        String name;
        if (poorName == null || poorName.length() == 0) {
            name = PF_FULL_EDITOR_FILE_NAME;
        } else {
            name = poorName;
        }
        SharedPreferences preference = context.getSharedPreferences(name, Context.MODE_PRIVATE);

        // An empty map returns false without writing, so false can mean either nothing to write or
        // a failed commit.
        if (preference != null && poorMap.size() != 0) {
            SharedPreferences.Editor editor = preference.edit();
            Iterator<Map.Entry<String, String>> iterator = poorMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                String key = entry.getKey();
                // Same value as entry.getValue(), since the key came from this map.
                String value = poorMap.get(key);
                editor.putString(key, value);
            }

            return editor.commit();
        }

        return false;
    }

    /**
     * Returns def when the key is absent; getFloat throws ClassCastException if the key holds
     * another type.
     */
    public static float getFloatPreference(Context context, String key,
                                           float def) {
        float defValue = def;
        SharedPreferences preference = PreferenceManager
                .getDefaultSharedPreferences(context);

        if (preference != null) {
            defValue = preference.getFloat(key, defValue);
        }

        return defValue;
    }

    /**
     * The key is not checked here, so any key, including an empty one, is written.
     */
    public static boolean setFloatPreference(Context context, String key,
                                             float value) {
        SharedPreferences preference = PreferenceManager
                .getDefaultSharedPreferences(context);

        if (preference != null) {
            SharedPreferences.Editor editor = preference.edit();
            editor.putFloat(key, value);
            return editor.commit();
        }

        return false;
    }

    /**
     * The stored value must have been written as a long, not an int, or getLong throws
     * ClassCastException.
     */
    public static long getLongPreference(Context context, String key, long def) {
        long defValue = def;
        SharedPreferences preference = PreferenceManager
                .getDefaultSharedPreferences(context);

        if (preference != null) {
            defValue = preference.getLong(key, defValue);
        }

        return defValue;
    }

    public static boolean setLongPreference(Context context, String key,
                                            long value) {
        SharedPreferences preference = PreferenceManager
                .getDefaultSharedPreferences(context);

        if (preference != null) {
            SharedPreferences.Editor editor = preference.edit();
            editor.putLong(key, value);
            return editor.commit();
        }

        return false;
    }

    public static int getIntegerPreference(Context context, String key, int def) {
        int defValue = def;
        SharedPreferences preference = PreferenceManager
                .getDefaultSharedPreferences(context);

        if (preference != null) {
            defValue = preference.getInt(key, defValue);
        }

        return defValue;
    }

    /**
     * Parameter order is key, poorName, def, unlike the setter's key, value, poorName; def comes
     * back for a missing key.
     */
    public static int getIntegerPreference(Context context, String key, String poorName, int def) {
        String name;
        if (poorName == null || poorName.length() == 0) {
            name = PF_FULL_EDITOR_FILE_NAME;
        } else {
            name = poorName;
        }
        SharedPreferences preference = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        // Preset so a null preference object yields -2 instead of def; callers cannot tell this
        // from a stored -2.
        int defValue = ERR_OPEN_FAILED;

        if (preference != null) {
            defValue = preference.getInt(key, def);
        }

        return defValue;
    }

    public static boolean setIntegerPreference(Context context, String key,
                                               int value) {
        SharedPreferences preference = PreferenceManager
                .getDefaultSharedPreferences(context);

        if (preference != null) {
            SharedPreferences.Editor editor = preference.edit();
            editor.putInt(key, value);
            return editor.commit();
        }

        return false;
    }

    public static boolean setIntegerPreference(Context context, String key, int value, String poorName) {
        String name;
        if (poorName == null || poorName.length() == 0) {
            name = PF_FULL_EDITOR_FILE_NAME;
        } else {
            name = poorName;
        }
        SharedPreferences preference = context.getSharedPreferences(name, Context.MODE_PRIVATE);

        // An empty key returns false without writing.
        if (preference != null && !TextUtils.isEmpty(key)) {
            SharedPreferences.Editor editor = preference.edit();
            editor.putInt(key, value);
            return editor.commit();
        }

        return false;
    }

    public static boolean getBooleanPreference(Context context, String key,
                                               boolean def) {
        boolean defValue = def;
        SharedPreferences preference = PreferenceManager
                .getDefaultSharedPreferences(context);

        if (preference != null) {
            defValue = preference.getBoolean(key, defValue);
        }

        return defValue;
    }

    public static boolean setBooleanPreference(Context context, String key,
                                               boolean value) {
        SharedPreferences preference = PreferenceManager
                .getDefaultSharedPreferences(context);

        if (preference != null) {
            SharedPreferences.Editor editor = preference.edit();
            editor.putBoolean(key, value);
            return editor.commit();
        }

        return false;
    }

    /**
     * Removes the key only if present; apply writes in the background, so no success result is
     * available.
     */
    public static void removePreference(Context context, String key) {
        SharedPreferences preference = PreferenceManager
                .getDefaultSharedPreferences(context);
        if (preference.contains(key)) {
            preference.edit().remove(key).apply();
        }
    }

    /**
     * Erases every key in the named file, or in PF_FULL_EDITOR_FILE_NAME when poorName is null or
     * empty, and returns the commit result.
     */
    public static boolean clearSpecialPreference(Context context, String poorName) {
        String name;
        if (poorName == null || poorName.length() == 0) {
            name = PF_FULL_EDITOR_FILE_NAME;
        } else {
            name = poorName;
        }
        SharedPreferences preference = context.getSharedPreferences(name, Context.MODE_PRIVATE);

        if (preference != null) {
            SharedPreferences.Editor editor = preference.edit();
            editor.clear();
            return editor.commit();
        }

        return false;
    }


}
