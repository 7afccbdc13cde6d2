/*
 * Drives the contacts bridge from a test activity. Permission checks and requests report through a
 * Callbacks object. Loading runs off the main thread and answers once, either with a JSON string
 * or with a failure message. From SDK 37 the load goes through a system contact picker instead of
 * a direct query. Each test records callback results in order and pumps the main looper so that
 * posted replies arrive.
 */
package com.cydero.solrolor.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.cydero.unity.CyderoUnityActivity;
import com.cydero.unity.TestHost;

import device.contacts.ContactsProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    private static final String READ_CONTACTS = "android.permission.READ_CONTACTS";

    private Activity activity;
    /**
     * Each callback appends one string, so a test can assert both the value and that exactly one
     * answer came back.
     */
    private final List<String> answers = new ArrayList<>();
    private final Callbacks callbacks = new Callbacks() {
        @Override
        public void OnPermissionResult(int permissionState) {
            answers.add("permission " + permissionState);
        }

        @Override
        public void OnContactsLoaded(String contactData) {
            answers.add(contactData);
        }

        @Override
        public void OnContactsLoadFailed(String errorMessage) {
            answers.add("failed " + errorMessage);
        }
    };

    @Before
    public void setUp() {
        TestHost.freshProcess();
        activity = Robolectric.buildActivity(CyderoUnityActivity.class).setup().get();
        // Registers the test contacts provider through the shadow package manager, so inserts and
        // queries against ContactsContract.Data reach it.
        ContactsProvider.install(shadowOf(activity.getPackageManager())::installPackage);
    }

    /**
     * All rows of one contact share contact_id and a lookup key derived from it; contactId 1 gives
     * "key1". data1 holds the number or address, and mimetype tells the two apart.
     */
    private void addRow(int contactId, String name, String mimeType, String value) {
        ContentValues row = new ContentValues();
        row.put("contact_id", contactId);
        row.put("lookup", "key" + contactId);
        row.put("display_name", name);
        row.put("mimetype", mimeType);
        row.put("data1", value);
        activity.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, row);
    }

    /** Runs the caller's looper until the one answer arrives from the loading thread. */
    private String awaitAnswer() throws InterruptedException {
        // Polls up to 500 times at 10 ms each, about five seconds. The main looper is idled on
        // every pass because the loader's reply is posted there and would not run otherwise.
        for (int i = 0; i < 500 && answers.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A count of exactly one also catches a loader that answers twice.
        assertEquals(1, answers.size());
        return answers.get(0);
    }

    @Test
    public void contactsLoadIntoTheJson() throws Exception {
        shadowOf((Application) activity.getApplicationContext()).grantPermissions(READ_CONTACTS);
        // The quotes and apostrophe in the name check escaping: the expected JSON drops them,
        // giving "Ann A ONeil".
        addRow(1, "Ann \"A\" O'Neil", Phone.CONTENT_ITEM_TYPE, "+1 555");
        addRow(1, "Ann \"A\" O'Neil", Email.CONTENT_ITEM_TYPE, "ann@example.com");
        addRow(1, "Ann \"A\" O'Neil", Phone.CONTENT_ITEM_TYPE, "+1 556");
        // Bob has an email but no phone and is absent from the expected JSON. Ann's two phones
        // keep their insertion order.
        addRow(2, "Bob", Email.CONTENT_ITEM_TYPE, "bob@example.com");
        assertEquals(1, Contacts.CheckPermission(activity));

        Contacts.LoadContacts(activity, activity.getContentResolver(), callbacks);

        assertEquals("{\"Contacts\":[{\"Name\":\"Ann A ONeil\",\"Phones\":[\"+1 555\",\"+1 556\"],"
                + "\"Emails\":[\"ann@example.com\"]}]}", awaitAnswer());
    }

    private long permissionFragments() {
        // Counts attached PermissionFragment instances, so a test can check that a request adds
        // one while it waits and removes it once answered.
        return activity.getFragmentManager().getFragments().stream().filter(f -> f instanceof PermissionFragment).count();
    }

    @Test
    public void permissionIsReportedOrAskedForAndAnswered() {
        // With 0 as the last argument, "permission 0" is already recorded without idling the
        // looper, and no dialog is started.
        Contacts.RequestPermission(activity, callbacks, 0);
        assertEquals("permission 0", answers.remove(0));

        Contacts.RequestPermission(activity, callbacks, 1);
        // The request starts only after a looper pass, through the attached fragment, so the
        // started-for-result intent can be read only from here on.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity shadowActivity = shadowOf(activity);
        Intent request = shadowActivity.getNextStartedActivityForResult().intent;
        assertEquals(1, permissionFragments());
        // The device's permission dialog: the user grants and the system answers the fragment.
        shadowOf((Application) activity.getApplicationContext()).grantPermissions(READ_CONTACTS);
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{READ_CONTACTS})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED});
        // Returning a result for the request intent reaches the fragment, which reports after one
        // more looper pass.
        shadowActivity.receiveResult(request, Activity.RESULT_OK, answer);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("permission 1", answers.remove(0));
        assertEquals(0, permissionFragments());
        // Once the permission is granted, a new request answers 1 at once, with no looper pass and
        // no fragment.
        Contacts.RequestPermission(activity, callbacks, 1);
        assertEquals("permission 1", answers.remove(0));
    }

    @Test
    public void openSettingsShowsThisAppsDetails() {
        Contacts.OpenSettings(activity);
        Intent shown = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", shown.getAction());
        // The data URI names the app's own package with the package: scheme that the details
        // screen reads.
        assertEquals("package:com.cydero.monopolygo", shown.getDataString());
    }

    @Test
    public void fromSdk37ContactsComeThroughTheSystemPicker() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is overwritten through reflection to take the picker path. It is restored in
        // finally so that later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 37);
        try {
            // CheckPermission reports 1 here even though READ_CONTACTS was never granted, because
            // this path does not need it.
            assertEquals(1, Contacts.CheckPermission(activity));
            Contacts.LoadContacts(activity, activity.getContentResolver(), callbacks);
            // No activity handles the picker action yet, so the load fails with this message
            // instead of starting anything.
            assertEquals("failed System contact picker is unavailable", awaitAnswer());
            answers.clear();

            // The device's contacts app offers the picker; its session lists the rows picked.
            ComponentName picker = new ComponentName(ContactsProvider.PACKAGE, "PickerActivity");
            IntentFilter filter = new IntentFilter(Contacts.ACTION_PICK_CONTACTS);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(activity.getPackageManager()).addActivityIfNotPresent(picker);
            shadowOf(activity.getPackageManager()).addIntentFilterForActivity(picker, filter);
            // The rows are inserted out of contact order. The expected JSON still groups them per
            // contact: Ann first with her phone and email, then Bob with an empty Phones array.
            addRow(1, "Ann", Phone.CONTENT_ITEM_TYPE, "+1 555");
            addRow(2, "Bob", Email.CONTENT_ITEM_TYPE, "bob@example.com");
            addRow(1, "Ann", Email.CONTENT_ITEM_TYPE, "ann@example.com");
            Contacts.LoadContacts(activity, activity.getContentResolver(), callbacks);
            shadowOf(Looper.getMainLooper()).idle();
            Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
            // Returning the Data table URI as the result makes the loader read all three inserted
            // rows.
            shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(ContactsContract.Data.CONTENT_URI));

            assertEquals("{\"Contacts\":[{\"Name\":\"Ann\",\"Phones\":[\"+1 555\"],\"Emails\":[\"ann@example.com\"]},"
                    + "{\"Name\":\"Bob\",\"Phones\":[],\"Emails\":[\"bob@example.com\"]}]}", awaitAnswer());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
