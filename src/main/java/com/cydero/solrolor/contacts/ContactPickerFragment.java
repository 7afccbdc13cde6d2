/*
 * Runs the system contact picker from a fragment and reports the outcome through Callbacks.
 * Contacts.LoadContacts creates the fragment with the callbacks and the calling thread's looper,
 * then adds it to the activity. onCreate builds the pick intent and starts it. onActivityResult
 * reads the returned session through Contacts.AddContactsFromSessionUri and serializes it with
 * Contacts.ToJson. Results and failures are posted to the captured looper rather than called
 * directly, and the fragment removes itself once it has reported.
 */
package com.cydero.solrolor.contacts;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;

public class ContactPickerFragment extends Fragment {
    /**
     * Tags the picker launch so onActivityResult can ignore results meant for other requests.
     */
    private static final int CONTACT_PICKER_REQUEST_CODE = 123656;
    private static final String TAG = "Solrolor_Contacts";

    /**
     * Both fields are null only after the no-argument constructor, and a null callbacks value is
     * the signal that onCreate and onActivityResult check.
     */
    private final Callbacks _callbacks;
    /**
     * Looper of the thread that called Contacts.LoadContacts; every callback is posted to it
     * through PostToUnityThread.
     */
    private final Looper _unityThreadLooper;

    // Used by the system when the fragment is recreated; the fragment then removes itself.
    public ContactPickerFragment() {
        _callbacks = null;
        _unityThreadLooper = null;
    }

    /**
     * Lint flags fragments with non-default constructors because the system recreates them through
     * the empty one; such a recreated instance loses these fields and removes itself.
     */
    @SuppressLint("ValidFragment")
    public ContactPickerFragment(Callbacks callbacks, Looper unityThreadLooper) {
        _callbacks = callbacks;
        _unityThreadLooper = unityThreadLooper;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated instance has no callbacks to report to, so it only removes itself.
        if (_callbacks == null) {
            getFragmentManager().beginTransaction().remove(this).commit();
            return;
        }

        // Asks the system picker for the phone and email data of one or more contacts;
        // AddContactsFromSessionUri later keeps only these two MIME types.
        Intent intent = new Intent(Contacts.ACTION_PICK_CONTACTS);
        intent.putExtra(Contacts.EXTRA_USE_SYSTEM_CONTACTS_PICKER, true);
        ArrayList<String> requestedDataFields = new ArrayList<>();
        requestedDataFields.add(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        requestedDataFields.add(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
        intent.putStringArrayListExtra(Contacts.EXTRA_PICK_CONTACTS_REQUESTED_DATA_FIELDS, requestedDataFields);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

        // No activity on the device handles the action, so the failure is posted and the picker
        // never starts.
        if (intent.resolveActivity(getActivity().getPackageManager()) == null) {
            PostContactsLoadFailed("System contact picker is unavailable");
            getFragmentManager().beginTransaction().remove(this).commit();
            return;
        }

        startActivityForResult(intent, CONTACT_PICKER_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != CONTACT_PICKER_REQUEST_CODE) {
            return;
        }

        if (_callbacks == null) {
            Log.e(TAG, "Fragment data got reset while picking contacts!");
            getFragmentManager().beginTransaction().remove(this).commit();
            return;
        }

        // A cancel, any result other than OK, or a missing Intent is reported as cancelled.
        if (resultCode != Activity.RESULT_OK || data == null) {
            PostContactsLoadFailed("Contact picker was cancelled");
            getFragmentManager().beginTransaction().remove(this).commit();
            return;
        }

        ArrayList<Contacts.ContactDataModel> contacts = new ArrayList<>();
        ContentResolver contentResolver = getActivity().getContentResolver();

        // The result URI names the picked-contact session; if it is null the list stays empty and
        // the no-contacts failure below is reported.
        Uri sessionUri = data.getData();
        if (sessionUri != null) {
            Contacts.AddContactsFromSessionUri(contentResolver, sessionUri, contacts);
        }

        if (contacts.isEmpty()) {
            PostContactsLoadFailed("Contact picker returned no readable contacts");
            getFragmentManager().beginTransaction().remove(this).commit();
            return;
        }

        // Serialized here so the posted runnable carries only the finished string.
        final String selectedContactsJson = Contacts.ToJson(contacts);
        PostToUnityThread(new Runnable() {
            @Override
            public void run() {
                _callbacks.OnContactsLoaded(selectedContactsJson);
            }
        });

        // Removal is committed right after posting; the callback itself runs later on the looper's
        // thread.
        getFragmentManager().beginTransaction().remove(this).commit();
    }

    /**
     * Only reached after the _callbacks null checks have passed, so the posted runnable can call
     * it directly.
     */
    private void PostContactsLoadFailed(final String errorMessage) {
        PostToUnityThread(new Runnable() {
            @Override
            public void run() {
                _callbacks.OnContactsLoadFailed(errorMessage);
            }
        });
    }

    /**
     * A Handler bound to the captured looper runs the callback on that thread instead of on the
     * thread delivering the activity result.
     */
    private void PostToUnityThread(Runnable callback) {
        new Handler(_unityThreadLooper).post(callback);
    }
}
