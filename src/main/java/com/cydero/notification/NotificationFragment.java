/*
 * Keeps a headless fragment attached to the Unity activity so that notification taps become events
 * queued for Unity, and fetches the Firebase push token once per process. start() is the entry
 * point: it attaches the fragment on the UI thread and then sets up notification channels and
 * checks local notification storage. On every resume the activity's current intent goes either to
 * live-update click dispatch or to push-open handling. Push-open handling ignores an intent whose
 * "id" extra matches the last one stored in shared preferences. The token request runs only on the
 * first resume. Every result reaches Unity through PendingEventManager, addressed to the bridge
 * object and method names declared below.
 */
package com.cydero.notification;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.cydero.notification.channels.NotificationChannelsUtils;
import com.cydero.notification.liveupdates.LiveUpdateEventDispatcher;
import com.cydero.notification.local.LocalNotificationUtils;
import com.cydero.unity.PendingEventManager;
import com.unity3d.player.UnityPlayer;

public class NotificationFragment extends Fragment {
    /**
     * Name of the Unity object that receives every event queued by this class; the other HANDLE_
     * constants are method names on that object.
     */
    public static final String HANDLE_NATIVE_UNITY_OBJECT = "NotificationNativeBridge";
    private static final String HANDLE_NATIVE_TOKEN_RECEIVED = "HandleNativePushToken";
    private static final String HANDLE_NATIVE_TOKEN_ERROR = "HandleNativePushTokenError";
    private static final String HANDLE_NATIVE_LOCAL_NOTIFICATION_OPEN = "HandleNativeLocalNotificationOpen";
    private static final String HANDLE_NATIVE_REMOTE_NOTIFICATION_OPEN = "HandleNativeRemoteNotificationOpen";
    /**
     * Static, so the token request in onResume runs once per process, even if the fragment is
     * recreated.
     */
    private static boolean onResumeExecuted = false;

    /**
     * Assigned in start() on the UI thread; the permission callback reads it for the rationale
     * check.
     */
    public static NotificationFragment instance;

    public static final String NOTIFICATION_TAG = "[NOTIFICATION-SDK]";
    /**
     * Registered in onCreate because AndroidX only allows registerForActivityResult before the
     * fragment reaches the started state.
     */
    public ActivityResultLauncher requestPermissionLauncher = null;

    /**
     * Volatile because start() may be called from a thread other than the UI thread that later
     * reads the fragment state.
     */
    private static volatile boolean startExecuted = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The flag is recorded only when the user denied, the system would still show a rationale,
        // and no earlier request was stored, so it is written at most once.
        requestPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                result -> {
                    if (!result &&
                            instance != null &&
                            instance.shouldShowRequestPermissionRationale("android.permission.POST_NOTIFICATIONS") &&
                            !NotificationUtils.wasNotificationPermissionRequested()) {
                        NotificationUtils.setWasNotificationPermissionRequested();
                    }
                });
    }


    /**
     * Receives the activity's launch intent on every resume; a null intent is ignored.
     */
    private void onIntent(Intent intent) {
        if (intent == null) return;
        // A missing extra reads as false, so any intent without it is treated as a push or local
        // notification tap.
        boolean isLiveUpdate = intent.getBooleanExtra("is_live_update", false);

        if (isLiveUpdate) {
            processLiveUpdateIntent(intent);
        } else {
            processPushIntent(intent);
        }
    }


    private void processLiveUpdateIntent(@NonNull Intent intent) {
        String templateID = intent.getStringExtra("live_notification_type");
        String liveNotificationID = intent.getStringExtra("live_notification_id");

        // Both extras are needed to identify the clicked live notification; if either is missing,
        // the click is logged and dropped.
        if (TextUtils.isEmpty(templateID) || TextUtils.isEmpty(liveNotificationID)) {
            Log.w(NOTIFICATION_TAG, "Tried to process a Live Notification content intent with templateId or liveNotificationId empty. Skipping intent.");

        } else {
            LiveUpdateEventDispatcher.dispatchClickedEvent(templateID, liveNotificationID);
        }
    }


    private void processPushIntent(@NonNull Intent intent) {

        // The "id" extra is written by NotificationUtils.getIntent; -1 means the intent did not
        // come from a notification.
        int notificationId = intent.getIntExtra("id", -1);
        SharedPreferences prefs = UnityPlayer.currentActivity.getSharedPreferences(NotificationUtils.NOTIFICATIONS_PREFS_NAME, Context.MODE_PRIVATE);

        // The same activity intent is re-read on each resume, so comparing against the stored last
        // id keeps one tap from producing repeated Unity events.
        if (prefs == null || notificationId == -1 || prefs.getInt("last_intent_id", -1) == notificationId) {
            return;
        }

        try {
            // The id is stored even when this flag is absent, so such an intent is also skipped on
            // later resumes.
            if (intent.getBooleanExtra("NotificationLaunch", false)) {
                String payload = intent.getStringExtra("payload");

                if (intent.getBooleanExtra(NotificationUtils.INTENT_LOCAL_NOTIF_KEY, false)) {
                    PendingEventManager.addEventsForUnity(
                            HANDLE_NATIVE_UNITY_OBJECT,
                            HANDLE_NATIVE_LOCAL_NOTIFICATION_OPEN,
                            payload);
                } else {
                    PendingEventManager.addEventsForUnity(
                            HANDLE_NATIVE_UNITY_OBJECT,
                            HANDLE_NATIVE_REMOTE_NOTIFICATION_OPEN,
                            payload);
                }

            }
            // Stored only after the event is queued; if queuing throws, nothing is stored and the
            // next resume tries the same intent again.
            prefs.edit().putInt("last_intent_id", notificationId).apply();
        } catch (Exception e) {
            Log.w(NOTIFICATION_TAG, "Failed to send intent url to Unity", e);
        }

    }

    public static void start() {
        if (startExecuted) {
            Log.w(NOTIFICATION_TAG, "NotificationFragment start was already executed");
            return;
        }
        // The flag is set before the activity check below, so a call made while no activity exists
        // still counts as the one start.
        startExecuted = true;
        Activity activity = UnityPlayer.currentActivity;

        if (activity != null) {
            // Fragment transactions run on the main thread; commitNowAllowingStateLoss attaches
            // the fragment synchronously even if the activity state was already saved.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    instance = new NotificationFragment();

                    // Casts the current activity to FragmentActivity, which the support fragment
                    // manager requires.
                    FragmentManager fragmentManager =
                            ((FragmentActivity) UnityPlayer.currentActivity)
                                    .getSupportFragmentManager();

                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.add(instance, "NotificationFragment");
                    fragmentTransaction.commitNowAllowingStateLoss();
                }
            });

            // Runs on the calling thread right after the runnable is posted, so it does not wait
            // for the fragment to be attached.
            NotificationChannelsUtils.createNotificationChannels(UnityPlayer.currentActivity);

            LocalNotificationUtils.checkStorageIntegrity(UnityPlayer.currentActivity);

        } else {
            Log.e(NOTIFICATION_TAG, "UnityPlayer current activity is null");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reads the activity's intent rather than one passed in, which is why processPushIntent
        // checks against the last handled id.
        Intent intent = UnityPlayer.currentActivity.getIntent();
        onIntent(intent);

        // Intent handling comes before this guard, so every resume checks for a tap while the
        // token is fetched only once.
        if (onResumeExecuted) {
            Log.w(NOTIFICATION_TAG, "NotificationFragment onResume was already executed");
            return;
        }

        onResumeExecuted = true;

        try {
            // The request is asynchronous; success queues the token and every failure path queues
            // HANDLE_NATIVE_TOKEN_ERROR with a message.
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(@NonNull Task<String> task) {
                            try {
                                if (task.isSuccessful()) {
                                    String token = task.getResult();
                                    Log.d(NOTIFICATION_TAG, "Push token received");

                                    PendingEventManager.addEventsForUnity(
                                            HANDLE_NATIVE_UNITY_OBJECT,
                                            HANDLE_NATIVE_TOKEN_RECEIVED,
                                            token);
                                } else {
                                    Log.e(NOTIFICATION_TAG, "Failed to register FCM. This is serious bug the user won't receive any Push", task.getException());

                                    PendingEventManager.addEventsForUnity(
                                            HANDLE_NATIVE_UNITY_OBJECT,
                                            HANDLE_NATIVE_TOKEN_ERROR,
                                            "Task failed");
                                }
                            } catch (Exception e) {
                                Log.e(NOTIFICATION_TAG, "Failed to get result from FirebaseMessagingService", e);

                                PendingEventManager.addEventsForUnity(
                                        HANDLE_NATIVE_UNITY_OBJECT,
                                        HANDLE_NATIVE_TOKEN_ERROR,
                                        e.getMessage());
                            }
                        }
                    });


        } catch (Exception e) {
            // Handles exceptions thrown while starting the request, before any listener runs; the
            // message sent to Unity may be null.
            PendingEventManager.addEventsForUnity(
                    HANDLE_NATIVE_UNITY_OBJECT,
                    HANDLE_NATIVE_TOKEN_ERROR,
                    e.getMessage());
            Log.e(NOTIFICATION_TAG, "Failed on push token receive process", e);
        }
    }
}
