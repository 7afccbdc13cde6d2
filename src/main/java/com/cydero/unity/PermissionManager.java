/*
 * Asks for one Android runtime permission at a time from Unity's current activity and reports the
 * answer to CoreMessageBridge. requestPermission skips permissions already held and otherwise adds
 * a view-less PermimissionManagerFragment. That fragment asks in onStart. On the result it posts a
 * granted, denied-with-rationale or denied event on the UI thread, then removes itself.
 * showAppInfo opens the app's system settings page.
 */
package com.cydero.unity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.unity3d.player.UnityPlayer;

public class PermissionManager {

    private static final String TAG = "com.cydero.unity.PermissionManager";
    private static final String PERMISSION_NAME_ARG = "permissionName";

    /**
     * Dereferences the current Unity activity, so it throws if none is set.
     */
    public static boolean hasPermission(String permission)
    {
        return getUnityActivity().getApplicationContext().checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static class PermimissionManagerFragment extends Fragment {
        /**
         * The name goes into the fragment arguments rather than a field, so it is still there when
         * the system recreates the fragment.
         */
        public static PermimissionManagerFragment newInstance(String permission) {
            PermimissionManagerFragment f = new PermimissionManagerFragment();
            Bundle args = new Bundle();
            args.putString(PERMISSION_NAME_ARG, permission);
            f.setArguments(args);
            return f;
        }

        @Override
        public void onStart() {
            super.onStart();
            // Defaults to empty when the key is missing, as it is once a first request has removed
            // it.
            String permissionName = getArguments().getString(PERMISSION_NAME_ARG, "");
            if (permissionName != null && !permissionName.isEmpty()) {
                // Request code 0 must match the check in onRequestPermissionsResult. The name is
                // dropped once asked, and the fragment removes itself once the answer is reported,
                // so a restart does not ask again.
                this.requestPermissions(new String[]{permissionName}, 0);
                getArguments().remove(PERMISSION_NAME_ARG);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            if(requestCode == 0 && permissions != null && permissions.length > 0) {
                // Only the first result is read, which matches the single permission requested in
                // onStart.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    PermissionManager.getUnityActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CoreMessageBridge.getInstance().onPermissionGranted(permissions[0]);
                        }
                    });
                } else if (shouldShowRequestPermissionRationale(permissions[0])) {
                    PermissionManager.getUnityActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CoreMessageBridge.getInstance().onPermissionDeniedShowRationale(permissions[0]);
                        }
                    });
                } else {
                    PermissionManager.getUnityActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CoreMessageBridge.getInstance().onPermissionDenied(permissions[0]);
                        }
                    });
                }
                // Allowing state loss lets the removal go through after the activity has saved its
                // state, where a plain commit would throw.
                getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static void requestPermission(String permission)
    {
        // If the permission is already held, no fragment is added, so no CoreMessageBridge event
        // is sent.
        if(!hasPermission(permission)) {
            showPermissionFragment(permission, getUnityActivity());
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static void showPermissionFragment(String permission, FragmentActivity parent) {
        FragmentManager fm = parent.getSupportFragmentManager();
        PermimissionManagerFragment fragment = PermimissionManagerFragment.newInstance(permission);

        // Container id 0 adds the fragment without a view; it exists only to receive the
        // permission result.
        fm.beginTransaction().add(0, fragment).commit();
    }

    public static void showAppInfo() {
        FragmentActivity parent = getUnityActivity();
        if(parent == null) {
            return;
        }

        Intent intent = new Intent();
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + parent.getPackageName()));

        // The settings screen starts as a new task, is not kept in history once left, and stays
        // out of recent apps.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        parent.startActivity(intent);
    }

    private static FragmentActivity getUnityActivity() {
        // The cast throws ClassCastException if Unity's current activity is not a
        // FragmentActivity; a null activity passes through as null.
        return (FragmentActivity)UnityPlayer.currentActivity;
    }
}
