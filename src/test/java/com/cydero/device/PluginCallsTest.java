/*
 * Calls the rate-app, clipboard, assets-folder and forced-crash entry points as Unity would and
 * checks their effects: a completion log line, the text read back, the assets path under filesDir
 * and the exceptions thrown.
 */
package com.cydero.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.cydero.unity.CyderoUnityActivity;
import com.cydero.unity.TestHost;
import com.cydero.unity.RateApp;
import com.solrolor.assets.IO.AndroidIoNativeLayer;
import com.solrolor.assets.SolrolorAssetsNativePackage;
import com.solrolor.sdk.errorreporter.ForcedCrashNativeManager;
import com.unity3d.player.UnityPlayer;
import com.zenrevia.clipboard.Clipboard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/** Rate app, clipboard, assets folder and forced crash, called as the Unity side calls them. */
@RunWith(RobolectricTestRunner.class)
public class PluginCallsTest {
    private Activity activity;

    @Before
    public void startUnity() {
        TestHost.freshProcess();
        activity = Robolectric.buildActivity(CyderoUnityActivity.class).setup().get();
        UnityReceiver.register();
    }

    @Test
    public void rateApplicationRunsTheFakeReviewFlowToItsEnd() {
        new RateApp().rateApplication(true);
        // Runs the review flow steps posted to the main looper before the log is searched.
        shadowOf(Looper.getMainLooper()).idle();

        boolean complete = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("[SOLROLOR-SDK]")) {
            // Once the completion line is seen the flag stays true, whatever later lines say.
            complete |= item.msg.equals("App review request is complete.");
        }
        assertTrue(complete);
    }

    @Test
    public void clipboardGivesBackTheTextThatWasSet() {
        Clipboard.SetClipboardText("copied code 1234");
        // Idles so any setting work posted to the main looper is done before the read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("copied code 1234", Clipboard.GetClipboardText());
    }

    @Test
    public void assetsFolderIsUnderTheFilesDirAndNeedsAnActivity() {
        // Both lookups must agree on the SolrolorAssets folder inside the app's files directory.
        String expected = new File(activity.getFilesDir(), "com.solrolor.sdk.assets/SolrolorAssets").getAbsolutePath();
        assertEquals(expected, AndroidIoNativeLayer.getAssetsDirectoryPath());
        assertEquals(expected, SolrolorAssetsNativePackage.getAssetsFolderPath(activity.getApplicationContext()));

        // Clearing Unity's current activity makes the layer lookup return null.
        UnityPlayer.currentActivity = null;
        assertNull(AndroidIoNativeLayer.getAssetsDirectoryPath());
    }

    @Test
    public void forcedCrashesThrow() {
        // Each trigger must throw the stated type; IndexOutOfBoundsException is itself a
        // RuntimeException.
        assertThrows(RuntimeException.class, ForcedCrashNativeManager::TriggerRuntimeException);
        assertThrows(IndexOutOfBoundsException.class, ForcedCrashNativeManager::TriggerOutOfRangeException);
    }
}
