/*
 * Checks, on a Robolectric host activity, that SolrolorLoginFragment attaches itself, opens a URL
 * as a custom tab, and decides on return whether to open the fallback. setUp clears the static
 * startExecuted flag and builds the activity before start() is called. launch() is the shared step
 * that triggers launchUrlWithFallback and checks the tab intent. Each test simulates the tab
 * closing with the same sequence: pause, a RESULT_CANCELED result, then resume.
 */
package com.solrolor.identity.customtabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.cydero.unity.CyderoUnityActivity;
import com.cydero.unity.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SolrolorLoginFragmentTest {
    private static final String URL = "https://login.example.com/authorize";
    private static final String FALLBACK = "https://login.example.com/fallback";

    private ActivityController<CyderoUnityActivity> controller;
    private ShadowActivity shadowActivity;

    @Before
    public void setUp() {
        TestHost.freshProcess();
        // start() runs once per process: each test is a fresh process here.
        ReflectionHelpers.setStaticField(SolrolorLoginFragment.class, "startExecuted", false);
        controller = Robolectric.buildActivity(CyderoUnityActivity.class).setup();
        shadowActivity = shadowOf(controller.get());
        SolrolorLoginFragment.start();
        // Idling the main looper runs any work that start queued there, so the tests see the
        // fragment in its final state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent launch() {
        SolrolorLoginFragment.launchUrlWithFallback(URL, FALLBACK);
        // The tab is expected to start for a result, and this same intent is later handed to
        // receiveResult to answer that request. If nothing was started, this line fails with a
        // NullPointerException.
        Intent tab = shadowActivity.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals(Uri.parse(URL), tab.getData());
        // This session extra is what marks the VIEW intent as a custom tab rather than a plain
        // browser launch.
        assertTrue(tab.getExtras().containsKey("android.support.customtabs.extra.SESSION"));
        return tab;
    }

    @Test
    public void theUrlOpensAsACustomTabAndUnhandledTheFallbackOpens() {
        assertSame(SolrolorLoginFragment.getInstance(),
                controller.get().getSupportFragmentManager().findFragmentByTag("SolrolorLoginFragment"));
        Intent tab = launch();
        assertEquals(SolrolorLoginFragment.LoginStatus.STARTED,
                SolrolorLoginFragment.getLoginStatus(SolrolorLoginFragment.getInstance()));

        // Pausing, delivering the result and then resuming follows the order the host goes through
        // when the tab closes. The fallback is only looked for after resume.
        controller.pause();
        shadowActivity.receiveResult(tab, Activity.RESULT_CANCELED, null);
        controller.resume();

        // The fallback is expected as a plain startActivity. The tab's start-for-result was
        // already consumed by launch().
        Intent fallback = shadowActivity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, fallback.getAction());
        assertEquals(Uri.parse(FALLBACK), fallback.getData());
        assertEquals(SolrolorLoginFragment.LoginStatus.NOT_STARTED,
                SolrolorLoginFragment.getLoginStatus(SolrolorLoginFragment.getInstance()));
    }

    @Test
    public void aRedirectBackToTheAppOpensNoFallbackAndStartRunsOnce() {
        SolrolorLoginFragment first = SolrolorLoginFragment.getInstance();
        // A second start() while startExecuted is set must keep the same fragment instance.
        SolrolorLoginFragment.start();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(first, SolrolorLoginFragment.getInstance());

        Intent tab = launch();
        controller.pause();
        // The redirect back into the app arrives before the cancelled result. This is the only
        // difference from the first test, and it must stop the fallback from opening.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("cydero://login?code=1")));
        shadowActivity.receiveResult(tab, Activity.RESULT_CANCELED, null);
        controller.resume();

        assertEquals(SolrolorLoginFragment.LoginStatus.NOT_STARTED,
                SolrolorLoginFragment.getLoginStatus(SolrolorLoginFragment.getInstance()));
        // This loop drains every activity still recorded as started, and none may be the fallback.
        // It also passes when nothing else was started.
        for (Intent started; (started = shadowActivity.getNextStartedActivity()) != null; ) {
            assertNotEquals(Uri.parse(FALLBACK), started.getData());
        }
    }
}
