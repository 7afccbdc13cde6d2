/*
 * Serves one SharedPreferences file through a content provider, with the last path segment of a
 * URI built by getUri as the entry's key. Each method takes its key from the URI and ignores
 * selection, projection and sort arguments. All access goes through one preferences instance,
 * created on first use and then cached. Writes go through putString, which logs and drops
 * failures, so insert and update report success even when nothing was stored.
 */
package com.cydero.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import android.util.Log;

public class Provider extends ContentProvider {
    /**
     * UnityApi opens the same name, so both classes read and write one preferences file.
     */
    public static final String PREFERENCE_NAME = "secret_shared_prefs";
    private SharedPreferences sharedPreferences;

    public static String getAuthority(String appPackageName) {
        return appPackageName + ".contentprovider";
    }

    public static Uri getUri(String appPackageName, String key) {
        return Uri.parse("content://" + getAuthority(appPackageName) + "/encryptedSharedPrefs/" + key);
    }

    /**
     * For getUri("com.example.app", "score"), the last segment, and so the key, is "score".
     */
    private static String getKey(Uri uri) {
        return uri.getLastPathSegment();
    }

    /**
     * Synchronized so concurrent provider calls create the instance only once. It throws while the
     * provider has no context, and each caller catches that.
     */
    private synchronized SharedPreferences getSharedPreferences() throws Exception {
        if (sharedPreferences == null) {
            Context context = getContext();
            if (context == null) {
                throw new Exception("Failed to get context from provider");
            } else {
                sharedPreferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
            }
        }
        return sharedPreferences;
    }

    /**
     * Returns 1 only when the key existed before removal, and 0 when it was absent or on any
     * failure. apply updates memory at once and writes to disk later.
     */
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        try {
            String key = getKey(uri);
            if (!getSharedPreferences().contains(key)) {
                return 0;
            }
            getSharedPreferences().edit().remove(key).apply();
            return 1;
        } catch (Exception e) {
            Log.w("Provider", e);
            return 0;
        }
    }

    public String getType(Uri uri) {
        return null;
    }

    /**
     * An invalid ContentValues makes getStringValue throw to the caller before anything is
     * written; otherwise the given URI comes back unchanged.
     */
    public Uri insert(Uri uri, ContentValues values) {
        String key = getKey(uri);
        String value = getStringValue(values);
        putString(key, value);
        return uri;
    }

    public boolean onCreate() {
        return true;
    }

    /**
     * The cursor has one column named value, with one row when a string is stored and zero rows
     * when the key is missing. It is null when opening or reading fails, which includes a
     * non-string value under the key.
     */
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            String key = getKey(uri);
            String value = getSharedPreferences().getString(key, null);
            MatrixCursor matrixCursor = new MatrixCursor(new String[]{"value"});
            if (value != null) {
                matrixCursor.addRow(new Object[]{value});
            }
            return matrixCursor;
        } catch (Exception e) {
            Log.w("Provider", e);
            return null;
        }
    }

    /**
     * Reports 1 whether or not the write succeeded, because putString swallows failures.
     */
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String key = getKey(uri);
        String value = getStringValue(values);
        putString(key, value);
        return 1;
    }

    /**
     * The column name of the single entry is ignored, and getAsString turns non-string values into
     * text. For example, {anything: 42} yields "42".
     */
    private String getStringValue(ContentValues contentValues) {
        if (contentValues != null && contentValues.size() == 1) {
            return contentValues.getAsString(contentValues.keySet().iterator().next());
        }
        throw new IllegalArgumentException("ContentValues must not be null and must contain exactly one value");
    }

    private void putString(String key, String value) {
        try {
            getSharedPreferences().edit().putString(key, value).apply();
        } catch (Exception e) {
            Log.w("Provider", e);
        }
    }
}
