/*
 * A static bridge that gives Unity code device and identifier data, read through the activity
 * Unity currently holds. Plain getters answer on the caller's thread. The advertising-ID and
 * emulator checks are queued on one shared single-thread executor, so they run one at a time in
 * submission order. The app set ID is requested as a Play services task. Asynchronous failures
 * reach the listener as fallback values, usually with an error message, instead of being thrown.
 */
package com.cydero.core;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdClient;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.cydero.unity.EmulatorDetector;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressWarnings({ "unused", "SameParameterValue" })
public class AndroidProvidersNativeLayer {
    private static final String TAG = "AndroidProvidersLayer";
    // Reported when Play services is missing or every connection attempt failed. Unlike the
    // failure paths, it comes with a null error message and ad tracking marked as not allowed.
    private static final String NO_ADVERTISING_GAID = "";
    private static final int MAX_GAID_ATTEMPTS = 3;
    // Doubles after each failed connection, so the waits before the second and third attempts are
    // 200 ms and 400 ms.
    private static final long INITIAL_GAID_RETRY_DELAY_MS = 200L;

    // A single worker thread keeps the blocking lookups off the caller's thread and stops them
    // from running at the same time.
    private static final ExecutorService
    sharedExecutor =
        Executors.newSingleThreadExecutor();


    // The run and handle methods are the public targets of the executor tasks and Play services
    // callbacks, and each only delegates to its private counterpart.
    public static void runGoogleAdvertisingInfo(OnGoogleAdvertisingInfoListener listener) {
        fetchGoogleAdvertisingInfo(listener);
    }

    public static void handleAppSetIdFailure(OnAppSetIdListener listener, Exception failure) {
        onAppSetIdFailure(listener, failure);
    }

    public static void handleAppSetIdSuccess(OnAppSetIdListener listener, AppSetIdInfo info) {
        onAppSetIdSuccess(listener, info);
    }

    public static void runIsEmulator(OnIsEmulatorListener listener) {
        fetchIsEmulator(listener);
    }    @SuppressLint("HardwareIds")
    public static String getAndroidId() {
        // Throws when Unity holds no current activity, since the activity is used here without a
        // check.
        return Settings.Secure.getString(
            getCurrentActivity().getContentResolver(),
            Settings.Secure.ANDROID_ID);
    }

    // Returns at once. The listener later gets the ID with a null message, or null with a message
    // if the task fails or can't be started.
    public static void getAppSetId(OnAppSetIdListener listener) {
        try {
            AppSetIdClient client = AppSet.getClient(getCurrentActivity());
            client.getAppSetIdInfo()
                .addOnSuccessListener(info -> handleAppSetIdSuccess(listener, info))
                .addOnFailureListener(failure -> handleAppSetIdFailure(listener, failure));
        } catch (Exception e) {
            String message = "Failed to start AppSetId retrieval, "
                             + e.getClass().getName() + ": " + e.getMessage();
            Log.e(TAG, message, e);
            listener.onAppSetId(null, message);
        }
    }

    private static Activity getCurrentActivity() {
        return UnityPlayer.currentActivity;
    }

    public static String getDeviceCarrier() {
        Activity
        currentActivity =
            getCurrentActivity();
        TelephonyManager telephonyManager = (TelephonyManager)currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            return telephonyManager.getNetworkOperatorName();
        }
        return null;
    }

    public static String getDeviceLocale() {
        return Locale.getDefault().toString();
    }

    public static String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public static void getGoogleAdvertisingInfo(OnGoogleAdvertisingInfoListener listener) {
        sharedExecutor.submit(() -> AndroidProvidersNativeLayer.runGoogleAdvertisingInfo(listener));
    }

    public static void getIsEmulator(OnIsEmulatorListener listener) {
        sharedExecutor.submit(() -> AndroidProvidersNativeLayer.runIsEmulator(listener));
    }

    public static String getNetworkType() {
        try {
            Activity activity = getCurrentActivity();
            // Up to API 32, the active NetworkInfo is read and its subtype returned as a decimal
            // string; no active network gives null.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
                ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                @SuppressWarnings("deprecation") NetworkInfo ni = cm.getActiveNetworkInfo();
                if (ni == null) {
                    Log.e(TAG, "Failed to get networkInfo with getActiveNetworkInfo.");
                    return null;
                }
                return Integer.toString(ni.getSubtype());
            }
            // From API 33, reading the data network type needs READ_BASIC_PHONE_STATE; without it
            // the method logs and returns null.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_BASIC_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager telephonyManager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
                return Integer.toString(telephonyManager.getDataNetworkType());
            }
            Log.e(
                TAG,
                "Current getCurrentNetworkTypeImpl could not resolve the network."
                + " Ensure READ_BASIC_PHONE_STATE permission for API 33+."
            );
            return null;
        } catch (Exception e) {
            Log.w(TAG, "Failed to get network type due to exception: " + e);
            return null;
        }
    }

    // The offset from UTC in seconds at the current instant, including daylight saving. For
    // example, UTC+5:30 gives 19800000 ms / 1000 = 19800.
    public static int getTimeZoneOffset() {
        long currentTimeMillis = System.currentTimeMillis();
        return TimeZone.getDefault()
                   .getOffset(currentTimeMillis) / 1000;
    }

    private static void onAppSetIdSuccess(OnAppSetIdListener listener, AppSetIdInfo info) {
        listener.onAppSetId(info.getId(), null);
    }

    private static void onAppSetIdFailure(OnAppSetIdListener listener, Exception e) {
        String message = "Failed to retrieve AppSetId, " + e.getClass().getName() + ": " + e.getMessage();
        Log.e(TAG, message, e);
        listener.onAppSetId(null, message);
    }

    // Retries only after an IOException, up to MAX_GAID_ATTEMPTS times. If every attempt fails, it
    // sleeps 200 ms, retries, sleeps 400 ms, retries, skips the sleep after the third attempt and
    // falls through to the unavailable result. It runs on the executor thread, so the sleeps delay
    // only lookups queued behind it.
    private static void fetchGoogleAdvertisingInfo(OnGoogleAdvertisingInfoListener listener) {
        long retryDelay = INITIAL_GAID_RETRY_DELAY_MS;

        for (int attempt = 1; attempt <= MAX_GAID_ATTEMPTS; attempt++) {
            try {
                AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(getCurrentActivity());
                // The flag is inverted, so true means limit ad tracking is off.
                listener.onGoogleAdvertisingInfo(info.getId(), !info.isLimitAdTrackingEnabled(), null);
                return;
            } catch (GooglePlayServicesNotAvailableException e) {
                Log.w(TAG, "Google Play services is not available: " + e.getMessage());
                listener.onGoogleAdvertisingInfo(NO_ADVERTISING_GAID, false, null);
                return;
            } catch (IOException e) {
                Log.w(TAG, "Failed to connect to Google Play services (" + attempt + "): " + e.getMessage());
                if (attempt < MAX_GAID_ATTEMPTS) {
                    try {
                        Thread.sleep(retryDelay);
                        retryDelay *= 2;
                    } catch (InterruptedException interruptedException) {
                        String interruptedMessage = "Thread interrupted while retrying GoogleAdId: "
                                                    + interruptedException.getMessage();
                        Log.e(TAG, interruptedMessage);
                        listener.onGoogleAdvertisingInfo(null, false, interruptedMessage);
                        return;
                    }
                }
            } catch (Throwable t) {
                String message = "Failed to retrieve GoogleAdId from AdvertisingIdClient, " + t.getClass().getName()
                                 + ": " + t.getMessage();
                Log.e(TAG, message);
                listener.onGoogleAdvertisingInfo(null, false, message);
                return;
            }
        }

        listener.onGoogleAdvertisingInfo(NO_ADVERTISING_GAID, false, null);
    }

    // Catches every throwable, so a failed detection reaches the listener as false with a message.
    private static void fetchIsEmulator(OnIsEmulatorListener listener) {
        try {
            listener.onIsEmulator(EmulatorDetector.isEmulator(getCurrentActivity()), null);
        } catch (Throwable t) {
            String message = "Failed to detect emulator, " + t.getClass().getName() + ": " + t.getMessage();
            Log.e(TAG, message);
            listener.onIsEmulator(false, message);
        }
    }
}
