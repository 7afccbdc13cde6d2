/*
 * Bridges a Unity host to Google Play services. At class load it checks whether the UnityPlayer
 * class can be reached. It fetches the advertising ID on one background thread and the app set ID
 * through a Play services task, keeping each result in a static field that the getters return.
 * updateAdvertisingIdInfo stores its result and then passes the stored value to an optional
 * callback, while retrieveAppSetId only stores a result when a task listener fires.
 * invokeSendMessage forwards a string to a named Unity object by reflection, and a ready flag is
 * set once, never cleared, and read by the dispatch conditions in UnityEventDispatcherController.
 */
package com.cydero.unity;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class UnitySupport {
    private final static String TAG = UnitySupport.class.getName();
    /**
     * Set only by the static block below, and stays false when reading UnityPlayer.currentActivity
     * fails, for example when the class is absent and the access raises NoClassDefFoundError.
     */
    private static boolean isUnity;
    /**
     * Resolved on the first invokeSendMessage call and reused by every later call.
     */
    private static Method unitySendMessageMethod;
    /**
     * volatile so a flag set on one thread is seen by dispatch conditions checked on other
     * threads; nothing in this class resets it to false.
     */
    private static volatile boolean cyderoPlatformReady;

    /**
     * null until an app set task listener fires or the lookup throws before a task exists.
     */
    private static AppSetResult appSetResult;
    /**
     * null until the first updateAdvertisingIdInfo run finishes its try or catch block.
     */
    private static AdvertisingIdInfo advertisingIdInfo;

    static {
        try {
            // Only the access matters: it forces UnityPlayer to load, and that load is what raises
            // NoClassDefFoundError outside Unity.
            Activity currentActivity = UnityPlayer.currentActivity;
            isUnity = true;
        } catch (Exception | NoClassDefFoundError e) {
            //not unity
        }
    }

    @FunctionalInterface
    public interface AdvertisingIdInfoCallback {
        void onAdvertisingIdInfoResult(String advertisingId, boolean trackingEnabled, String advertisingIdInfoError);
    }

    /**
     * A single worker thread, so advertising ID lookups run one at a time in submission order and
     * each stores its result before the next one starts.
     */
    private static Executor executor =
            Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override public Thread newThread(Runnable runnable) {
                    Thread result = new Thread(runnable);
                    // Errors that escape a task are logged under the handler's own class name.
                    result.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                        @Override public void uncaughtException(Thread t, Throwable e) {
                            Log.e(getClass().getName(), e.getMessage());
                        }
                    });
                    return result;
                }
            });

    /**
     * Returns the last stored value, which is the same field getCurrentAdvertisingIdInfo returns.
     */
    public static AdvertisingIdInfo getAdvertisingIdInfo(){
        return advertisingIdInfo;
    }

    public static AppSetResult getAppSetResult(){
        return appSetResult;
    }

    public static boolean getCyderoPlatformReady(){
        return cyderoPlatformReady;
    }

    public static boolean isUnity() {
        return isUnity;
    }

    public static void setCyderoPlatformReady() {
        cyderoPlatformReady = true;
    }

    public static String getTag() {
        return TAG;
    }

    public static AdvertisingIdInfo getCurrentAdvertisingIdInfo() {
        return advertisingIdInfo;
    }

    public static void setAdvertisingIdInfo(AdvertisingIdInfo advertisingIdInfo) {
        UnitySupport.advertisingIdInfo = advertisingIdInfo;
    }

    public static void setAppSetResult(AppSetResult appSetResult) {
        UnitySupport.appSetResult = appSetResult;
    }

    private static void notifyAdvertisingIdInfoToCallback(AdvertisingIdInfo advertisingIdInfo,
                                                          AdvertisingIdInfoCallback advertisingIdInfoCallback) {
        // A null callback makes this a no-op; advertisingIdInfo itself must not be null because
        // its getters are called.
        if (advertisingIdInfoCallback == null)
            return;
        advertisingIdInfoCallback.onAdvertisingIdInfoResult(advertisingIdInfo.getGoogleAdvertisingId(),
                advertisingIdInfo.isAdTrackingEnabled(),
                advertisingIdInfo.getAdvertisingIdInfoError());
    }


    public static void sendAdvertisingIdInfo(AdvertisingIdInfo advertisingIdInfo,
                                             AdvertisingIdInfoCallback advertisingIdInfoCallback) {
        notifyAdvertisingIdInfoToCallback(advertisingIdInfo, advertisingIdInfoCallback);
    }

    /**
     * Returns at once, and the stored result is replaced later by whichever listener fires, so
     * callers read getAppSetResult afterwards.
     */
    public static void retrieveAppSetId() {
        try {
            final Task<AppSetIdInfo> appSetIdInfoTask = AppSet.getClient(
                    CyderoUnityApplication.getContext()).getAppSetIdInfo();
            appSetIdInfoTask.addOnSuccessListener(new OnSuccessListener<AppSetIdInfo>() {
                @Override
                public void onSuccess(AppSetIdInfo appSetIdInfo) {
                    // Scope and id from the Play services response are kept together in one
                    // result.
                    setAppSetResult(
                            new AppSetResult(appSetIdInfo.getScope(), appSetIdInfo.getId()));
                }
            });
            appSetIdInfoTask.addOnFailureListener(new OnFailureListener() {
                @Override public void onFailure(Exception e) {
                    // On failure only the exception message is kept, and that message may be null.
                    setAppSetResult(
                            new AppSetResult(e.getMessage()));
                    Log.e(getTag(), e.getMessage(), e);
                }
            });
        } catch (Exception e) {
            // Covers failures raised before a task exists, such as while creating the client, so
            // the error result is stored directly.
            appSetResult = new AppSetResult(e.getMessage());
            Log.e(TAG, e.getMessage(), e);
        }
    }

    public static void invokeSendMessage(String gameObjectName, String methodName, String message) {
        try {
            // The reflective lookup happens once, and later calls reuse the cached Method.
            if (unitySendMessageMethod == null) {
                // can fail in a non-Unity environment
                Activity currentActivity = UnityPlayer.currentActivity;
                Class[] signature = { String.class, String.class, String.class };
                unitySendMessageMethod = UnityPlayer.class.getDeclaredMethod("UnitySendMessage", signature);
            }
            // UnitySendMessage is static, hence the null receiver.
            unitySendMessageMethod.invoke(null, gameObjectName, methodName, message);
        } catch (NoClassDefFoundError ignored) {
            Log.e(TAG, "Failed to find UnityPlayer class - can't support Unity in this environment");
        } catch (Exception e) {
            Log.e(TAG, "Failed to send message to UnityPlayer", e);
        }
    }

    /**
     * The callback, if one is given, runs on the executor's worker thread after the stored value
     * has been updated.
     */
    public static void updateAdvertisingIdInfo(AdvertisingIdInfoCallback advertisingIdInfoCallback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Example: if isLimitAdTrackingEnabled returns true, the stored
                    // trackingEnabled is false.
                    AdvertisingIdClient.Info idInfo =
                            AdvertisingIdClient.getAdvertisingIdInfo(CyderoUnityApplication.getContext());

                    // this method is misleading - when true user has opted-out,
                    // we'll try to avoid misleading our users and invert the meaning
                    setAdvertisingIdInfo(new AdvertisingIdInfo(idInfo.getId(), !idInfo.isLimitAdTrackingEnabled()));
                } catch (GooglePlayServicesNotAvailableException ignored) {
                    Log.w(getTag(), "WARNING: Google Play services are not available");
                    // Missing Play services and connection failures both store an empty ID with
                    // tracking off.
                    setAdvertisingIdInfo(new AdvertisingIdInfo("", false));
                } catch (IOException ex) {
                    Log.w(getTag(), "WARNING: Failed to connect to Google Play services");
                    setAdvertisingIdInfo(new AdvertisingIdInfo("", false));
                }catch (Throwable e) {
                    // Any other failure, including Errors, stores only a message that joins the
                    // exception class name and its text.
                    String errorMsg = "Failed to retrieve GoogleAdId from AdvertisingIdClient, " +
                            e.getClass().getName() + ": " + e.getMessage();
                    Log.e(getTag(), errorMsg);
                    setAdvertisingIdInfo(new AdvertisingIdInfo(errorMsg));
                } finally {
                    // Runs after every outcome, so the callback is also told about failures; it
                    // reads the shared field rather than a local value.
                    sendAdvertisingIdInfo(getCurrentAdvertisingIdInfo(), advertisingIdInfoCallback);
                }
            }
        });
    }

}
