/*
 * Loads the user's contacts as JSON and handles the read-contacts permission, choosing between two
 * paths by API level. On API level 37 and above, IsContactPickerRequired sends callers to
 * ContactPickerFragment. That fragment lets the user pick contacts and reads only the returned
 * session through AddContactsFromSessionUri; on this path, permission calls report granted without
 * asking. Below that level, LoadContacts starts a worker thread that queries the whole contacts
 * provider with GetContacts. Both paths build ContactDataModel lists, serialize them with ToJson,
 * and deliver the string on the looper of the thread that called LoadContacts.
 */
package com.cydero.solrolor.contacts;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Contacts {
    private static final String TAG = "Solrolor_Contacts";
    /**
     * Action and extras for the system contact picker; ContactPickerFragment puts them on its
     * intent as raw strings.
     */
    public static final String ACTION_PICK_CONTACTS = "android.provider.action.PICK_CONTACTS";
    public static final String EXTRA_USE_SYSTEM_CONTACTS_PICKER = "android.intent.extra.USE_SYSTEM_CONTACTS_PICKER";
    public static final String EXTRA_PICK_CONTACTS_REQUESTED_DATA_FIELDS = "android.provider.extra.PICK_CONTACTS_REQUESTED_DATA_FIELDS";
    /**
     * Worker thread of the most recent LoadContacts call on the provider path; a new call
     * interrupts the previous thread before replacing it.
     */
    private static Thread _loadThread;

    /**
     * True on API level 37 and higher; LoadContacts, CheckPermission and RequestPermission all
     * branch on it.
     */
    public static boolean IsContactPickerRequired() {
        return Build.VERSION.SDK_INT >= 37;
    }

    /**
     * Must be called on a thread that has a Looper, since callbacks are posted back to it. On the
     * picker path, context must be an Activity because it is cast to reach the fragment manager.
     */
    public static void LoadContacts(Context context, final ContentResolver contentResolver, final Callbacks callbacks) {
        final Looper unityThreadLooper = Looper.myLooper();
        // Without a looper there is nowhere to post results, so this failure is reported
        // synchronously on the calling thread.
        if (unityThreadLooper == null) {
            callbacks.OnContactsLoadFailed("Unable to capture Unity thread looper");
            return;
        }

        if (IsContactPickerRequired()) {
            // The arguments Bundle is empty; container id 0 adds the fragment without placing it
            // in any view.
            Fragment contactFragment = new ContactPickerFragment(callbacks, unityThreadLooper);
            Bundle contactInfo = new Bundle();
            contactFragment.setArguments(contactInfo);

            ((Activity) context).getFragmentManager().beginTransaction()
                    .add(0, contactFragment)
                    .commit();
            return;
        }

        // Reads the field once into a local so that the null check and the interrupt act on the
        // same thread object.
        Thread previousThread = _loadThread;
        if (previousThread != null) {
            previousThread.interrupt();
        }
        _loadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                LoadContactsThread(unityThreadLooper, contentResolver, callbacks);
            }
        });
        _loadThread.start();
    }

    /**
     * Runs on the worker thread: the provider queries and the JSON building happen here, and only
     * the finished string crosses to the looper's thread through the Handler.
     */
    public static void LoadContactsThread(Looper unityThreadLooper, ContentResolver contentResolver, final Callbacks callbacks)
    {
        final ArrayList<ContactDataModel> contacts = GetContacts(contentResolver);
        final String jsonString = ToJson(contacts);
        final Handler h = new Handler(unityThreadLooper);

        h.post(new Runnable() {
            public void run() {
                callbacks.OnContactsLoaded(jsonString);
            }
        });

        Thread.currentThread().interrupt();
    }

    /**
     * Opens the system app-details screen for this package, using a package: URI built from the
     * package name.
     */
    public static void OpenSettings(Context context) {
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        Intent intent = new Intent();
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(uri);
        context.startActivity(intent);
    }

    /**
     * Returns 1 for granted and 0 for not granted, the same values passed to OnPermissionResult;
     * checkSelfPermission needs API 23, hence the TargetApi annotation. On the picker path, 1 is
     * returned without checking.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static int CheckPermission(Context context) {
        if (IsContactPickerRequired()) {
            return 1;
        }

        return context.checkSelfPermission("android.permission.READ_CONTACTS") == PackageManager.PERMISSION_GRANTED ? 1 : 0;
    }

    /**
     * Reports 1 through OnPermissionResult when the picker is used or the permission is held.
     * Otherwise it reports 0 if checkOnly is 0. For any other checkOnly value, it adds a
     * PermissionFragment carrying the callbacks to the activity and reports nothing here. Example:
     * checkOnly 1 with the permission missing adds the fragment.
     */
    public static void RequestPermission(Context context, Callbacks callbacks, int checkOnly) {
        if (IsContactPickerRequired())
        {
            callbacks.OnPermissionResult(1);
            return;
        }

        int permission = CheckPermission(context);

        if (permission == 1)
        {
            callbacks.OnPermissionResult(1);
            return;
        }

        if (checkOnly == 0)
        {
            callbacks.OnPermissionResult(0);
            return;
        }

        Fragment permissionFragment = new PermissionFragment(callbacks);
        Bundle permissionInfo = new Bundle();
        permissionFragment.setArguments(permissionInfo);

        ((Activity)context).getFragmentManager().beginTransaction()
                .add(0, permissionFragment)
                .commit();
    }

    /**
     * Appends to contacts one ContactDataModel per distinct lookup key in the session rows, in
     * first-seen order. A null URI, a failed query or no rows leaves the list unchanged.
     */
    public static void AddContactsFromSessionUri(ContentResolver contentResolver, Uri sessionUri, ArrayList<ContactDataModel> contacts) {
        if (sessionUri == null) {
            return;
        }

        String[] projection = {
                ContactsContract.Data.LOOKUP_KEY,
                ContactsContract.Data.DISPLAY_NAME,
                ContactsContract.Data.MIMETYPE,
                ContactsContract.Data.DATA1
        };

        Cursor cursor = Query(contentResolver, sessionUri, projection, null, null, "selected contact session");
        if (cursor == null) {
            return;
        }

        // Keyed by lookup key because the session returns one row per data item. Example: rows (A,
        // phone 555), (A, phone 555), (A, email x) become one contact with Phones [555] and Emails
        // [x].
        LinkedHashMap<String, ContactDataModel> contactMap = new LinkedHashMap<>();
        try {
            while (cursor.moveToNext()) {
                String key = GetString(cursor, ContactsContract.Data.LOOKUP_KEY);
                if (key == null) {
                    Log.w(TAG, "Contact picker session row has no lookup key");
                    continue;
                }

                ContactDataModel contact = contactMap.get(key);
                if (contact == null) {
                    contact = new ContactDataModel();
                    // The name comes from the first row seen for the key; later rows do not change
                    // it.
                    contact.Name = GetString(cursor, ContactsContract.Data.DISPLAY_NAME);
                    contactMap.put(key, contact);
                }

                String value = GetString(cursor, ContactsContract.Data.DATA1);
                String mimeType = GetString(cursor, ContactsContract.Data.MIMETYPE);
                // The contact stays in the map even when it has no usable value, so it is emitted
                // with empty lists.
                if (value == null || mimeType == null) {
                    continue;
                }

                // Rows of any MIME type other than phone or email add nothing beyond the contact
                // entry.
                if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    AddUnique(contact.Phones, value);
                } else if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    AddUnique(contact.Emails, value);
                }
            }
        } finally {
            // Closing in finally releases the cursor even if reading a row throws.
            cursor.close();
        }

        contacts.addAll(contactMap.values());
    }

    /**
     * Queries all contacts and keeps only those whose HAS_PHONE_NUMBER is above 0. For each kept
     * contact it runs two more queries, keyed by contact ID, for phone numbers and emails. A null
     * top-level cursor yields an empty list.
     */
    private static ArrayList<ContactDataModel> GetContacts(ContentResolver contentResolver) {
        ArrayList<ContactDataModel> contacts = new ArrayList<ContactDataModel>();
        Cursor cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

        if (cursor == null) {
            return contacts;
        }

        while (cursor.moveToNext()) {
            String hasPhoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
            if (Integer.parseInt(hasPhoneNumber) > 0) {
                ContactDataModel contact = new ContactDataModel();
                String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                contact.Name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                Cursor phoneNumbersCursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                        new String[]{contactId},
                        null);

                // When a query returns null, the list from ContactDataModel's initializer stays,
                // so Phones or Emails is empty rather than null.
                if (null != phoneNumbersCursor) {
                    contact.Phones = getArrayListFromCursor(phoneNumbersCursor, ContactsContract.CommonDataKinds.Phone.NUMBER);
                }

                // get all emails associated with current contact.
                Cursor emailsCursor = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                        new String[]{contactId},
                        null);

                if (null != emailsCursor) {
                    contact.Emails = getArrayListFromCursor(emailsCursor, ContactsContract.CommonDataKinds.Email.ADDRESS);
                }

                contacts.add(contact);
            }
        }

        cursor.close();
        return contacts;
    }

    /**
     * Collects the non-null values of one column and closes the cursor on every path, including a
     * missing column, which gives an empty list.
     */
    private static java.util.ArrayList getArrayListFromCursor(Cursor cursor, String name)
    {
        int index = cursor.getColumnIndex(name);
        java.util.ArrayList tempArray = new java.util.ArrayList<>();
        if (index < 0) {
            cursor.close();
            return tempArray;
        }

        try {
            while (cursor.moveToNext()) {
                String value = cursor.getString(index);
                if (value != null) {
                    tempArray.add(value);
                }
            }
        }
        finally {
            cursor.close();
        }

        return tempArray;
    }

    /**
     * Turns a failing query into null after logging the failure with its source, and callers treat
     * null as no rows. SecurityException is caught by the first clause, and any other runtime
     * exception by the second.
     */
    private static Cursor Query(ContentResolver contentResolver, Uri uri, String[] projection, String selection, String[] selectionArgs, String source) {
        try {
            return contentResolver.query(uri, projection, selection, selectionArgs, null);
        } catch (SecurityException e) {
            Log.w(TAG, "Unable to read " + source + ": " + e.getMessage());
            return null;
        } catch (RuntimeException e) {
            Log.w(TAG, "Unable to read " + source + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns null when the projection lacks the column, so callers skip the value instead of
     * passing -1 to getString.
     */
    private static String GetString(Cursor cursor, String name) {
        int index = cursor.getColumnIndex(name);
        if (index < 0) {
            return null;
        }
        return cursor.getString(index);
    }

    /**
     * The linear contains check keeps first-seen order while dropping exact duplicates; values
     * that differ only in formatting are both kept.
     */
    private static void AddUnique(ArrayList<String> values, String value) {
        if (!values.contains(value)) {
            values.add(value);
        }
    }

    /**
     * Returns an empty string for null and strips double quotes, single quotes, braces and square
     * brackets. Example: [home] becomes home.
     */
    private static String SanitizeString(String str)
    {
        if (str == null)
        {
            return "";
        }
        //"\"\'{[}]"
        String sanitized = str.replaceAll("[\"\'\\{\\[\\}\\]]", "");
        return sanitized;
    }

    // Holds a contact's name, phone numbers and e-mail addresses.
    public static class ContactDataModel {
        public String Name;
        public ArrayList<String> Phones = new ArrayList<>();
        public ArrayList<String> Emails = new ArrayList<>();

        public ContactDataModel() {
        }

        /**
         * Builds an object with Name, Phones and Emails, each value passed through SanitizeString,
         * so a null Name becomes an empty string. If a put throws JSONException, the error is
         * logged and the partly filled object is returned.
         */
        public JSONObject ToJSON()
        {
            JSONObject jsonObject = new JSONObject();

            try
            {
                jsonObject.put("Name", SanitizeString(Name));

                JSONArray jsonPhones = new JSONArray();
                for (String phone : Phones)
                {
                    jsonPhones.put(SanitizeString(phone));
                }
                jsonObject.put("Phones", jsonPhones);

                JSONArray jsonEmails = new JSONArray();
                for (String email : Emails)
                {
                    jsonEmails.put(SanitizeString(email));
                }
                jsonObject.put("Emails", jsonEmails);

                return jsonObject;
            }
            catch (JSONException e)
            {
                Log.e(TAG, "Error calling ToJSON: " + e.getMessage());
            }

            return jsonObject;
        }
    }

    /**
     * Produces {"Contacts": [...]} with one object per contact in list order; an empty list gives
     * {"Contacts":[]}. On JSONException the error is logged and the object built so far is
     * returned, which may be just {}.
     */
    public static String ToJson(ArrayList<ContactDataModel> contacts) {
        JSONObject jsonObject = new JSONObject();

        try {
            JSONArray jsonArray = new JSONArray();

            // iterate through list of contacts.
            for (ContactDataModel contact : contacts) {
                JSONObject jsonContact = contact.ToJSON();
                JSONArray jsonPhones = new JSONArray();
                for (String phone : contact.Phones)
                {
                    jsonPhones.put(SanitizeString(phone));
                }

                // put replaces the Phones array that ToJSON already set, using the same sanitized
                // values.
                jsonContact.put("Phones", jsonPhones);

                JSONArray jsonEmails = new JSONArray();
                for (String email : contact.Emails)
                {
                    jsonEmails.put(SanitizeString(email));
                }

                jsonContact.put("Emails", jsonEmails);

                jsonArray.put(jsonContact);
            }

            jsonObject.put("Contacts", jsonArray);
        } catch (JSONException e) {
            Log.e(TAG, "Error converting contacts to JSON: " + e.getMessage());
        }
        return jsonObject.toString();
    }
}
