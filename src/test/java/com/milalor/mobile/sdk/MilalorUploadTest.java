/*
 * Brings up the local HTTPS collector, points the Milalor facade at it and checks what arrives
 * there. start makes the collector, makes the JVM trust its certificate and only then initializes
 * the facade, so the first upload can already connect. stop undoes these steps. UploadRetryTest
 * also uses initialize and release. The test expects three uploads in order: INIT, then USERID,
 * then the segment it ended.
 */
package com.milalor.mobile.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import collector.RecordCollector;

import com.cydero.unity.CyderoUnityActivity;
import com.cydero.unity.TestHost;
import com.google.gson.JsonObject;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.MilalorManager;

/** Issue 7, first job: without a callback, a segment ended through the facade reaches the collector. */
@RunWith(RobolectricTestRunner.class)
public class MilalorUploadTest {
    /**
     * This is read when the test object is built, before start replaces the process-wide default
     * with one that trusts only the collector. stop puts it back, so later tests are not left able
     * to reach only the collector.
     */
    private final SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    private RecordCollector collector;

    @Before
    public void start() throws Exception {
        // Port 0 lets the server take any free port, which is why the facade is given
        // collector.url() and not a fixed address.
        collector = new RecordCollector(0);
        RecordCollector.trustInThisJvm();
        initialize(collector.url());
    }

    @After
    public void stop() {
        collector.stop();
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        release();
    }

    /** Initializes the facade in upload mode, whatever an earlier test class left in its statics. */
    static void initialize(String uploadUrl) {
        MilalorManager m = Milalor.milalorManager;
        // These reset the flags and counters that MilalorManager kept from an earlier initialize,
        // so limits or counts from one class do not carry into the next.
        m.initialized = false;
        m.segmentMaxReached = false;
        m.trackingMaxReached = false;
        m.segmentCounter = 0;
        m.touchStartUptime = 0;
        TestHost.freshProcess();
        // setup() takes the activity through create, start and resume before the facade receives
        // it. The builder gives the token and the collector's URL as the upload target.
        Milalor.initialize(Robolectric.buildActivity(CyderoUnityActivity.class).setup().get(),
                new MilalorSettings.Builder("tok-upload").uploadUrl(uploadUrl));
    }

    /**
     * Robolectric keeps statics between test classes: stops the facade's threads, so that no
     * retry of this test reaches a later one, and lets the next initialize run in full.
     */
    static void release() {
        MilalorManager m = Milalor.milalorManager;
        // The threads exist only after an initialize has run, so they are quit only when
        // initialized is set.
        if (m.initialized) {
            m.handlerThread.quit();
            m.networkManager.handler.getLooper().quit();
        }
        m.initialized = false;
    }

    @Test
    public void segmentEndedThroughTheFacadeArrivesAsItsJson() throws Exception {
        Milalor.beginSegment("level");
        Milalor.setUserId("Zo\u00eb-\u00fc");
        Milalor.setKeyValues("gold", "7");
        Milalor.endSegment();
        // await returns null when 20000 ms pass without this upload, so a missing upload fails
        // here with a NullPointerException rather than a failed assertion.
        assertEquals("INIT", collector.await(0, 20000).segment.get("seg_name").getAsString());
        assertEquals("USERID", collector.await(1, 20000).segment.get("seg_name").getAsString());
        RecordCollector.Received upload = collector.await(2, 20000);
        JsonObject segment = upload.segment;
        assertEquals("level", segment.get("seg_name").getAsString());
        // The key values arrive as an array of pairs: setKeyValues("gold", "7") gives
        // [["gold","7"]].
        assertEquals("[[\"gold\",\"7\"]]", segment.get("key_values").toString());
        assertEquals(Milalor.getSessionId(), segment.get("session_id").getAsString());
        assertTrue(segment.has("meta_android") && segment.has("seq_motion") && segment.has("times"));
        // Each of these five fields must appear with the same value in the decoded segment and in
        // the envelope that carries it. The key is passed as the failure message.
        for (String key : new String[] {"app_token", "seg_name", "seg_count", "session_id", "user_id"}) {
            assertEquals(key, segment.get(key), upload.envelope.get(key));
        }
        // The non-ASCII user id checks that ë and ü survive the envelope unchanged.
        assertEquals("Zo\u00eb-\u00fc", upload.envelope.get("user_id").getAsString());
        assertEquals("prod", upload.envelope.get("env").getAsString());
    }
}
