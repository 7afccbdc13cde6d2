/*
 * Asks for contacts read permission from a headless android.app.Fragment and hands the answer to
 * Callbacks.OnPermissionResult as 1 for granted and 0 otherwise. onCreate starts the request and
 * onRequestPermissionsResult reports it, and in both paths the fragment then removes itself. A
 * fragment the system rebuilds without callbacks removes itself at once.
 */
package com.cydero.solrolor.contacts;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

/**
 * Headless fragment that asks once for READ_CONTACTS, reports the answer through
 * OnPermissionResult, then removes itself.
 */
public class PermissionFragment extends Fragment {
    /**
     * Lets onRequestPermissionsResult ignore results that belong to other requests.
     */
    private static final int PERMISSION_REQUEST_CODE = 123657;
    private static final String TAG = "Solrolor_Contacts";

    /**
     * Null only when the no-argument constructor ran, which is the path taken on recreation.
     */
    private final Callbacks _callbacks;

    // Used by the system when the fragment is recreated; the fragment then removes itself.
    public PermissionFragment() {
        _callbacks = null;
    }

    /**
     * Silences the lint check on a non-default fragment constructor; the callbacks are lost if the
     * system recreates the fragment.
     */
    @SuppressLint("ValidFragment")
    public PermissionFragment(Callbacks callbacks) {
        _callbacks = callbacks;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (_callbacks == null) {
            getFragmentManager().beginTransaction().remove(this).commit();
            return;
        }

        requestPermissions(new String[]{"android.permission.READ_CONTACTS"}, PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != PERMISSION_REQUEST_CODE) {
            return;
        }

        if (_callbacks == null) {
            Log.e(TAG, "Fragment data got reset while requesting permission!");
        } else {
            // An empty grantResults, which the platform gives when the request is interrupted,
            // counts as denied.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            _callbacks.OnPermissionResult(granted ? 1 : 0);
        }
        // Removal runs in both branches, so the fragment never lingers after one answer.
        getFragmentManager().beginTransaction().remove(this).commit();
    }
}
