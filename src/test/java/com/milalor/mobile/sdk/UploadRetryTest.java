package com.milalor.mobile.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Message;
import android.os.SystemClock;

import collector.RecordCollector;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import unnamed.NetworkManager;
import unnamed.NetworkRequest;
import unnamed.UploadConfig;

/**
 * Issue 7, second job: 502, 503 and 504 are retried with X-Retry-Num and back-off until they
 * succeed or the deadline passes; other answers are not retried; the queue limit holds. The
 * network looper runs on Robolectric's clock, so each back-off passes only when the test moves it.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadRetryTest {
    private final SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    private RecordCollector collector;
    private NetworkManager network;
    private ShadowLooper looper;

    @Before
    public void start() throws Exception {
        collector = new RecordCollector(0);
        RecordCollector.trustInThisJvm();
    }

    @After
    public void stop() {
        if (network != null) {
            network.handler.getLooper().quit();
        }
        collector.stop();
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        MilalorUploadTest.release();
    }

    /** A network module of its own, with back-off 1000, 2000, then 3000 ms and no jitter. */
    private void startNetwork() {
        UploadConfig config = new UploadConfig();
        config.url = collector.url();
        config.initialBackoffMs = 1000;
        config.backoffMultiplier = 2;
        config.maxBackoffMs = 3000;
        config.minJitter = 1;
        config.maxJitter = 1;
        config.deadlineMs = 5000;
        config.queueLimit = 2;
        network = new NetworkManager(config);
        looper = shadowOf(network.handler.getLooper());
    }

    /** Posts an envelope as SegmentHandler does and lets the network thread handle it. */
    private void post(String segName) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(("{\"seg_name\":\"" + segName + "\"}").getBytes());
        }
        String envelope = "{\"seg_name\":\"" + segName + "\",\"payload\":\""
                + Base64.getEncoder().encodeToString(bytes.toByteArray()) + "\"}";
        network.handler.sendMessage(Message.obtain(network.handler, 1, new NetworkRequest(network.settings, envelope)));
        looper.idle();
    }

    private long nextDelay() {
        return looper.getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
    }

    private String segName(int index) throws Exception {
        return collector.await(index, 0).envelope.get("seg_name").getAsString();
    }

    @Test
    public void gatewayErrorThroughTheFacadeIsRetriedAfterBackoff() throws Exception {
        collector.answerNext(503);
        MilalorUploadTest.initialize(collector.url());
        RecordCollector.Received first = collector.await(0, 20000);
        network = Milalor.milalorManager.networkManager;
        looper = shadowOf(network.handler.getLooper());
        looper.idle();
        UploadConfig config = network.settings;
        long delay = nextDelay();
        assertTrue(delay >= config.initialBackoffMs * config.minJitter && delay <= config.initialBackoffMs * config.maxJitter);
        looper.idleFor(Duration.ofMillis(delay));
        RecordCollector.Received retry = collector.await(1, 20000);
        assertNull(first.retryNum);
        assertEquals("1", retry.retryNum);
        assertEquals(200, retry.status);
        assertEquals(first.envelope, retry.envelope);
    }

    @Test
    public void backoffGrowsToItsCapUntilTheDeadlineDropsTheRequest() throws Exception {
        startNetwork();
        collector.answerNext(503, 502, 504, 503);
        post("A");
        post("B");
        assertEquals(1000, nextDelay());
        looper.idleFor(Duration.ofMillis(1000));
        assertEquals(2000, nextDelay());
        looper.idleFor(Duration.ofMillis(2000));
        // 3000 ms after the first send the deadline (5000) is still ahead: one more try, 3000 later.
        assertEquals(3000, nextDelay());
        looper.idleFor(Duration.ofMillis(3000));
        assertEquals("3", collector.await(3, 0).retryNum);
        // That try's 503 comes past the deadline: A is dropped and B goes at once.
        assertEquals("B", segName(4));
        assertNull(collector.await(4, 0).retryNum);
        looper.idleFor(Duration.ofMillis(60000));
        assertEquals(5, collector.count());
    }

    @Test
    public void otherAnswersAreNotRetriedAndTheQueueLimitHolds() throws Exception {
        startNetwork();
        collector.answerNext(503, 500);
        post("A");
        // A waits for its retry at the head; B fills the queue (limit 2) and C is dropped.
        post("B");
        post("C");
        looper.idleFor(Duration.ofMillis(1000));
        looper.idleFor(Duration.ofMillis(60000));
        assertEquals(500, collector.await(1, 0).status);
        assertEquals("B", segName(2));
        assertEquals(3, collector.count());
    }

    @Test
    public void aRequestAddedWhileTheNextHeadWaitsForItsRetryWaitsBehindIt() throws Exception {
        startNetwork();
        collector.answerNext(503, 200, 503);
        post("A");
        post("B");
        // A's retry succeeds, then B gets 503 and waits for its retry when C comes.
        looper.idleFor(Duration.ofMillis(1000));
        post("C");
        assertEquals(3, collector.count());
        looper.idleFor(Duration.ofMillis(60000));
        assertEquals("1", collector.await(3, 0).retryNum);
        assertEquals("C", segName(4));
        assertEquals(5, collector.count());
    }
}
