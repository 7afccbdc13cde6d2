/*
 * Checks that UnityApi and the content provider share one key-value store. Values written through
 * either path are read back through the other. Bad insert and update arguments are refused, and an
 * api never initialized with an activity stores and reports nothing.
 */
package com.cydero.contentprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.cydero.unity.CyderoUnityActivity;
import com.cydero.unity.TestHost;

import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityApiTest {
    private Activity activity;
    private ContentResolver resolver;
    /**
     * One instance per test object; setUp initializes it with the freshly built activity before
     * each test.
     */
    private final UnityApi api = new UnityApi();

    @Before
    public void setUp() {
        TestHost.freshProcess();
        activity = Robolectric.buildActivity(CyderoUnityActivity.class).setup().get();
        resolver = activity.getContentResolver();
        api.initialize(activity);
    }

    /**
     * Queries the provider URI for one key and returns the value column of the first row, or null
     * when the cursor has no row; try-with-resources closes the cursor.
     */
    private String read(String key) {
        try (Cursor cursor = resolver.query(Provider.getUri(activity.getPackageName(), key), null, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow("value")) : null;
        }
    }

    @Test
    public void valuesStoredThroughUnityApiAreReadThroughTheContentUriAndBack() {
        api.putString("token", "abc");
        assertEquals("content://com.cydero.monopolygo.contentprovider/encryptedSharedPrefs/token",
                Provider.getUri(activity.getPackageName(), "token").toString());
        assertEquals("abc", read("token"));

        ContentValues values = new ContentValues();
        values.put("value", "42");
        resolver.insert(Provider.getUri(activity.getPackageName(), "level"), values);
        values.put("value", "43");
        assertEquals(1, resolver.update(Provider.getUri(activity.getPackageName(), "level"), values, null, null));
        assertEquals("43", api.getString("level"));
        assertTrue(api.hasKey("level"));
        // Keys and items come back comma-joined in no fixed order, so both are compared as sets.
        assertEquals(Set.of("token", "level"), Set.of(api.getAllKeys().split(",")));
        assertEquals(Set.of("level=43", "token=abc"), Set.of(api.getAllItems().split(",")));

        assertEquals(1, resolver.delete(Provider.getUri(activity.getPackageName(), "token"), null, null));
        // Delete returns the number of removed keys: 1 while the key exists, 0 once it is gone.
        assertEquals(0, resolver.delete(Provider.getUri(activity.getPackageName(), "token"), null, null));
        assertNull(read("token"));
        api.deleteAll();
        assertFalse(api.hasKey("level"));
        // An initialized but empty store gives an empty string, unlike the null of the
        // uninitialized api in the last test.
        assertEquals("", api.getAllKeys());
    }

    @Test
    public void insertWithoutExactlyOneValueIsRefused() {
        Uri uri = Provider.getUri(activity.getPackageName(), "k");
        ContentValues two = new ContentValues();
        two.put("a", "1");
        two.put("b", "2");
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(uri, two));
        // Update with null values is refused the same way as an insert with two columns, and
        // neither leaves a value behind.
        assertThrows(IllegalArgumentException.class, () -> resolver.update(uri, null, null, null));
        assertNull(api.getString("k"));
    }

    @Test
    public void uninitializedApiReportsNothingAndStoresNothing() {
        UnityApi fresh = new UnityApi();
        fresh.putString("k", "v");
        assertNull(fresh.getString("k"));
        assertFalse(fresh.hasKey("k"));
        assertNull(fresh.getAllKeys());
        assertFalse(api.hasKey("k"));
    }
}
