/*
 * Gives Unity code direct read, write and listing access to the preferences file that the content
 * provider serves. initialize must be called with an activity before the first access; until then
 * every method logs the failure and returns null, false or nothing. The preferences instance is
 * cached on first use, so a later initialize call doesn't switch to another context.
 */
package com.cydero.contentprovider;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import android.util.Log;

public class UnityApi {
    private Activity activity;
    private SharedPreferences sharedPreferences;

    public void delete(String key) {
        try {
            getSharedPreferences().edit().remove(key).apply();
        } catch (Exception e) {
            Log.w("UnityApi", e);
        }
    }

    public void deleteAll() {
        try {
            getSharedPreferences().edit().clear().apply();
        } catch (Exception e) {
            Log.w("UnityApi", e);
        }
    }

    /**
     * Joins entries as key=value pairs separated by commas, in the map's iteration order. For
     * example, {a: 1, b: x} becomes "a=1,b=x", and a file with no entries gives a zero-length
     * result.
     */
    public String getAllItems() {
        try {
            return String.join(",", getSharedPreferences()
                .getAll()
                .entrySet()
                .stream()
                .map(it -> it.getKey() + "=" + it.getValue())
                .toList());
        } catch (Exception e) {
            Log.w("UnityApi", e);
        }
        return null;
    }

    public String getAllKeys() {
        try {
            return String.join(",", getSharedPreferences().getAll().keySet());
        } catch (Exception e) {
            Log.w("UnityApi", e);
        }
        return null;
    }

    /**
     * Returns null both when the key is absent and on failure, including when the stored value
     * isn't a string, because the exception that raises is caught.
     */
    public String getString(String key) {
        try {
            return getSharedPreferences().getString(key, null);
        } catch (Exception e) {
            Log.w("UnityApi", e);
        }
        return null;
    }

    public boolean hasKey(String key) {
        try {
            return getSharedPreferences().contains(key);
        } catch (Exception e) {
            Log.w("UnityApi", e);
        }
        return false;
    }

    public void initialize(Activity activity) {
        this.activity = activity;
    }

    public void putString(String key, String value) {
        try {
            getSharedPreferences().edit().putString(key, value).apply();
        } catch (Exception e) {
            Log.w("UnityApi", e);
        }
    }

    /**
     * Throws if initialize hasn't run yet, and callers turn that into their fallback result. The
     * preferences come from the activity's base context, not from the activity itself.
     */
    private synchronized SharedPreferences getSharedPreferences() throws Exception {
        if (sharedPreferences == null) {
            if (activity == null) {
                throw new Exception("UnityApi not initialized with activity");
            }
            Context context = activity.getBaseContext();
            if (context == null) {
                throw new Exception("Failed to get context from activity");
            } else {
                sharedPreferences = context.getSharedPreferences(Provider.PREFERENCE_NAME, Context.MODE_PRIVATE);
            }
        }
        return sharedPreferences;
    }
}
