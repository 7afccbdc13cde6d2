/*
 * Checks PermissionManager's runtime permission flow from the Unity call to the message Unity
 * receives. The request goes out on the main looper, the test answers it through
 * onRequestPermissionsResult as the system would, and the receiver records the outcome. Returning
 * to the app must neither repeat an answered or pending request nor leave a fragment behind. An
 * already granted permission triggers nothing, and the app info screen opens with the expected
 * intent.
 */
package com.cydero.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.cydero.unity.CyderoUnityActivity;
import com.cydero.unity.TestHost;
import com.cydero.unity.PermissionManager;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.util.Arrays;
import java.util.Collections;

/** Runtime permissions, asked as the Unity side asks; the user's answer is given through the activity. */
@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    /**
     * Kept so tests can take the activity through pause, stop and resume.
     */
    private ActivityController<CyderoUnityActivity> controller;
    private CyderoUnityActivity activity;
    private UnityReceiver unity;

    @Before
    public void startUnity() {
        TestHost.freshProcess();
        controller = Robolectric.buildActivity(CyderoUnityActivity.class).setup();
        activity = controller.get();
        unity = UnityReceiver.register();
    }

    /** Asks for the camera as Unity does, then answers the system's request the way the user would. */
    private PermissionsRequest requestCameraAndAnswer(boolean granted) {
        // Uses Unity's current activity rather than the field, since the rationale test builds a
        // second activity and the request then goes to that one.
        CyderoUnityActivity activity = (CyderoUnityActivity) UnityPlayer.currentActivity;
        PermissionManager.requestPermission(CAMERA);
        // Idling lets the request reach the activity before it is read back.
        shadowOf(Looper.getMainLooper()).idle();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(CAMERA), Arrays.asList(request.requestedPermissions));
        // The grant is set before the answer is delivered, so a permission check made while
        // handling the answer already sees it.
        if (granted) shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // Runs the posted work that sends the outcome to Unity.
        shadowOf(Looper.getMainLooper()).idle();
        return request;
    }

    @Test
    public void grantedRequestReachesUnity() {
        assertFalse(PermissionManager.hasPermission(CAMERA));

        requestCameraAndAnswer(true);

        assertTrue(PermissionManager.hasPermission(CAMERA));
        assertEquals(Arrays.asList("OnPermissionGranted:" + CAMERA), unity.messages);
    }

    @Test
    public void answeredRequestIsNotAskedAgainWhenTheAppReturns() {
        PermissionsRequest answered = requestCameraAndAnswer(false);

        // A full background and return cycle, as when the user leaves the app and comes back.
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();

        // The same request object means no new request was made on return.
        assertSame(answered, shadowOf(activity).getLastRequestedPermission());
        // No fragment may stay attached to the activity once the answer is in.
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());
        assertEquals(Arrays.asList("OnPermissionDenied:" + CAMERA), unity.messages);
    }

    @Test
    public void pendingRequestIsNotAskedAgainWhenTheAppReturns() {
        PermissionManager.requestPermission(CAMERA);
        shadowOf(Looper.getMainLooper()).idle();
        PermissionsRequest pending = shadowOf(activity).getLastRequestedPermission();

        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(pending, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void alreadyGrantedPermissionAsksNothingAndSendsNothing() {
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);

        PermissionManager.requestPermission(CAMERA);
        shadowOf(Looper.getMainLooper()).idle();

        // Nothing is requested at all when the permission is already held.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());
        assertEquals(Collections.emptyList(), unity.messages);
    }

    @Test
    public void deniedRequestTellsUnityWhetherToShowTheRationale() {
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        requestCameraAndAnswer(false);
        // The system takes one request at a time per activity: the next one comes from a new activity.
        Robolectric.buildActivity(CyderoUnityActivity.class).setup();
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, false);
        requestCameraAndAnswer(false);

        // The rationale flag read at answer time picks the message: set gives ShowRationale,
        // cleared gives plain denial.
        assertEquals(Arrays.asList("OnPermissionDeniedShowRationale:" + CAMERA, "OnPermissionDenied:" + CAMERA), unity.messages);
    }

    @Test
    public void showAppInfoOpensTheAppsSettingsPage() {
        PermissionManager.showAppInfo();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", intent.getAction());
        assertEquals("package:com.cydero.monopolygo", intent.getDataString());
        // NEW_TASK is tested as a bit, since other flags may be set too.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
