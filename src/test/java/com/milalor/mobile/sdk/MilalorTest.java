/*
 * Tests the SDK facade in callback mode. Each sent segment's header and payload are parsed into
 * JSON and kept in order. The SDK's work runs on the manager's handler thread, and tests drive its
 * looper with idle() for due tasks and advance() for timed splits. Input is dispatched through the
 * activity's window callback, which initialize replaces with MilalorWindowCallback, so recorded
 * touches and keys follow framework dispatch. setUp puts back the shared static manager and
 * battery receiver and starts a fresh activity; tearDown quits the worker thread.
 */
package com.milalor.mobile.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.cydero.unity.CyderoUnityActivity;
import com.cydero.unity.TestHost;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.BatteryMonitor;
import unnamed.JsonWriter;
import unnamed.MilalorManager;
import unnamed.MotionSample;
import unnamed.QuadVertices;
import unnamed.SpriteTransform;

/**
 * The SDK through its facade in callback mode, with input dispatched through the activity's
 * window as the framework does.
 */
@RunWith(RobolectricTestRunner.class)
public class MilalorTest {
    /**
     * Each entry is {header, payload}. A copy-on-write list because the callback may append from
     * the worker thread while the test thread reads.
     */
    private final List<JSONObject[]> segments = new CopyOnWriteArrayList<>();
    private ActivityController<CyderoUnityActivity> controller;
    private CyderoUnityActivity activity;

    @Before
    public void setUp() {
        TestHost.freshProcess();
        // The manager is static and shared by all tests, so its fields are reset by hand:
        // initialized, counters, max flags, last user id, open segments and touch times go back to
        // their starting values. This keeps seg_count, prompt, segmentMaxReached and USERID
        // deduplication starting fresh in each test.
        MilalorManager m = Milalor.milalorManager;
        m.initialized = false;
        m.segmentCounter = 0;
        m.segmentMaxReached = false;
        m.trackingMaxReached = false;
        m.lastUserId = null;
        m.activeSegment = null;
        m.trackingSegment = null;
        m.touchStartTime = 0;
        m.touchStartUptime = 0;
        m.lastResolution = null;
        // Cleared so that the battery broadcast test sees a receiver registered by this test's
        // initialize.
        BatteryMonitor.receiver = null;
        // The activity is created after the reset so its lifecycle callbacks meet a clean manager.
        controller = Robolectric.buildActivity(CyderoUnityActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // handlerThread is null when initialize never created one; otherwise the thread is quit so
        // workers from earlier tests do not pile up.
        if (Milalor.milalorManager.handlerThread != null) {
            Milalor.milalorManager.handlerThread.quit();
        }
    }

    private MilalorSettings.Builder builder() {
        // A JSON parse failure becomes an AssertionError instead of being dropped.
        return new MilalorSettings.Builder("tok-1").callback((header, payload) -> {
            try {
                segments.add(new JSONObject[]{new JSONObject(header), new JSONObject(payload)});
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        });
    }

    private Looper worker() {
        // Exists only after an accepted initialize; before that this would throw a
        // NullPointerException.
        return Milalor.milalorManager.handlerThread.getLooper();
    }

    private void idle() {
        shadowOf(worker()).idle();
    }

    private void advance(long millis) {
        // Moves the worker's clock forward, running delayed tasks such as interval checks and
        // duration splits as they fall due.
        shadowOf(worker()).idleFor(Duration.ofMillis(millis));
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Dispatch goes through the window callback rather than the activity so
        // MilalorWindowCallback sees each event first, as with framework input; down and event
        // times are both "now".
        activity.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private void key(int action) {
        long now = SystemClock.uptimeMillis();
        // KEYCODE_A is arbitrary; only the action matters to the assertions.
        activity.getWindow().getCallback().dispatchKeyEvent(new KeyEvent(now, now, action, KeyEvent.KEYCODE_A, 0));
    }

    /** The payloads sent, in order. */
    private List<JSONObject> payloads() {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject[] segment : segments) {
            list.add(segment[1]);
        }
        return list;
    }

    /**
     * Returns the first payload whose seg_name matches, so a repeated name yields its earliest
     * segment; the failure message gives how many segments did arrive.
     */
    private JSONObject payload(String name) {
        for (JSONObject[] segment : segments) {
            if (name.equals(segment[1].optString("seg_name"))) {
                return segment[1];
            }
        }
        throw new AssertionError("no segment " + name + " in " + segments.size());
    }

    @Test
    public void initializeSendsInitSegmentWithMetadataAndAppliesTheLogSettings() throws Exception {
        List<String> logs = new CopyOnWriteArrayList<>();
        // The logger callback receives priority, tag, message and throwable; the test keeps
        // "priority message" so the level filter can be checked by prefix.
        Milalor.initialize(activity, builder().forceActivateAllSensors(true)
                .logLevel(MilalorSettings.LogLevel.INFO).loggerCallback((p, tag, msg, t) -> logs.add(p + " " + msg)));
        idle();

        assertTrue(activity.getWindow().getCallback() instanceof MilalorWindowCallback);
        assertEquals(1, segments.size());
        JSONObject header = segments.get(0)[0];
        JSONObject init = segments.get(0)[1];
        assertEquals("tok-1", header.getString("app_token"));
        assertEquals("INIT", header.getString("seg_name"));
        // Thirty-six characters is the length of a UUID in its canonical text form; the INIT
        // payload carries the same id.
        assertEquals(36, Milalor.getSessionId().length());
        assertEquals(Milalor.getSessionId(), init.getString("session_id"));
        assertEquals(1023, init.getLong("active_sensors"));
        assertEquals("com.cydero.monopolygo", init.getString("app_package_name"));
        // The INIT segment is the first counted, so seg_count starts at 1 and is_new is true.
        assertEquals(1, init.getInt("seg_count"));
        assertTrue(init.getBoolean("is_new"));
        JSONObject meta = init.getJSONObject("meta_android");
        assertEquals(android.os.Build.MODEL, meta.getJSONObject("build").getString("model"));
        assertEquals(35, meta.getJSONObject("version").getInt("sdk_int"));
        assertFalse(meta.getJSONObject("security").getBoolean("rooted"));
        assertTrue(meta.getJSONObject("emulation").getInt("num_cores") > 0);
        assertEquals(7, init.getJSONArray("seq_resolution").getJSONArray(0).length());
        // The chosen level and listener are the ones SdkLogger uses.
        assertTrue(logs.toString(), logs.stream().anyMatch(s -> s.startsWith("4 ") && s.contains("Milalor SDK Initialized")));
        // With level INFO, nothing at priority 2 or 3 (android.util.Log VERBOSE and DEBUG) reaches
        // the listener.
        assertTrue(logs.stream().noneMatch(s -> s.startsWith("2 ") || s.startsWith("3 ")));
    }

    @Test
    public void callsBeforeInitializeAndRefusedArgumentsAreIgnored() {
        // Before initialize, every call is ignored and the session id stays the empty string.
        Milalor.beginSegment("early");
        Milalor.endSegment();
        Milalor.beginTracking();
        Milalor.setUserId("u");
        Milalor.onResume();
        assertEquals("", Milalor.getSessionId());
        // A null activity, null settings and an empty token are each refused, so initialized stays
        // false.
        Milalor.initialize(null, builder());
        Milalor.initialize(activity, (MilalorSettings) null);
        Milalor.initialize(activity, new MilalorSettings.Builder(""));
        assertFalse(Milalor.milalorManager.initialized);

        // initSegmentDisabled suppresses INIT. The following calls each produce nothing: a null,
        // empty or "INIT" name, ending with no open segment, an empty user id, a null value and
        // ending tracking that never began. segmentCounter stays 0.
        Milalor.initialize(activity, builder().initSegmentDisabled(true));
        Milalor.beginSegment(null);
        Milalor.beginSegment("");
        Milalor.beginSegment("INIT");
        Milalor.endSegment();
        Milalor.setUserId("");
        Milalor.setKeyValues("k", null);
        Milalor.endTracking();
        idle();
        assertTrue(segments.isEmpty());
        assertEquals(0, Milalor.milalorManager.segmentCounter);
    }

    @Test
    public void segmentCarriesItsTouchesKeysIdsAndKeyValues() throws Exception {
        Milalor.initialize(activity, builder());
        Milalor.beginSegment("level1");
        idle();
        touch(MotionEvent.ACTION_DOWN, 10f, 20f);
        touch(MotionEvent.ACTION_UP, 10f, 20f);
        key(KeyEvent.ACTION_DOWN);
        key(KeyEvent.ACTION_UP);
        Milalor.setKeyValues("k", "v");
        Milalor.setUserId("user-1");
        Milalor.setAdditionalId("add-1");
        // Requested while level1 is open, so level1 still carries tok-1. The later tok-3 request
        // replaces it before tok-2 is ever applied.
        Milalor.changeAppToken("tok-2");
        Milalor.endSegment();
        idle();

        assertEquals("user-1", payload("USERID").getString("user_id"));
        JSONObject level = payload("level1");
        assertEquals("user-1", level.getString("user_id"));
        assertEquals("add-1", level.getString("additional_id"));
        assertEquals("tok-1", level.getString("app_token"));
        // INIT counted 1, so level1 is 2. The USERID segment does not advance the count.
        assertEquals(2, level.getInt("seg_count"));
        // Mode 2 marks a regular segment; tracking segments carry mode 1, and prompt counts
        // regular segments from 1.
        assertEquals(2, level.getInt("mode"));
        assertEquals(1, level.getInt("prompt"));
        assertEquals("[[\"k\",\"v\"]]", level.getJSONArray("key_values").toString());
        JSONArray motion = level.getJSONArray("seq_motion");
        assertEquals(2, motion.length());
        JSONArray down = motion.getJSONArray(0);
        // Each motion row has 9 values: index 2 holds 1 for the down and 5 for the up, and indices
        // 3 and 4 the coordinates.
        assertEquals(9, down.length());
        assertEquals(1, down.getInt(2));
        assertEquals(10.0, down.getDouble(3), 0);
        assertEquals(20.0, down.getDouble(4), 0);
        assertEquals(5, motion.getJSONArray(1).getInt(2));
        // Stripping ".0" makes the comparison ignore whether numbers were written as doubles; one
        // row per key action, down then up.
        assertEquals("[[0,0,1],[0,0,2]]", level.getJSONArray("seq_key").toString().replace(".0", ""));
        assertEquals(2, level.getJSONObject("meta_android").getJSONArray("input_devices_motion").getJSONArray(0).getInt(3));
        assertEquals(2, level.getJSONObject("meta_android").getJSONArray("input_devices_keys").getJSONArray(0).getInt(2));

        // The token changes only once no segment is active; then an INIT segment restarts the count.
        Milalor.changeAppToken("tok-3");
        idle();
        JSONObject last = payloads().get(payloads().size() - 1);
        assertEquals("INIT", last.getString("seg_name"));
        assertEquals("tok-3", last.getString("app_token"));
        assertEquals(1, last.getInt("seg_count"));
        assertTrue(payloads().stream().noneMatch(p -> "tok-2".equals(p.optString("app_token"))));
    }

    @Test
    public void segmentsStopAtTheMaximumAndFallBackToTheDefaultAdditionalId() throws Exception {
        // With maxSegments 2, only "a" and "b" are sent, with prompts 1 and 2. "c" and "d" are
        // dropped and the max flag is set. With no additional id set, "def" is used.
        Milalor.initialize(activity, builder().initSegmentDisabled(true).maxSegments(2).defaultAdditionalId("def"));
        Milalor.beginSegment("a");
        Milalor.beginSegment("b");
        Milalor.beginSegment("c");
        Milalor.beginSegment("d");
        Milalor.endSegment();
        idle();

        assertEquals(2, segments.size());
        assertEquals(1, payload("a").getInt("prompt"));
        assertEquals(2, payload("b").getInt("prompt"));
        assertEquals("def", payload("a").getString("additional_id"));
        assertTrue(Milalor.milalorManager.segmentMaxReached);
    }

    @Test
    public void trackingKeepsItsFirstUserIdWhileARegularSegmentTakesTheLatest() throws Exception {
        Milalor.initialize(activity, builder().initSegmentDisabled(true));
        // Traced: USERID segments are sent for p1 at tracking start and once for p2, since the
        // repeated p2 matches the last user id. Key "k" set twice keeps only "w". Segment "s"
        // takes p2, while the tracking segment, ended last, keeps p1.
        Milalor.beginTracking("p1");
        Milalor.beginSegment("s");
        Milalor.setUserId("p2");
        Milalor.setUserId("p2");
        Milalor.setKeyValues("k", "v");
        Milalor.setKeyValues("k", "w");
        Milalor.endSegment();
        Milalor.endTracking();
        idle();

        List<String> userIdSegments = new ArrayList<>();
        for (JSONObject p : payloads()) {
            if ("USERID".equals(p.optString("seg_name"))) {
                userIdSegments.add(p.getString("user_id"));
            }
        }
        assertEquals("[p1, p2]", userIdSegments.toString());
        assertEquals("p2", payload("s").getString("user_id"));
        assertEquals("[[\"k\",\"w\"]]", payload("s").getJSONArray("key_values").toString());
        JSONObject tracking = payloads().get(payloads().size() - 1);
        assertEquals(1, tracking.getInt("mode"));
        assertEquals("p1", tracking.getString("user_id"));
        assertEquals("[[\"k\",\"w\"]]", tracking.getJSONArray("key_values").toString());
    }

    @Test
    public void trackingSplitsByMotionCountThenByDuration() throws Exception {
        // Motion threshold 2 checked every 1000 ms, and a forced split after 5000 ms.
        Milalor.initialize(activity, builder().initSegmentDisabled(true)
                .autoMotionAmount(2).autoMotionIntervalMillis(1000).autoMaxDurationMillis(5000));
        Milalor.beginTracking("player");
        idle();
        assertEquals("player", payload("USERID").getString("user_id"));
        // Traced: two touches, then at 1000 ms the check finds 2 motions, which is the threshold,
        // so a count split (prompt 3, mode 1) follows the USERID segment. Four more seconds
        // produce nothing. At 6000 ms, 5000 ms after the previous split, a duration split (prompt
        // 4) covers exactly 5000 ms of uptime.
        touch(MotionEvent.ACTION_DOWN, 1f, 1f);
        touch(MotionEvent.ACTION_UP, 1f, 1f);
        advance(1000);
        assertEquals(2, segments.size());
        JSONObject byCount = segments.get(1)[1];
        assertEquals(3, byCount.getInt("prompt"));
        assertEquals(1, byCount.getInt("mode"));
        assertEquals("player", byCount.getString("user_id"));
        assertEquals(2, byCount.getJSONArray("seq_motion").length());
        for (int i = 0; i < 4; i++) {
            advance(1000);
        }
        assertEquals(2, segments.size());
        advance(1000);
        assertEquals(3, segments.size());
        assertEquals(4, segments.get(2)[1].getInt("prompt"));
        assertEquals(5000, segments.get(2)[1].getJSONObject("times").getLong("uptime_end")
                - segments.get(2)[1].getJSONObject("times").getLong("uptime_start"));
        // Ending tracking sends a final segment with prompt 1 and no motion, since the two touches
        // went into the count split.
        Milalor.endTracking();
        idle();
        assertEquals(4, segments.size());
        assertEquals(1, segments.get(3)[1].getInt("prompt"));
        assertEquals(0, segments.get(3)[1].getJSONArray("seq_motion").length());
    }

    @Test
    public void touchSegmentSpansFromTheFirstTouch() throws Exception {
        // The 1000 ms window starts at the first touch, not at initialize, so a second with no
        // touch sends nothing.
        Milalor.initialize(activity, builder().initSegmentDisabled(true).touchSegmentDurationMillis(1000));
        idle();
        advance(1000);
        assertTrue(segments.isEmpty());
        touch(MotionEvent.ACTION_DOWN, 5f, 5f);
        advance(1000);

        JSONObject touchSegment = payload("TOUCH");
        assertEquals(1, touchSegment.getJSONArray("seq_motion").length());
        assertTrue(touchSegment.getBoolean("is_new"));
        // A TOUCH segment is sent once and recorded by the touch_checked preference, so another
        // second sends no second one.
        assertTrue(activity.getSharedPreferences("Milalor_temp_shared_preferences", Context.MODE_PRIVATE)
                .getBoolean("touch_checked", false));
        advance(1000);
        assertEquals(1, segments.size());
    }

    @Test
    public void sensorsBatteryAndLifecycleAreRecordedWhileResumed() throws Exception {
        SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = shadowOf(sensorManager);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer is added before initialize so the SDK finds it; supported_sensors then
        // reads 1.
        shadowSensors.addSensor(accelerometer);
        Milalor.initialize(activity, builder().initSegmentDisabled(true).forceActivateAllSensors(true));
        Milalor.beginSegment("play");
        idle();
        touch(MotionEvent.ACTION_DOWN, 1f, 1f);
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{1f, 2f, 3f}).setTimestamp(1).build());
        // Level 50 of scale 100 is recorded as 0.5. The broadcast runs on the main looper, hence
        // the idle that follows.
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 50).putExtra("scale", 100));
        shadowOf(Looper.getMainLooper()).idle();
        // Stopping unregisters the sensor listener, so the {7,7,7} event is not recorded and
        // seq_acc keeps only {1,2,3}. Resuming registers the listener again.
        controller.pause().stop();
        assertFalse(shadowSensors.hasListener(Milalor.milalorManager.sensoryManager));
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{7f, 7f, 7f}).setTimestamp(2).build());
        controller.start().resume();
        assertTrue(shadowSensors.hasListener(Milalor.milalorManager.sensoryManager));
        touch(MotionEvent.ACTION_UP, 1f, 1f);
        Milalor.endSegment();
        idle();

        JSONObject play = payload("play");
        assertEquals("[[0,1,2,3]]", play.getJSONArray("seq_acc").toString().replace(".0", ""));
        assertEquals("[[0,0.5]]", play.getJSONArray("seq_battery").toString());
        // The pause/stop/start/resume cycle leaves three lifecycle rows.
        assertEquals("[[0,2],[0,3],[0,1]]", play.getJSONArray("seq_life").toString().replace(".0", ""));
        assertEquals(1, play.getLong("supported_sensors"));
    }

    @Test
    public void jsonWriterWritesPrimitiveArraysAndTextKeysAfterAFailedCall() {
        // A UUID value cannot be written, so toJson returns null. The same writer then serialises
        // the next map: primitive arrays as JSON arrays, an enum key by its name and a
        // StringBuilder key by its text.
        JsonWriter writer = new JsonWriter();
        LinkedHashMap<Object, Object> failing = new LinkedHashMap<>();
        failing.put("id", UUID.randomUUID());
        assertNull(writer.toJson(failing));
        LinkedHashMap<Object, Object> map = new LinkedHashMap<>();
        map.put("ints", new int[]{1, 2});
        map.put(MilalorSettings.LogLevel.DEBUG, new double[]{0.5});
        map.put(new StringBuilder("sb"), 1);
        assertEquals("{\"ints\":[1,2],\"DEBUG\":[0.5],\"sb\":1}", writer.toJson(map));
    }

    @Test
    public void motionSampleWithAnUnsetTrendPrintsAQuestionMark() {
        // A fresh sample prints "?" in the third position, where the unset trend goes.
        assertEquals("[0, 0, ?, 0.0, 0.0, 0.0, 0.0, 0.0, 0, 0, 0, 0]", new MotionSample().toString());
    }

    @Test
    public void spriteSettersMarkItsBuiltMatrixDirty() {
        // Each setter returns the sprite and sets dirty; the flag is cleared between calls so each
        // setter is checked on its own.
        SpriteTransform sprite = new SpriteTransform(new QuadVertices());
        assertTrue(sprite.setScale(2f, 2f).dirty);
        sprite.dirty = false;
        assertTrue(sprite.setPosition(1f, 1f).dirty);
        sprite.dirty = false;
        assertTrue(sprite.setRotation(30f).dirty);
    }
}
