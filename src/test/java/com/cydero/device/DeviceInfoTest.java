/*
 * Checks device-information calls as Unity makes them: the flat key/value array from
 * AndroidNativeInfo, the single getters on AndroidProvidersNativeLayer, the notification and
 * phone-state checks, and the emulator check. The emulator check is covered for its per-activity
 * cache and its one-time message to Unity. Each test starts a fresh process with the activity and
 * the recording receiver, and sets a fixed carrier name so carrier values can be compared.
 */
package com.cydero.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.cydero.core.AndroidProvidersNativeLayer;
import com.cydero.unity.AndroidNativeInfo;
import com.cydero.unity.CyderoUnityActivity;
import com.cydero.unity.TestHost;
import com.cydero.unity.EmulatorDetectorRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** Device info and the emulator check, asked as the Unity side asks. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    private Activity activity;
    /**
     * Receives the bridge messages; only the emulator test reads it.
     */
    private UnityReceiver unity;

    @Before
    public void startUnity() {
        TestHost.freshProcess();
        activity = Robolectric.buildActivity(CyderoUnityActivity.class).setup().get();
        unity = UnityReceiver.register();
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Carrier");
    }

    /**
     * Writes the secure setting the Android id is read from; null stands for a device with no id.
     */
    private void setAndroidId(String androidId) {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
    }

    @Test
    public void getNativePropertiesGivesTheNamedPairs() {
        setAndroidId("a1b2c3");

        String[] props = AndroidNativeInfo.getNativeProperties(activity);

        Map<String, String> pairs = new LinkedHashMap<>();
        // The array alternates key and value, e.g. [deviceCarrier, Carrier, ...]; LinkedHashMap
        // keeps their order for the key-list check below.
        for (int i = 0; i < props.length; i += 2) pairs.put(props[i], props[i + 1]);
        assertEquals(Arrays.asList("deviceCarrier", "deviceBrand", "deviceModel", "deviceManufacturer", "androidId", "deviceId",
                "appBuildNumber", "locale", "adId", "adTrackingEnabled", "idForVendor", "macAddress", "openGLVersion", "isRooted",
                "timeZoneOffset"), List.copyOf(pairs.keySet()));
        assertEquals("Carrier", pairs.get("deviceCarrier"));
        // deviceId carries the same value as the Android id set above.
        assertEquals("a1b2c3", pairs.get("deviceId"));
        assertEquals(String.valueOf(com.cydero.monopolygo.BuildConfig.VERSION_CODE), pairs.get("appBuildNumber"));
        // Without Play services the advertising id is empty and tracking is reported off.
        assertEquals("", pairs.get("adId"));
        assertEquals("false", pairs.get("adTrackingEnabled"));
        assertEquals("false", pairs.get("isRooted"));
        // The offset is in seconds: getOffset gives milliseconds, so UTC+2 gives 7200000 / 1000 =
        // 7200.
        assertEquals(String.valueOf(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000), pairs.get("timeZoneOffset"));
    }

    @Test
    public void getPushEnabledFollowsTheNotificationSetting() {
        assertTrue(AndroidNativeInfo.getPushEnabled(activity));
        shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        // The result follows the NotificationManager's enabled flag, read anew on each call.
        assertFalse(AndroidNativeInfo.getPushEnabled(activity));
    }

    @Test
    public void providersLayerGettersReadTheDevice() {
        setAndroidId("a1b2c3");

        assertEquals("a1b2c3", AndroidProvidersNativeLayer.getAndroidId());
        assertEquals("Carrier", AndroidProvidersNativeLayer.getDeviceCarrier());
        assertEquals(Locale.getDefault().toString(), AndroidProvidersNativeLayer.getDeviceLocale());
        assertEquals(android.os.Build.MANUFACTURER, AndroidProvidersNativeLayer.getDeviceManufacturer());
        // Same seconds rule as timeZoneOffset above, here returned as a number, not a string.
        assertEquals(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000, AndroidProvidersNativeLayer.getTimeZoneOffset());
    }

    @Test
    public void getNetworkTypeNeedsTheBasicPhoneStatePermission() {
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        // Without READ_BASIC_PHONE_STATE the network type is null even though the shadow has one
        // set.
        assertEquals(null, AndroidProvidersNativeLayer.getNetworkType());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_BASIC_PHONE_STATE);
        // Once granted, the type comes back as the decimal string of the TelephonyManager
        // constant.
        assertEquals(String.valueOf(TelephonyManager.NETWORK_TYPE_LTE), AndroidProvidersNativeLayer.getNetworkType());
    }

    @Test
    public void checkIsEmulatorCountsAMissingAndroidIdAndCachesPerActivity() {
        setAndroidId(null);
        // A missing Android id alone is enough for the emulator verdict.
        assertTrue(AndroidNativeInfo.checkIsEmulator(activity));

        setAndroidId("a1b2c3");
        // The first verdict is cached for this activity, so setting an id does not change it; a
        // newly built activity is checked again and passes.
        assertTrue(AndroidNativeInfo.checkIsEmulator(activity));
        assertFalse(AndroidNativeInfo.checkIsEmulator(Robolectric.buildActivity(CyderoUnityActivity.class).setup().get()));
    }

    @Test
    public void emulatorFilesOnTheDeviceMakeItAnEmulator() {
        setAndroidId("a1b2c3");
        // mkdirs must succeed so the emulator's data directory really exists under external
        // storage when the check runs.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Android/data/com.bluestacks.home").mkdirs());

        assertTrue(AndroidNativeInfo.checkIsEmulator(activity));
    }

    @Test
    public void emulatorCheckReachesUnityThroughTheBridgeOnceAndThroughTheListener() throws Exception {
        setAndroidId("a1b2c3");
        BlockingQueue<List<Object>> results = new ArrayBlockingQueue<>(2);

        AndroidProvidersNativeLayer.getIsEmulator((isEmulator, error) -> results.add(Arrays.asList(isEmulator, error)));
        EmulatorDetectorRunner.checkEmulatorInBackground();

        assertEquals(Arrays.asList(false, null), results.poll(10, TimeUnit.SECONDS));
        // Waits up to five seconds for the background check's bridge message.
        for (int i = 0; i < 100 && unity.messages.isEmpty(); i++) Thread.sleep(50);
        // A second background run must not send a second message; the 200 ms sleep gives it time
        // to try.
        EmulatorDetectorRunner.checkEmulatorInBackground();
        Thread.sleep(200);
        assertEquals(Arrays.asList("OnEmulatorCheckNative:false"), unity.messages);
    }
}
