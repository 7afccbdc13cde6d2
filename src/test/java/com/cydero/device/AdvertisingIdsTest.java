/*
 * Asks for the advertising id and the App Set id through both the UnitySupport and the
 * AndroidProvidersNativeLayer entry points on a host without Play services, and checks the
 * fallback values each path delivers. Each callback pushes its arguments as a list into a blocking
 * queue that the test thread polls. The App Set test also pumps the main looper while it waits.
 */
package com.cydero.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.cydero.core.AndroidProvidersNativeLayer;
import com.cydero.unity.AppSetResult;
import com.cydero.unity.CyderoUnityActivity;
import com.cydero.unity.TestHost;
import com.cydero.unity.CyderoUnityApplication;
import com.cydero.unity.UnitySupport;
import com.google.android.gms.appset.AppSetIdInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/** Advertising and App Set ids, asked as the Unity side asks; this host has no Play services. */
@RunWith(RobolectricTestRunner.class)
public class AdvertisingIdsTest {
    /**
     * Holds each callback's arguments in order; with room for four, an add beyond that would
     * throw, while each test expects a single result.
     */
    private final BlockingQueue<List<Object>> results = new ArrayBlockingQueue<>(4);

    @Before
    public void startUnity() {
        TestHost.freshProcess();
        Robolectric.buildActivity(CyderoUnityActivity.class).setup();
        UnityReceiver.register();
    }

    /**
     * Waits up to ten seconds for the next callback and fails the test if none came.
     */
    private List<Object> nextResult() throws InterruptedException {
        List<Object> result = results.poll(10, TimeUnit.SECONDS);
        assertNotNull("no result came back", result);
        return result;
    }

    /**
     * Arrays.asList compares element by element and accepts nulls, so a whole callback can be
     * checked with one assertEquals.
     */
    private static List<Object> result(Object... values) {
        return Arrays.asList(values);
    }

    @Test
    public void updateAdvertisingIdInfoGivesTheNoPlayServicesFallback() throws Exception {
        UnitySupport.updateAdvertisingIdInfo((id, trackingEnabled, error) -> results.add(result(id, trackingEnabled, error)));

        // This path reports an empty error string, and getAdvertisingIdInfo afterwards also holds
        // the empty id.
        assertEquals(result("", false, ""), nextResult());
        assertEquals("", UnitySupport.getAdvertisingIdInfo().getGoogleAdvertisingId());
    }

    @Test
    public void getGoogleAdvertisingInfoGivesTheNoPlayServicesFallback() throws Exception {
        AndroidProvidersNativeLayer.getGoogleAdvertisingInfo((gaid, trackingEnabled, error) -> results.add(result(gaid, trackingEnabled, error)));

        // Unlike the UnitySupport path, the error here is null rather than an empty string.
        assertEquals(result("", false, null), nextResult());
    }

    @Test
    public void getGoogleAdvertisingInfoTriesThreeTimesWithBackOffWhenTheConnectionFails() throws Exception {
        // With the Play Store present but no Play services, each lookup fails with an IOException.
        ShadowPackageManager packageManager = shadowOf(CyderoUnityApplication.getContext().getPackageManager());
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = "com.android.vending";
        playStore.applicationInfo = new ApplicationInfo();
        playStore.applicationInfo.packageName = playStore.packageName;
        packageManager.installPackage(playStore);
        // Start time for the back-off check: the three failed attempts together must take at least
        // 600 ms.
        long start = System.currentTimeMillis();

        AndroidProvidersNativeLayer.getGoogleAdvertisingInfo((gaid, trackingEnabled, error) -> results.add(result(gaid, trackingEnabled, error)));

        assertEquals(result("", false, null), nextResult());
        assertTrue(System.currentTimeMillis() - start >= 600);
        List<String> tries = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AndroidProvidersLayer")) {
            // Keeps each log message up to its first closing parenthesis, so only the attempt
            // number is compared and any text after it is dropped.
            tries.add(item.msg.substring(0, item.msg.indexOf(')') + 1));
        }
        assertEquals(Arrays.asList("Failed to connect to Google Play services (1)", "Failed to connect to Google Play services (2)",
                "Failed to connect to Google Play services (3)"), tries);
    }

    @Test
    public void appSetIdComesBackTheSameThroughBothCalls() throws Exception {
        // Without Play services the library keeps an app-scoped id of its own.
        UnitySupport.retrieveAppSetId();
        AndroidProvidersNativeLayer.getAppSetId((appSetId, error) -> results.add(result(appSetId, error)));

        List<Object> result = null;
        // Loops at most 200 times, about ten seconds of 50 ms polls, until both the callback
        // result and UnitySupport's stored result are present.
        for (int i = 0; i < 200 && (result == null || UnitySupport.getAppSetResult() == null); i++) {
            // Idling runs any work posted to the main looper, so results delivered there can
            // arrive.
            shadowOf(Looper.getMainLooper()).idle();
            if (result == null) result = results.poll(50, TimeUnit.MILLISECONDS);
        }
        AppSetResult appSet = UnitySupport.getAppSetResult();
        assertNull(appSet.getAppSetError());
        assertEquals(AppSetIdInfo.SCOPE_APP, appSet.getAppSetScope());
        // Both entry points must yield the same id, with a null error from the callback.
        assertEquals(result(appSet.getAppSetId(), null), result);
        assertFalse(appSet.getAppSetId().isEmpty());
    }
}
