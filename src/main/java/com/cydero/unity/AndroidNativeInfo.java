/*
 * Collects device, app and environment details for Unity, mainly through getNativeProperties,
 * which returns them as a flat String array of name/value pairs. The values come from Build
 * fields, system services, the package manager, the default locale and time zone, and
 * UnitySupport's advertising ID info. Rooting is judged from the emulator check, test-keys build
 * tags and known su paths. checkIsEmulator caches EmulatorDetector's answer per Activity in static
 * fields.
 */
package com.cydero.unity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import java.io.File;

public class AndroidNativeInfo {
    /**
     * Cache for checkIsEmulator: the result is computed again only when a different Activity
     * instance is passed.
     */
    private static boolean isEmulator;
    private static android.app.Activity checkedActivity;


    // Android device info
    private static String getAndroidID(android.app.Activity activity) {
        return android.provider.Settings.Secure.getString(activity.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    }

    private static String getDeviceBrand() {
        return Build.BRAND;
    }

    private static String getLocale() {
        return java.util.Locale.getDefault().toString();
    }

    private static String getDeviceModel() {
        return Build.MODEL;
    }

    private static String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    private static int getTimeZoneOffset() {
        // getOffset gives milliseconds, including any daylight saving in effect now; dividing by
        // 1000 gives seconds, e.g. UTC+2 gives 7200000 / 1000 = 7200.
        return java.util.TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
    }

    private static String getDeviceCarrier(android.app.Activity activity) {
        String carrier = null;
        // Stays null when the telephony service is unavailable, and that null is then stored as
        // the deviceCarrier value.
        android.telephony.TelephonyManager manager = (android.telephony.TelephonyManager)activity.getSystemService(android.content.Context.TELEPHONY_SERVICE);
        if (manager != null) {
            carrier = manager.getNetworkOperatorName();
        }
        return carrier;
    }

    private static String getAppBuildNumber(android.app.Activity activity) {
        // Defaults to "0" so that a failed package lookup still yields a value; versionCode is the
        // integer build code, not the version name.
        String buildNumber = "0";
        try {
            android.content.pm.PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            buildNumber = Integer.toString(pInfo.versionCode);
        } catch (Exception e) {
            Log.w("[SOLROLOR-SDK]", "Unable to get package info to build native session properties");
        }
        return buildNumber;
    }

    private static String getGoogleAdvertisingId() {
        // Returns an empty string, not null, when there is no info or no ID.
        AdvertisingIdInfo advertisingIdInfo = UnitySupport.getAdvertisingIdInfo();
        if (advertisingIdInfo != null) {
            if (advertisingIdInfo.getGoogleAdvertisingId() != null) {
                return advertisingIdInfo.getGoogleAdvertisingId();
            }
        }

        return "";
    }

    private static boolean getAdTrackingEnabled() {
        AdvertisingIdInfo advertisingIdInfo = UnitySupport.getAdvertisingIdInfo();
        if (advertisingIdInfo != null) {
            return advertisingIdInfo.isAdTrackingEnabled();
        }

        return false;
    }

    private static String getMacAddress() {
        // Always the fixed string UNAVAILABLE; no hardware address is read.
        return "UNAVAILABLE";
    }

    private static String getOpenGLVersion(android.app.Activity activity) {
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // getGlEsVersion returns the supported OpenGL ES version as a string such as "3.2".
        return am.getDeviceConfigurationInfo().getGlEsVersion();
    }

    public static boolean getPushEnabled(Activity activity) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(activity);
        return notificationManager.areNotificationsEnabled();
    }

    private static final String[] ROOT_FILE_PATHS = {
            "/system/app/Superuser.apk",
            "/sbin/su",
            "/system/bin/su",
            "/system/xbin/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/su",
            "/su/bin/su"
    };

    // Add an entry to the array: prop names are stored in even indexes and values in odd indexes
    private static int addPropertyToArray(String name, String value, int startingIndex, String[] array) {
        // The caller must size the array so that startingIndex + 1 is in range; the returned index
        // is where the next pair goes, e.g. 0 → 2 → 4.
        array[startingIndex] = name;
        array[startingIndex + 1] = value;

        return startingIndex + 2;
    }

    /**
     * Detect if the device is an Emulator or not.
     */
    static boolean isEmulator(final Context context) {
        String androidId = android.provider.Settings.Secure.getString(context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
        // A null ANDROID_ID, or a product name of sdk or google_sdk, counts as an emulator; this
        // check is separate from the EmulatorDetector used by checkIsEmulator.
        return (androidId == null || "sdk".equals(Build.PRODUCT) || "google_sdk".equals(Build.PRODUCT));
    }

    /**
     * Detect if the phone is rooted or not.
     */
    private static boolean isRooted(final Context context) {
        // Any device that isEmulator flags is also reported as rooted.
        return isEmulator(context) || wasBuiltWithTestKeys() || rootApkInstalled(context);
    }

    /**
     * Detect if the device was built with test keys.
     */
    private static boolean wasBuiltWithTestKeys() {
        String buildTags = Build.TAGS;
        return (buildTags != null && buildTags.contains("test-keys"));
    }

    /**
     * Detect if a root apk is installed.
     */
    private static boolean rootApkInstalled(final Context context) {
        for (String path : ROOT_FILE_PATHS) {
            // One existing path among ROOT_FILE_PATHS is enough; the context is not used.
            if (new File(path).exists()) return true;
        }
        return false;
    }

    public static boolean checkIsEmulator(Activity activity) {
        // Compares by reference, so a new Activity instance, even of the same class, triggers a
        // new detection.
        if (checkedActivity == null || checkedActivity != activity) {
            AndroidNativeInfo.isEmulator = EmulatorDetector.isEmulator(activity);
            checkedActivity = activity;
        }

        return AndroidNativeInfo.isEmulator;
    }

    public static String[] getNativeProperties(Activity activity) {
        // 15 pairs fill 30 slots; adding a property means raising this count, or
        // addPropertyToArray runs past the end of the array.
        int numberOfProps = 15;
        String[] props = new String[numberOfProps * 2];
        int index = 0;

        String deviceCarrier = getDeviceCarrier(activity);
        index = addPropertyToArray("deviceCarrier", deviceCarrier, index, props);

        String deviceBrand = getDeviceBrand();
        index = addPropertyToArray("deviceBrand", deviceBrand, index, props);

        String deviceModel = getDeviceModel();
        index = addPropertyToArray("deviceModel", deviceModel, index, props);

        String deviceManufacturer = getDeviceManufacturer();
        index = addPropertyToArray("deviceManufacturer", deviceManufacturer, index, props);

        String androidId = getAndroidID(activity);
        index = addPropertyToArray("androidId", androidId, index, props);
        // The same ANDROID_ID value is written a second time under the name deviceId.
        index = addPropertyToArray("deviceId", androidId, index, props);

        String appBuildNumber = getAppBuildNumber(activity);
        index = addPropertyToArray("appBuildNumber", appBuildNumber, index, props);

        String locale = getLocale();
        index = addPropertyToArray("locale", locale, index, props);

        String adId = getGoogleAdvertisingId();
        index = addPropertyToArray("adId", adId, index, props);

        String adTrackingEnabled = String.valueOf(getAdTrackingEnabled());
        index = addPropertyToArray("adTrackingEnabled", adTrackingEnabled, index, props);

        // idForVendor has no Android value and is sent as an empty string.
        String idForVendor = "";
        index = addPropertyToArray("idForVendor", idForVendor, index, props);

        String macAddress = getMacAddress();
        index = addPropertyToArray("macAddress", macAddress, index, props);

        String openGLVersion = getOpenGLVersion(activity);
        index = addPropertyToArray("openGLVersion", openGLVersion, index, props);

        String isRooted = String.valueOf(isRooted(activity));
        index = addPropertyToArray("isRooted", isRooted, index, props);

        String timeZoneOffset = Integer.toString(getTimeZoneOffset());
        // The returned index is not needed here; it would be 30, the array length, after this last
        // pair at 28 and 29.
        addPropertyToArray("timeZoneOffset", timeZoneOffset, index, props);

        return props;
    }
}
