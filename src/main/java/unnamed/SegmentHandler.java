/*
 * Turns messages on a Looper thread into segment lifecycle changes, keeping all state in the
 * tracker object passed to the constructor: the active and tracking segments, the segment counter
 * they share, the max-reached latches and the last user id. Regular segments go through
 * beginSegment and endSegment. Tracking segments are handled inline and rolled over by a tracking
 * check that re-posts itself. Every finished segment reaches sendSegment, which gathers motion,
 * key and sensor samples from the tracker's data manager for the segment's uptime window and makes
 * their times relative to the segment start. The payload then goes either to a settings callback
 * as JSON or, gzip-compressed and Base64-encoded inside a JSON request, to the network manager's
 * handler.
 */
package unnamed;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Base64;

import com.milalor.mobile.sdk.MilalorSettings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;

/**
 * The tracker's fields are read and written here without locking, so the order in which messages
 * reach this handler's Looper sets the order of every segment state change.
 */
public final class SegmentHandler extends Handler
{
    /**
     * Holds the shared state: settings, id generator, metadata, data buffers and the current
     * segments, which the handler both reads and writes back.
     */
    public final MilalorManager tracker;

    public SegmentHandler(final Looper looper, final MilalorManager tracker)
    {
        super(looper);
        this.tracker = tracker;
    }

    /**
     * Dispatches on msg.what. An Exception thrown inside any case is caught at the bottom and
     * logged, so it does not escape to the Looper and later messages are still handled.
     */
    @Override
    public final void handleMessage(final Message msg)
    {
        try
        {
            final MilalorManager imp = this.tracker;
            // A null tracker makes every message a no-op.
            if (imp == null) { return; }
            final RandomStringGenerator idGenerator = imp.idGenerator;
            // After release sets initialized to false, every later message is dropped here,
            // including delayed checks posted earlier.
            if (!imp.initialized) { return; }
            final MilalorSettings settings = imp.settings;

            // Every case below reads settings, so without them the message, release included, is
            // logged and dropped.
            if (settings == null)
            {
                MilalorManager.log.error("Handler", "Settings is null");
                return;
            }

            // Scratch locals for the begin-tracking case, declared outside the switch because all
            // case labels share one scope.
            long time;
            long uptimeMillis;
            switch (msg.what)
            {
                case 16: // touch check
                    MilalorManager.log.verbose("Handler", "TOUCH_CHECK");
                    // Until a first touch has been recorded, this check re-posts itself every
                    // touch-segment interval. Once one exists, the TOUCH segment is sent once and
                    // the check is not re-posted.
                    if (!(imp.touchStartUptime != 0))
                    {
                        // The interval is read from settings on each re-post, so a changed value
                        // applies from the next round.
                        this.sendEmptyMessageDelayed(16, settings.getTouchSegmentDurationMillis());
                        break;
                    }
                    // Writing touch_checked is what lets a later initialization compute isNew as
                    // false, because that case tests only whether the key exists. A preferences
                    // failure is logged and the TOUCH segment is still sent.
                    try
                    {
                        final Reference applicationRef = imp.applicationRef;
                        final Context applicationContext = applicationRef != null ? (Application) applicationRef.get() : null;
                        final SharedPreferences sharedPref = (applicationContext != null) ? applicationContext.getApplicationContext().getSharedPreferences("Milalor_temp_shared_preferences", Context.MODE_PRIVATE) : null;
                        if (sharedPref != null)
                        {
                            final SharedPreferences.Editor editor = sharedPref.edit();
                            // apply writes asynchronously; the key only has to exist by the next
                            // initialization.
                            editor.putBoolean("touch_checked", true).apply();
                        }
                    }
                    catch (final Exception e)
                    {
                        MilalorManager.log.errorWithThrowable("Handler", e);
                    }
                    // touchSegment takes the start of this segment from the recorded first touch,
                    // not from now.
                    this.touchSegment(new Segment("TOUCH", imp.lastUserId, imp.idGenerator.nextString(), imp.metaData, new DisplayInfo(imp.lastResolution)));
                    break;
                // Runs the one-time start-up steps: root check, detector pass over an offscreen
                // renderer, isNew from preferences, then scheduling of the first touch check. Each
                // step has its own try, so a failure in one step is logged and the steps after it
                // still run.
                case 1: // SDK initialized
                    MilalorManager.log.info("Handler", "Milalor SDK Initialized");
                    MilalorManager.log.info("Handler", "SDK Version = %s, AppToken = %s", "1.14.0", imp.settings.getAppToken());
                    if (imp.settings.getDefaultAdditionalId() != null)
                    {
                        MilalorManager.log.info("Handler", "DefaultAdditionalId = %s", imp.settings.getDefaultAdditionalId());
                    }
                    final AndroidMetaData metaData = imp.metaData;
                    // If metaData or its emulation part is null, control skips this block and
                    // reaches the error log below. On the normal path, the break inside the last
                    // try is what keeps that log from being written.
                    if (metaData != null)
                    {
                        final boolean hasEmulation = metaData.emulation != null;
                        if (hasEmulation)
                        {
                            try
                            {
                                // The result is stored on the security part of the shared metadata
                                // object.
                                final boolean rooted = imp.deviceContext.isRooted();
                                ((DeviceSecurity) imp.metaData.security).rooted = rooted;
                                MilalorManager.log.debug("Handler-root", "isRooted = %s", rooted);
                            }
                            catch (final Exception e3)
                            {
                                MilalorManager.log.errorWithThrowable("Handler-root", e3);
                            }
                            try
                            {
                                MilalorManager.log.debug("Handler", "MilalorDetector Launched");
                                // The renderer is created only so the detector can read from it,
                                // and the static release follows right after.
                                final OffscreenRenderer renderer = new OffscreenRenderer();
                                ((EmulatorDetector2) imp.metaData.emulation).loadFromRenderer(renderer);
                                OffscreenRenderer.release();
                                MilalorManager.log.debug("Handler", "MilalorDetector Complete");
                            }
                            catch (final Exception e4)
                            {
                                MilalorManager.log.errorWithThrowable("Handler", e4);
                            }
                            try
                            {
                                final Reference applicationRef = imp.applicationRef;
                                final Context applicationContext = applicationRef != null ? (Application) applicationRef.get() : null;
                                final SharedPreferences sharedPref = (applicationContext != null) ? applicationContext.getApplicationContext().getSharedPreferences("Milalor_temp_shared_preferences", Context.MODE_PRIVATE) : null;
                                if (sharedPref != null)
                                {
                                    // isNew stays true until a TOUCH segment has been sent in some
                                    // earlier run and touch_checked was saved. Every payload
                                    // carries this flag.
                                    imp.isNew = !sharedPref.contains("touch_checked");
                                }
                                else
                                {
                                    // Without preferences the install is treated as new.
                                    imp.isNew = true;
                                    MilalorManager.log.debug("Handler", "sharedPref = null for TouchSegment check.");
                                }
                                MilalorManager.log.debug("Handler", "is_new = %s", imp.isNew);
                                MilalorManager.log.debug("Handler", "isTouchSegmentDisabled = %s", imp.settings.isTouchSegmentDisabled());
                                MilalorManager.log.debug("Handler", "getTouchSegmentDurationMillis = %s", imp.settings.getTouchSegmentDurationMillis());
                                // The touch check is started only when it is enabled. Case 16 then
                                // re-posts itself until a first touch is recorded.
                                if (!imp.settings.isTouchSegmentDisabled())
                                {
                                    this.sendEmptyMessageDelayed(16, imp.settings.getTouchSegmentDurationMillis());
                                }
                                break;
                            }
                            catch (final Exception e5)
                            {
                                MilalorManager.log.errorWithThrowable("Handler", e5);
                                break;
                            }
                        }
                    }
                    // Reached only when metaData or its emulation part is null; the success path
                    // and both catch paths in that block break before this line.
                    MilalorManager.log.error("Handler", "MilalorMetaData failed to initialize!");
                    break;
                // msg.obj must be a Segment, and a wrong type throws into the outer catch. While
                // trackingMaxReached is set, every begin is refused with a log and no other
                // effect.
                case 7: // begin tracking
                    if (!imp.trackingMaxReached)
                    {
                        if (imp.trackingSegment == null)
                        {
                            final Segment tracking = (Segment)msg.obj;
                            time = System.currentTimeMillis();
                            uptimeMillis = SystemClock.uptimeMillis();
                            // segmentCounter is incremented before the limit test and is shared with
                            // regular segments. For example, with maxSegments 3 and no other
                            // segments, begins 1 to 3 proceed and the 4th latches
                            // trackingMaxReached. A value of -1 or below means no limit.
                            ++imp.segmentCounter;
                            if (imp.settings.getMaxSegments() > -1)
                            {
                                if (imp.settings.getMaxSegments() < imp.segmentCounter)
                                {
                                    if (imp.trackingSegment != null)
                                    {
                                        MilalorManager.log.info("Handler", "Ending Tracking last segment");
                                        this.sendSegment(imp.trackingSegment, System.currentTimeMillis(), SystemClock.uptimeMillis(), 2, 1);
                                        imp.trackingSegment = null;
                                    }
                                    MilalorManager.log.info("Handler", "MaxTrackingSegment of %s reached!", imp.settings.getMaxSegments());
                                    imp.trackingMaxReached = true;
                                    break;
                                }
                                if (tracking.userId == null)
                                {
                                    MilalorManager.log.info("Handler", "Begin Tracking [%s/%s]", imp.segmentCounter, imp.settings.getMaxSegments());
                                }
                                else
                                {
                                    MilalorManager.log.info("Handler", "Begin Tracking userId = %s [%s/%s]", tracking.userId, imp.segmentCounter, imp.settings.getMaxSegments());
                                }
                            }
                            else if (tracking.userId == null)
                            {
                                MilalorManager.log.info("Handler", "Begin Tracking");
                            }
                            else
                            {
                                MilalorManager.log.info("Handler", "Begin Tracking userId = %s", tracking.userId);
                            }
                            // The wall-clock start is kept for reporting, and the uptime start
                            // bounds the sample window used by sendSegment and the duration test
                            // in the tracking check.
                            tracking.startTime = time;
                            tracking.uptimeStart = uptimeMillis;
                            // depth keeps this segment's value of the shared counter. It is sent
                            // as seg_count and compared with maxSegments on end to decide the
                            // cause.
                            tracking.depth = imp.segmentCounter;
                            imp.trackingSegment = tracking;
                            // Starts the periodic tracking check (message 8), which keeps
                            // re-posting at this interval for as long as a tracking segment
                            // exists.
                            this.sendMessageDelayed(Message.obtain(this, 8), imp.settings.getAutoMotionIntervalMillis());
                            // A USERID segment is sent only when the user id differs from the last
                            // one recorded in lastUserId. Its start and end are taken moments apart,
                            // and it is sent with mode 2.
                            if (tracking.userId != null && (imp.lastUserId == null || !imp.lastUserId.equals(tracking.userId)))
                            {
                                imp.lastUserId = tracking.userId;
                                final Segment segment = new Segment("USERID", imp.lastUserId, idGenerator.nextString(), imp.metaData, new DisplayInfo(imp.lastResolution));
                                final long startTime = System.currentTimeMillis();
                                final long uptimeStart = SystemClock.uptimeMillis();
                                segment.startTime = startTime;
                                segment.uptimeStart = uptimeStart;
                                MilalorManager.log.info("Handler", "handle USERID Segment for UserId = %s", String.valueOf(segment.userId));
                                this.sendSegment(segment, startTime, uptimeStart, 1, 2);
                            }
                            break;
                        }
                        MilalorManager.log.warning("Handler", "beginTracking() was called while already tracking, ignoring call!");
                        break;
                    }
                    MilalorManager.log.info("Handler", "MaxTrackingSegment of %s reached!", settings.getMaxSegments());
                    break;
                // Closes the tracking segment. removeMessages(8) comes first so a pending check
                // cannot roll over a segment that has just been closed.
                case 9: // end tracking
                    if (imp.trackingSegment == null)
                    {
                        MilalorManager.log.warning("Handler", "End Tracking called without an active tracking segment.");
                        break;
                    }
                    this.removeMessages(8);
                    int cause = 1;
                    // Cause 2 is sent when depth has reached maxSegments. For example, with
                    // maxSegments 3, depth 3 gives 2 and depth 2 gives 1. A limit of -1 always
                    // gives 1.
                    if (imp.settings.getMaxSegments() > -1 && imp.settings.getMaxSegments() <= imp.trackingSegment.depth)
                    {
                        MilalorManager.log.info("Handler", "Ending last tracking segment");
                        cause = 2;
                    }
                    else
                    {
                        MilalorManager.log.info("Handler", "Segment tracking ended.");
                    }
                    this.sendSegment(imp.trackingSegment, System.currentTimeMillis(), SystemClock.uptimeMillis(), cause, 1);
                    imp.trackingSegment = null;
                    break;
                // Rolls the tracking segment over when it has run for at least
                // getAutoMaxDurationMillis (cause 4), or when at least getAutoMotionAmount motion
                // samples fall between its start and now (cause 3). Duration is tested first and
                // wins when both hold.
                case 8: // tracking check
                    MilalorManager.log.verbose("Handler", "TRACKING_CHECK");
                    if (imp.trackingSegment == null)
                    {
                        // No re-post on this path, so the check chain stops once tracking has
                        // ended.
                        break;
                    }
                    final long sentTime = System.currentTimeMillis();
                    final long uptimeMillis2 = SystemClock.uptimeMillis();
                    int cause2 = 0;
                    // Example: a limit of 60000 ms, a start at uptime 10000 and a check at uptime
                    // 70000 give 60000 >= 60000, so cause 4.
                    if (uptimeMillis2 - imp.trackingSegment.uptimeStart >= imp.settings.getAutoMaxDurationMillis())
                    {
                        MilalorManager.log.debug("Handler", "Tracking Condition met = Duration");
                        cause2 = 4;
                    }
                    else if (QueryUtils.countInRange(imp.dataManager.motionBuffer, imp.trackingSegment.uptimeStart, uptimeMillis2, imp.settings.getAutoMotionAmount()) >= imp.settings.getAutoMotionAmount())
                    {
                        MilalorManager.log.debug("Handler", "Tracking Condition met = Amount");
                        cause2 = 3;
                    }
                    if (cause2 != 0)
                    {
                        // The counter advances for the replacement segment, but this case does not
                        // compare it with maxSegments.
                        ++imp.segmentCounter;
                        // The replacement segment starts at exactly the end time of the one being
                        // closed, so consecutive tracking segments abut with no gap. Only the name
                        // and user id are carried over; key-values and the additional id are not
                        // copied.
                        final Segment segment = new Segment(imp.trackingSegment.name, imp.trackingSegment.userId, idGenerator.nextString(), imp.metaData, new DisplayInfo(imp.lastResolution));
                        segment.startTime = sentTime;
                        segment.uptimeStart = uptimeMillis2;
                        segment.depth = imp.segmentCounter;
                        // The old segment is sent before the replacement becomes current, so
                        // sendSegment works on the window of the segment being closed.
                        this.sendSegment(imp.trackingSegment, sentTime, uptimeMillis2, cause2, 1);
                        imp.trackingSegment = segment;
                    }
                    // Re-posted whether or not a rollover happened, so one check stays pending per
                    // interval.
                    this.sendMessageDelayed(Message.obtain(this, 8), imp.settings.getAutoMotionIntervalMillis());
                    break;
                // Sets the user id on the active regular segment unconditionally, replacing any
                // earlier one. On the tracking segment it is set only if that segment has none
                // yet.
                case 12: // set user id
                    MilalorManager.log.debug("Handler", "SET_USER_ID");
                    final boolean userIdToSegment = imp.activeSegment != null;
                    final boolean userIdToTracking = imp.trackingSegment != null;
                    if (!userIdToSegment && !userIdToTracking)
                    {
                        MilalorManager.log.error("Handler", "setUserId() ignored due to not having an active Segment.");
                        break;
                    }
                    // This type test comes after the no-segment test, so a non-String is reported
                    // only while some segment is active.
                    if (!(msg.obj instanceof String))
                    {
                        MilalorManager.log.error("Handler", "userId object must be String");
                        break;
                    }
                    boolean userIdApplied = false;
                    final String userId = (String)msg.obj;
                    if (userIdToSegment)
                    {
                        imp.activeSegment.userId = userId;
                        MilalorManager.log.info("Handler", "UserId for Segment %s = %s", String.valueOf(imp.activeSegment.name), String.valueOf(imp.activeSegment.userId));
                        userIdApplied = true;
                    }
                    if (userIdToTracking)
                    {
                        if (imp.trackingSegment.userId == null)
                        {
                            imp.trackingSegment.userId = userId;
                            MilalorManager.log.info("Handler", "Set UserId for Tracking Segment = %s", userId);
                            userIdApplied = true;
                        }
                        else
                        {
                            MilalorManager.log.error("Handler", "UserId was already set, end then begin Tracking with the new UserId.");
                        }
                    }
                    // A USERID segment is sent only if the id reached at least one segment and
                    // differs from lastUserId. For example, with lastUserId "a", setting "b" sends
                    // one USERID segment, and setting "b" again sends none.
                    if (userIdApplied && (imp.lastUserId == null || !imp.lastUserId.equals(userId)))
                    {
                        imp.lastUserId = userId;
                        // Start and end come from back-to-back clock reads, so this segment's
                        // sample window is almost empty.
                        final Segment segment = new Segment("USERID", userId, idGenerator.nextString(), imp.metaData, new DisplayInfo(imp.lastResolution));
                        final long startTime2 = System.currentTimeMillis();
                        final long uptimeStart2 = SystemClock.uptimeMillis();
                        segment.startTime = startTime2;
                        segment.uptimeStart = uptimeStart2;
                        MilalorManager.log.info("Handler", "handle USERID Segment for UserId = %s", String.valueOf(segment.userId));
                        this.sendSegment(segment, startTime2, uptimeStart2, 1, 2);
                        break;
                    }
                    break;
                // msg.obj must be a String array holding a key then a value. Another type, or a
                // shorter array, throws into the outer catch. When both segments are active, both
                // get the same pair.
                case 10: // set key value
                    MilalorManager.log.debug("Handler", "SET_KEY_VALUE");
                    final boolean keyValueToSegment = imp.activeSegment != null;
                    final boolean keyValueToTracking = imp.trackingSegment != null;
                    if (!keyValueToSegment && !keyValueToTracking)
                    {
                        MilalorManager.log.error("Handler", "setKeyValue() ignored due to not having an active Segment.");
                        break;
                    }
                    final String[] strings = (String[])msg.obj;
                    if (keyValueToSegment)
                    {
                        // Putting a key that is already present replaces its value in that
                        // segment's map.
                        imp.activeSegment.mapKeyValues.put(strings[0], strings[1]);
                        MilalorManager.log.info("Handler", "KeyValues for Segment %s = [%s,%s]", String.valueOf(imp.activeSegment.name), strings[0], strings[1]);
                    }
                    if (keyValueToTracking)
                    {
                        imp.trackingSegment.mapKeyValues.put(strings[0], strings[1]);
                        MilalorManager.log.info("Handler", "KeyValues for Tracking Segment = [%s,%s]", strings[0], strings[1]);
                        break;
                    }
                    break;
                // Replaces any earlier additional id on either active segment. At send time, a
                // segment whose additionalId is null falls back to the settings default.
                case 13: // set additional id
                    MilalorManager.log.debug("Handler", "SET_ADDITIONAL_ID");
                    final boolean additionalIdToSegment = imp.activeSegment != null;
                    final boolean additionalIdToTracking = imp.trackingSegment != null;
                    if (!additionalIdToSegment && !additionalIdToTracking)
                    {
                        MilalorManager.log.error("Handler", "setAdditionalId() ignored due to not having an active Segment.");
                        break;
                    }
                    if (!(msg.obj instanceof String))
                    {
                        MilalorManager.log.error("Handler", "AdditionalId object must be String");
                        break;
                    }
                    final String additionalId = (String)msg.obj;
                    if (additionalIdToSegment)
                    {
                        imp.activeSegment.additionalId = additionalId;
                        MilalorManager.log.info("Handler", "AdditionalId for Segment %s = %s", String.valueOf(imp.activeSegment.name), imp.activeSegment.additionalId);
                    }
                    if (additionalIdToTracking)
                    {
                        imp.trackingSegment.additionalId = additionalId;
                        MilalorManager.log.info("Handler", "AdditionalId for Tracking Segment = %s", additionalId);
                        break;
                    }
                    break;
                case 15: // change app token
                    MilalorManager.log.debug("Handler", "CHANGE_APP_TOKEN");
                    if (!(msg.obj instanceof String))
                    {
                        MilalorManager.log.error("Handler", "newAppToken object must be String");
                        break;
                    }
                    // The token test comes before the active-segment test, so a non-String is
                    // rejected even while segments are active.
                    final String newAppToken = (String)msg.obj;
                    final boolean segmentActive = imp.activeSegment != null;
                    final boolean trackingActive = imp.trackingSegment != null;
                    // The token can change only when no segment of either kind is active. Only
                    // segmentCounter is reset here; the max-reached flags keep their values.
                    if (!segmentActive && !trackingActive)
                    {
                        imp.settings.setAppToken(newAppToken);
                        MilalorManager.log.info("Handler", "AppToken is now changed to = %s", imp.settings.getAppToken());
                        // With the counter at zero, depth numbering starts again at 1, so the init
                        // segment below gets depth 1.
                        imp.segmentCounter = 0;
                        MilalorManager.log.debug("Handler", "segmentCounter reset to = %d", 0);
                        // Unless disabled, a begin and end pair sends an init segment under the
                        // new token at once. If segmentMaxReached is already set, beginSegment
                        // refuses it and nothing is sent.
                        if (!imp.settings.isInitSegmentDisabled())
                        {
                            final Segment segment = new Segment(idGenerator.nextString(), imp.metaData, new DisplayInfo(imp.lastResolution));
                            this.beginSegment(segment);
                            this.endSegment();
                            break;
                        }
                        break;
                    }
                    else
                    {
                        MilalorManager.log.error("Handler", "changeAppToken() to = %s, ignored due to having an active Segment,\nplease call endTracking()/endSegment() before trying to change AppToken.", newAppToken);
                        break;
                    }
                // Clears initialized first so every message handled afterwards returns early. It
                // then removes every pending message and callback on this handler, the touch and
                // tracking checks included.
                case 11: // release
                    MilalorManager.log.debug("Handler", "ON_RELEASE");
                    imp.initialized = false;
                    // A null token matches all callbacks and messages on this handler.
                    this.removeCallbacksAndMessages(null);
                    break;
                case 5: // begin segment
                    // msg.obj must be a Segment; the cast throws into the outer catch otherwise.
                    this.beginSegment((Segment)msg.obj);
                    break;
                case 6: // end segment
                    this.endSegment();
                    break;
                // beginSegment first closes any active segment with cause 1. The new segment is
                // then ended at once, so its window spans only the time between the two calls.
                case 14: // begin and immediately end a segment
                {
                    final Segment segment = (Segment)msg.obj;
                    this.beginSegment(segment);
                    this.endSegment();
                    break;
                }
                default:
                    break;
            }
        }
        catch (final Exception cause3)
        {
            MilalorManager.log.errorWithThrowable("Handler", cause3);
        }
    }

    /**
     * Closes the active regular segment with mode 2 and clears it. Example: maxSegments 5 and
     * depth 5 give cause 2, depth 4 gives cause 1, and a limit of -1 always gives cause 1.
     */
    public final void endSegment()
    {
        final MilalorManager imp = this.tracker;
        if (imp.activeSegment == null)
        {
            MilalorManager.log.info("Handler", "EndSegment called without an active segment.");
            return;
        }
        int cause = 1;
        if (imp.settings.getMaxSegments() > -1 && imp.settings.getMaxSegments() <= imp.activeSegment.depth)
        {
            MilalorManager.log.info("Handler", "Ending last segment");
            cause = 2;
        }
        else
        {
            MilalorManager.log.info("Handler", "Segment ended.");
        }
        this.sendSegment(imp.activeSegment, System.currentTimeMillis(), SystemClock.uptimeMillis(), cause, 2);
        imp.activeSegment = null;
    }

    /**
     * Starts a regular segment. The counter is shared with tracking segments, so maxSegments 3
     * with one tracking segment already begun allows only two regular begins, and the next one
     * sets the latch.
     */
    public final void beginSegment(final Segment segment)
    {
        final MilalorManager imp = this.tracker;
        // segmentMaxReached serves as the latch for regular segments reaching the maximum. Once it is
        // set, every later begin is refused.
        if (imp.segmentMaxReached)
        {
            MilalorManager.log.info("Handler", "MaxSegment of %s reached!", imp.settings.getMaxSegments());
            return;
        }
        final long time = System.currentTimeMillis();
        final long uptimeMillis = SystemClock.uptimeMillis();
        // Incremented even when the limit test then fails, so the counter stands at maxSegments
        // plus one when the latch is set.
        ++imp.segmentCounter;
        if (imp.settings.getMaxSegments() > -1)
        {
            if (imp.settings.getMaxSegments() < imp.segmentCounter)
            {
                // On passing the limit, the active segment is sent with cause 2 and cleared, and
                // no new segment starts.
                if (imp.activeSegment != null)
                {
                    MilalorManager.log.info("Handler", "Ending last segment");
                    this.sendSegment(imp.activeSegment, System.currentTimeMillis(), SystemClock.uptimeMillis(), 2, 2);
                    imp.activeSegment = null;
                }
                MilalorManager.log.info("Handler", "MaxSegment of %s reached!", imp.settings.getMaxSegments());
                imp.segmentMaxReached = true;
                return;
            }
            MilalorManager.log.info("Handler", "SegmentBegin Name = %s [%s/%s]", String.valueOf(segment.name), imp.segmentCounter, imp.settings.getMaxSegments());
        }
        else
        {
            MilalorManager.log.info("Handler", "SegmentBegin Name = %s", String.valueOf(segment.name));
        }
        // The previous segment ends at the exact timestamps the new one starts with, so
        // consecutive regular segments abut with no gap.
        if (imp.activeSegment != null)
        {
            this.sendSegment(imp.activeSegment, time, uptimeMillis, 1, 2);
        }
        segment.startTime = time;
        segment.uptimeStart = uptimeMillis;
        segment.depth = imp.segmentCounter;
        imp.activeSegment = segment;
    }

    /**
     * Sends a TOUCH segment running from the first recorded touch, read from the tracker, up to
     * now, with cause 1 and mode 2. depth is not assigned here.
     */
    public final void touchSegment(final Segment segment)
    {
        final long endTime = System.currentTimeMillis();
        final long endUptime = SystemClock.uptimeMillis();
        final long touchStartTime = this.tracker.touchStartTime;
        final long touchStartUptime = this.tracker.touchStartUptime;
        segment.startTime = touchStartTime;
        segment.uptimeStart = touchStartUptime;
        MilalorManager.log.info("Handler", "handle TOUCH Segment");
        this.sendSegment(segment, endTime, endUptime, 1, 2);
    }

    /**
     * Stamps the segment's end, fills a payload from buffered samples in its uptime window and
     * hands it off. time is wall-clock and uptime is SystemClock.uptimeMillis at the end. Callers
     * pass causes 1 to 4 as prompt, and mode 1 for tracking or 2 for other segments; both are
     * copied into the payload unchanged.
     */
    public final void sendSegment(final Segment segment, final long time, final long uptime, final int prompt, final int mode)
    {
        segment.endTime = time;
        segment.uptimeEnd = uptime;
        final SensorDataManager dataManager = this.tracker.dataManager;
        final long uptimeStart = segment.uptimeStart;
        final MilalorSettings settings = dataManager.settings;

        // Every sequence list is created up front, so a stream with no samples is sent as an empty
        // list.
        final ReportPayload eventData = new ReportPayload();
        eventData.seqLifecycle = new LinkedList<>();
        eventData.seqMotion = new LinkedList<>();
        eventData.seqKeys = new LinkedList<>();
        eventData.seqAccelerometer = new LinkedList<>();
        eventData.seqMagneticField = new LinkedList<>();
        eventData.seqGyroscope = new LinkedList<>();
        eventData.seqGeomagneticRotationVector = new LinkedList<>();
        eventData.seqProximity = new LinkedList<>();
        eventData.seqLight = new LinkedList<>();
        eventData.seqPressure = new LinkedList<>();
        eventData.seqAmbientTemperature = new LinkedList<>();
        eventData.seqStepDetector = new LinkedList<>();
        eventData.seqResolution = new LinkedList<>();
        eventData.seqBattery = new LinkedList<>();

        // Walk the motion ring buffer backwards from its head, newest sample first.
        final RingBuffer motionBuffer = dataManager.motionBuffer;
        // A max count of 0 means no cap, as the tests below show.
        final int motionMaxCount = settings.getQueryMaxCount(MilalorSettings.MilalorQueryMaxCount.MOTION);
        final LinkedList<MotionSample> motionEvents = new LinkedList<>();
        // position is the slot written most recently; -1 means nothing was written yet, and the
        // motion list stays empty.
        int motionIndex = motionBuffer.position;
        if (motionIndex != -1)
        {
            // At most one full lap of the ring is visited, so each slot is read at most once.
            int remaining = ((MotionSample[]) motionBuffer.items).length;
            // One scratch sample is reused for every slot. Only samples that pass the window test
            // are copied into a new object.
            final MotionSample sample = new MotionSample();
            // Per-action maps given to collectMotion. They live for the whole walk, so each action
            // keeps its own history across samples.
            final HashMap movePositions = new HashMap<>();
            final HashMap movePointers = new HashMap<>();
            final HashMap downPositions = new HashMap<>();
            final HashMap downPointers = new HashMap<>();
            final HashMap upPositions = new HashMap<>();
            final HashMap upPointers = new HashMap<>();
            final HashMap pointerDownPositions = new HashMap<>();
            final HashMap pointerDownPointers = new HashMap<>();
            final HashMap pointerUpPositions = new HashMap<>();
            final HashMap pointerUpPointers = new HashMap<>();
            int count = 0;
            while (remaining > 0)
            {
                // The slot is copied while holding its monitor, and the scratch copy is examined
                // after the lock is released.
                synchronized (((MotionSample[]) motionBuffer.items)[motionIndex])
                {
                    ((MotionSample[]) motionBuffer.items)[motionIndex].copyTo(sample);
                }
                // an empty slot marks the end of the recorded samples
                if (sample.action == 0)
                {
                    break;
                }
                final long timestamp = sample.timestamp;
                // Samples outside the window are skipped without stopping the walk. Once count
                // reaches the cap, later samples are skipped as well. count also absorbs what
                // collectMotion returns, not only appended samples.
                if (timestamp >= uptimeStart && timestamp <= uptime && (motionMaxCount == 0 || count < motionMaxCount))
                {
                    final MotionSample copy = new MotionSample();
                    sample.copyTo(copy);
                    // byCode maps the raw action code to the enum. The switch uses ordinal, so the
                    // case numbers follow the enum's declaration order, and reordering the enum
                    // changes which maps each action uses.
                    final MotionAction action = MotionAction.byCode.get(sample.action);
                    switch (action.ordinal())
                    {
                        case 0:
                            count = QueryUtils.collectMotion(downPointers, downPositions, copy, motionEvents, count, false);
                            break;
                        case 1:
                            count = QueryUtils.collectMotion(pointerDownPointers, pointerDownPositions, copy, motionEvents, count, false);
                            break;
                        case 2:
                            // Only this ordinal passes true as the last argument to collectMotion.
                            count = QueryUtils.collectMotion(movePointers, movePositions, copy, motionEvents, count, true);
                            break;
                        case 3:
                            count = QueryUtils.collectMotion(pointerUpPointers, pointerUpPositions, copy, motionEvents, count, false);
                            break;
                        case 4:
                            count = QueryUtils.collectMotion(upPointers, upPositions, copy, motionEvents, count, false);
                            break;
                        default:
                            break;
                    }
                    final int ordinal = action.ordinal();
                    // Ordinals 0 and 4 clear the move maps after collection, so move history does
                    // not carry across them.
                    if (ordinal == 0 || ordinal == 4)
                    {
                        movePointers.clear();
                        movePositions.clear();
                    }
                    // The copy is always appended after collectMotion and counted once more.
                    motionEvents.add(copy);
                    count++;
                }
                // Steps backward with wrap-around; for example, length 4 from position 1 visits 1,
                // 0, 3, 2.
                if (--motionIndex < 0)
                {
                    motionIndex = ((MotionSample[]) motionBuffer.items).length - 1;
                }
                remaining--;
            }
            // Any null entries in the list are removed before its ends are read below.
            motionEvents.removeAll(Collections.singleton(null));
        }
        // The list is newest first, so its last element holds the earliest time. Example: segment
        // 1000..2000 with motion at 1200..1900 gives firstMotionTime 1200 and lastMotionTime 1900.
        // With no motion the bounds fall back to 1000 and 2000.
        final long firstMotionTime = motionEvents.isEmpty() ? uptimeStart : motionEvents.get(motionEvents.size() - 1).timestamp;
        final long lastMotionTime = motionEvents.isEmpty() ? uptime : motionEvents.get(0).timestamp;

        // Keys use the same backward walk, but with no empty-slot stop, so the whole ring is
        // scanned. The lower bound is firstMotionTime, not the segment start.
        final RingBuffer keysBuffer = dataManager.keysBuffer;
        final int keysMaxCount = settings.getQueryMaxCount(MilalorSettings.MilalorQueryMaxCount.KEYS);
        final LinkedList<KeySample> keyEvents = new LinkedList<>();
        int keyIndex = keysBuffer.position;
        if (keyIndex != -1)
        {
            int remaining = ((KeySample[]) keysBuffer.items).length;
            final KeySample sample = new KeySample();
            while (remaining > 0)
            {
                synchronized (((KeySample[]) keysBuffer.items)[keyIndex])
                {
                    ((KeySample[]) keysBuffer.items)[keyIndex].copyTo(sample);
                }
                final long timestamp = sample.timestamp;
                // The cap applies to the list size, so at most keysMaxCount keys are kept, and
                // they are the newest ones.
                if (timestamp >= firstMotionTime && timestamp <= uptime && (keysMaxCount == 0 || keyEvents.size() < keysMaxCount))
                {
                    final KeySample copy = new KeySample();
                    sample.copyTo(copy);
                    keyEvents.add(copy);
                }
                if (--keyIndex < 0)
                {
                    keyIndex = ((KeySample[]) keysBuffer.items).length - 1;
                }
                remaining--;
            }
        }

        try
        {
            // Without a tracker, the segment's metadata is sent as is. Otherwise it is wrapped with
            // per-device input counts. If this block throws, metaData is left as it was and the
            // error is only logged.
            if (dataManager.inputDeviceTracker == null)
            {
                eventData.metaData = segment.metaData;
            }
            else
            {
                // Counts samples per device id, separately for motion and keys. The first sample
                // seen for a device seeds its stats object.
                final HashMap<Integer, MotionDeviceStats> motionDevices = new HashMap<>();
                final HashMap<Integer, KeyDeviceStats> keyDevices = new HashMap<>();
                for (final MotionSample sample : motionEvents)
                {
                    MotionDeviceStats stats = motionDevices.get(sample.deviceId);
                    if (stats == null)
                    {
                        stats = new MotionDeviceStats(sample);
                        motionDevices.put(sample.deviceId, stats);
                    }
                    stats.count++;
                }
                for (final KeySample sample : keyEvents)
                {
                    KeyDeviceStats stats = keyDevices.get(sample.deviceId);
                    if (stats == null)
                    {
                        stats = new KeyDeviceStats(sample);
                        keyDevices.put(sample.deviceId, stats);
                    }
                    stats.count++;
                }
                final LinkedList<InputDeviceSnapshot> devices = new LinkedList<>();
                final LinkedList<Integer[]> motionDeviceStats = new LinkedList<>();
                final LinkedList<Integer[]> keyDeviceStats = new LinkedList<>();
                for (final Map.Entry<Integer, MotionDeviceStats> entry : motionDevices.entrySet())
                {
                    final Integer deviceId = entry.getKey();
                    // A device id that has both motion and key samples is looked up in both loops,
                    // so it can be added to devices twice.
                    final InputDeviceSnapshot device = dataManager.inputDeviceTracker.getDevice(deviceId);
                    if (device != null)
                    {
                        devices.add(device);
                    }
                    final MotionDeviceStats stats = entry.getValue();
                    // Motion rows are {deviceId, source, toolType, count}; key rows below leave
                    // out toolType.
                    motionDeviceStats.add(new Integer[] { deviceId, stats.source, stats.toolType, stats.count });
                }
                for (final Map.Entry<Integer, KeyDeviceStats> entry : keyDevices.entrySet())
                {
                    final Integer deviceId = entry.getKey();
                    final InputDeviceSnapshot device = dataManager.inputDeviceTracker.getDevice(deviceId);
                    if (device != null)
                    {
                        devices.add(device);
                    }
                    final KeyDeviceStats stats = entry.getValue();
                    keyDeviceStats.add(new Integer[] { deviceId, stats.source, stats.count });
                }
                eventData.metaData = new AndroidMetaData(segment.metaData, devices, motionDeviceStats, keyDeviceStats);
            }
        }
        catch (final Exception e)
        {
            QueryUtils.log.errorWithThrowable("queryDataSegment-input_devices", e);
        }

        QueryUtils.serializeEvents(motionEvents, eventData.seqMotion);
        QueryUtils.serializeEvents(keyEvents, eventData.seqKeys);

        // Sensors either cover the whole segment or only the span of the recorded motion.
        final boolean accelerometerFull = settings.getSegmentQueryFullRange(MilalorSettings.SensoryType.ACCELEROMETER);
        // Example: with full range off, a segment of 1000..2000 and motion at 1200..1900,
        // accelerometer samples are taken from 1200..1900 only; with no motion the whole
        // 1000..2000 is used. The same rule holds for every sensor below.
        QueryUtils.queryRange(dataManager.accelerometerBuffer, eventData.seqAccelerometer,
                accelerometerFull ? uptimeStart : firstMotionTime, accelerometerFull ? uptime : lastMotionTime,
                settings.getQueryMaxCount(MilalorSettings.MilalorQueryMaxCount.ACCELEROMETER));
        final boolean magneticFieldFull = settings.getSegmentQueryFullRange(MilalorSettings.SensoryType.MAGNETIC_FIELD);
        QueryUtils.queryRange(dataManager.magneticFieldBuffer, eventData.seqMagneticField,
                magneticFieldFull ? uptimeStart : firstMotionTime, magneticFieldFull ? uptime : lastMotionTime,
                settings.getQueryMaxCount(MilalorSettings.MilalorQueryMaxCount.MAGNETIC_FIELD));
        final boolean gyroscopeFull = settings.getSegmentQueryFullRange(MilalorSettings.SensoryType.GYROSCOPE);
        QueryUtils.queryRange(dataManager.gyroscopeBuffer, eventData.seqGyroscope,
                gyroscopeFull ? uptimeStart : firstMotionTime, gyroscopeFull ? uptime : lastMotionTime,
                settings.getQueryMaxCount(MilalorSettings.MilalorQueryMaxCount.GYROSCOPE));
        final boolean geomagneticFull = settings.getSegmentQueryFullRange(MilalorSettings.SensoryType.GEOMAGNETIC_ROTATION_VECTOR);
        QueryUtils.queryRange(dataManager.geomagneticRotationVectorBuffer, eventData.seqGeomagneticRotationVector,
                geomagneticFull ? uptimeStart : firstMotionTime, geomagneticFull ? uptime : lastMotionTime,
                settings.getQueryMaxCount(MilalorSettings.MilalorQueryMaxCount.GEOMAGNETIC_ROTATION_VECTOR));
        final boolean proximityFull = settings.getSegmentQueryFullRange(MilalorSettings.SensoryType.PROXIMITY);
        QueryUtils.queryRange(dataManager.proximityBuffer, eventData.seqProximity,
                proximityFull ? uptimeStart : firstMotionTime, proximityFull ? uptime : lastMotionTime,
                settings.getQueryMaxCount(MilalorSettings.MilalorQueryMaxCount.PROXIMITY));
        final boolean lightFull = settings.getSegmentQueryFullRange(MilalorSettings.SensoryType.LIGHT);
        QueryUtils.queryRange(dataManager.lightBuffer, eventData.seqLight,
                lightFull ? uptimeStart : firstMotionTime, lightFull ? uptime : lastMotionTime,
                settings.getQueryMaxCount(MilalorSettings.MilalorQueryMaxCount.LIGHT));
        final boolean pressureFull = settings.getSegmentQueryFullRange(MilalorSettings.SensoryType.PRESSURE);
        QueryUtils.queryRange(dataManager.pressureBuffer, eventData.seqPressure,
                pressureFull ? uptimeStart : firstMotionTime, pressureFull ? uptime : lastMotionTime,
                settings.getQueryMaxCount(MilalorSettings.MilalorQueryMaxCount.PRESSURE));
        final boolean ambientTemperatureFull = settings.getSegmentQueryFullRange(MilalorSettings.SensoryType.AMBIENT_TEMPERATURE);
        QueryUtils.queryRange(dataManager.ambientTemperatureBuffer, eventData.seqAmbientTemperature,
                ambientTemperatureFull ? uptimeStart : firstMotionTime, ambientTemperatureFull ? uptime : lastMotionTime,
                settings.getQueryMaxCount(MilalorSettings.MilalorQueryMaxCount.AMBIENT_TEMPERATURE));
        final boolean stepDetectorFull = settings.getSegmentQueryFullRange(MilalorSettings.SensoryType.STEP_DETECTOR);
        QueryUtils.queryRange(dataManager.stepDetectorBuffer, eventData.seqStepDetector,
                stepDetectorFull ? uptimeStart : firstMotionTime, stepDetectorFull ? uptime : lastMotionTime,
                settings.getQueryMaxCount(MilalorSettings.MilalorQueryMaxCount.STEP_DETECTOR));
        final boolean batteryFull = settings.getSegmentQueryFullRange(MilalorSettings.SensoryType.BATTERY);
        QueryUtils.queryRange(dataManager.batteryBuffer, eventData.seqBattery,
                batteryFull ? uptimeStart : firstMotionTime, batteryFull ? uptime : lastMotionTime,
                settings.getQueryMaxCount(MilalorSettings.MilalorQueryMaxCount.BATTERY));
        // Resolution always starts at the segment start but ends at lastMotionTime, and lifecycle
        // uses the motion span at both ends. Neither follows the full-range settings.
        QueryUtils.queryRange(dataManager.resolutionBuffer, eventData.seqResolution, uptimeStart, lastMotionTime,
                settings.getQueryMaxCount(MilalorSettings.MilalorQueryMaxCount.RESOLUTION));
        QueryUtils.queryRange(dataManager.lifeCycleBuffer, eventData.seqLifecycle, firstMotionTime, lastMotionTime,
                settings.getQueryMaxCount(MilalorSettings.MilalorQueryMaxCount.LIFECYCLE));

        // Make all timestamps relative to the segment start.
        QueryUtils.normalizeInputTimes(uptimeStart, eventData.seqMotion);
        QueryUtils.normalizeInputTimes(uptimeStart, eventData.seqKeys);
        QueryUtils.normalizeSensorTimes(uptimeStart, eventData.seqLifecycle);
        QueryUtils.normalizeSensorTimes(uptimeStart, eventData.seqAccelerometer);
        QueryUtils.normalizeSensorTimes(uptimeStart, eventData.seqMagneticField);
        QueryUtils.normalizeSensorTimes(uptimeStart, eventData.seqGyroscope);
        QueryUtils.normalizeSensorTimes(uptimeStart, eventData.seqGeomagneticRotationVector);
        QueryUtils.normalizeSensorTimes(uptimeStart, eventData.seqProximity);
        QueryUtils.normalizeSensorTimes(uptimeStart, eventData.seqLight);
        QueryUtils.normalizeSensorTimes(uptimeStart, eventData.seqPressure);
        QueryUtils.normalizeSensorTimes(uptimeStart, eventData.seqAmbientTemperature);
        QueryUtils.normalizeSensorTimes(uptimeStart, eventData.seqStepDetector);
        QueryUtils.normalizeSensorTimes(uptimeStart, eventData.seqResolution);
        QueryUtils.normalizeSensorTimes(uptimeStart, eventData.seqBattery);

        // The token, session and app fields are read at send time, not when the segment began.
        eventData.appToken = this.tracker.settings.getAppToken();
        eventData.sessionId = this.tracker.sessionId;
        eventData.appPackageName = this.tracker.packageName;
        eventData.appVersionName = this.tracker.appVersion;
        eventData.appVersionCode = String.valueOf(this.tracker.appVersionCode);
        eventData.sdkVersionName = "1.14.0";
        eventData.wrapper = this.tracker.settings.getWrapper();
        eventData.wrapperVersion = this.tracker.settings.getWrapperVersion();
        eventData.prompt = prompt;
        eventData.mode = mode;
        eventData.flavor = this.tracker.settings.getFlavor().value;
        final MilalorSettings.SensoryType[] sensorTypes = this.tracker.sensoryTypes;
        if (sensorTypes != null)
        {
            // Requested sensor types become a 10-slot flag array with accelerometer in the top
            // slot and geomagnetic rotation vector in slot 0. A type not listed leaves every slot
            // unchanged.
            final boolean[] array = new boolean[10];
            for (final MilalorSettings.SensoryType sensorType2 : sensorTypes)
            {
                switch (sensorType2)
                {
                    case ACCELEROMETER:
                    {
                        array[9] = true;
                        break;
                    }
                    case MAGNETIC_FIELD:
                    {
                        array[8] = true;
                        break;
                    }
                    case GYROSCOPE:
                    {
                        array[7] = true;
                        break;
                    }
                    case LIGHT:
                    {
                        array[6] = true;
                        break;
                    }
                    case BATTERY:
                    {
                        array[5] = true;
                        break;
                    }
                    case PRESSURE:
                    {
                        array[4] = true;
                        break;
                    }
                    case PROXIMITY:
                    {
                        array[3] = true;
                        break;
                    }
                    case STEP_DETECTOR:
                    {
                        array[2] = true;
                        break;
                    }
                    case AMBIENT_TEMPERATURE:
                    {
                        array[1] = true;
                        break;
                    }
                    case GEOMAGNETIC_ROTATION_VECTOR:
                    {
                        array[0] = true;
                        break;
                    }
                    default:
                        break;
                }
            }
            eventData.activeSensors = Converters.packBits(array);
        }
        // Sensors reported by the sensory manager fill a 9-slot array in the same order, with no
        // battery slot. Hardware types not listed set nothing.
        if (this.tracker.sensoryManager != null)
        {
            final List<Sensor> sensorList = this.tracker.sensoryManager.sensors;
            if (sensorList != null)
            {
                final boolean[] array2 = new boolean[9];
                for (final Sensor defaultSensor : sensorList)
                {
                    switch (defaultSensor.getType())
                    {
                        case Sensor.TYPE_ACCELEROMETER:
                        {
                            array2[8] = true;
                            break;
                        }
                        case Sensor.TYPE_MAGNETIC_FIELD:
                        {
                            array2[7] = true;
                            break;
                        }
                        case Sensor.TYPE_GYROSCOPE:
                        {
                            array2[6] = true;
                            break;
                        }
                        case Sensor.TYPE_LIGHT:
                        {
                            array2[5] = true;
                            break;
                        }
                        case Sensor.TYPE_PRESSURE:
                        {
                            array2[4] = true;
                            break;
                        }
                        case Sensor.TYPE_PROXIMITY:
                        {
                            array2[3] = true;
                            break;
                        }
                        case Sensor.TYPE_STEP_DETECTOR:
                        {
                            array2[2] = true;
                            break;
                        }
                        case Sensor.TYPE_AMBIENT_TEMPERATURE:
                        {
                            array2[1] = true;
                            break;
                        }
                        case Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR:
                        {
                            array2[0] = true;
                            break;
                        }
                        default:
                            break;
                    }
                }
                eventData.supportedSensors = Converters.packBits(array2);
            }
        }
        eventData.segName = segment.name;
        eventData.segId = segment.id;
        eventData.userId = segment.userId;
        // The segment's own additional id wins; otherwise the settings default is used, which may
        // itself be null.
        if (segment.additionalId == null)
        {
            eventData.matchingId = this.tracker.settings.getDefaultAdditionalId();
        }
        else
        {
            eventData.matchingId = segment.additionalId;
        }
        // segCount is the counter value captured when the segment began, not the current counter.
        eventData.segCount = segment.depth;
        eventData.keyValues = new ArrayList<>();
        // Each key-value pair becomes a two-element array, in the map's iteration order.
        for (final Map.Entry<String, String> entry : segment.mapKeyValues.entrySet()) {
            eventData.keyValues.add(new String[] { entry.getKey(), entry.getValue() });
        }
        // Wall-clock start and end are passed as stored. The uptime bounds are shifted by the
        // tracker's initUptime before being recorded.
        eventData.times = new TimeSpan(segment.startTime,
                segment.endTime, segment.uptimeStart - this.tracker.initUptime,
                segment.uptimeEnd - this.tracker.initUptime, this.tracker.initTime);
        // Resolution and screen fields are left unset when the segment has none.
        if (segment.resolution != null)
        {
            eventData.resolution = new ResolutionInfo(segment.resolution.xdpi, segment.resolution.ydpi);
            eventData.screenWidth = segment.resolution.screenWidth;
            eventData.screenHeight = segment.resolution.screenHeight;
            eventData.appWidth = segment.resolution.appWidth;
            eventData.appHeight = segment.resolution.appHeight;
        }
        eventData.isNew = this.tracker.isNew;
        // With a callback set, the segment goes only to it; the network path runs only when there
        // is no callback.
        if (this.tracker.settings.getCallback() != null)
        {
            try
            {
                // A small header map of identifying fields; platform is fixed at 1, as in the
                // network request.
                final HashMap<String, Object> hashMap = new HashMap<>();
                hashMap.put("app_token", eventData.appToken);
                hashMap.put("platform", 1);
                hashMap.put("seg_name", eventData.segName);
                hashMap.put("seg_count", eventData.segCount);
                hashMap.put("user_id", eventData.userId);
                hashMap.put("additional_id", eventData.matchingId);
                hashMap.put("sdk_version_name", eventData.sdkVersionName);
                hashMap.put("mode", eventData.mode);
                final MilalorSettings.MilalorCallback callback = this.tracker.settings.getCallback();
                final JsonWriter headerEncoder = this.tracker.jsonWriter;
                final String header;
                // The JsonWriter is shared through the tracker, so each toJson call is made while
                // holding its monitor.
                synchronized (headerEncoder)
                {
                    header = headerEncoder.toJson(hashMap);
                }
                final JsonWriter payloadEncoder = this.tracker.jsonWriter;
                final TreeMap payloadMap = eventData.toMap();
                final String payload;
                synchronized (payloadEncoder)
                {
                    payload = payloadEncoder.toJson(payloadMap);
                }
                // The callback runs on this handler's thread. An exception from it or from
                // encoding is caught and logged below, and the segment is not sent any other way.
                callback.onJsonSegment(header, payload);
            }
            catch (final Exception cause)
            {
                MilalorManager.log.errorWithThrowable("handleSegmentChange_json_sendoff", cause);
            }
        }
        else
        {
            try
            {
                // Without a network manager the segment is logged and dropped.
                if (this.tracker.networkManager == null)
                {
                    MilalorManager.log.error("handleSegmentChange_server_sendoff", "milalorNetworkModule is null");
                    return;
                }
                final HashMap<String, Object> hashMap2 = new HashMap<>();
                hashMap2.put("app_token", eventData.appToken);
                // env is prod only when the flavor value equals the production value; any other
                // flavor reports stage.
                hashMap2.put("env", (eventData.flavor == MilalorSettings.MilalorFlavor.PRODUCTION.value) ? "prod" : "stage");
                hashMap2.put("sdk_version", eventData.sdkVersionName);
                final JsonWriter payloadEncoder = this.tracker.jsonWriter;
                final TreeMap payloadMap = eventData.toMap();
                final String payloadJson;
                synchronized (payloadEncoder)
                {
                    payloadJson = payloadEncoder.toJson(payloadMap);
                }
                // getBytes with no argument uses the platform default charset.
                final byte[] bytes = payloadJson.getBytes();
                try
                {
                    final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    final GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);
                    gzipOutputStream.write(bytes);
                    // close writes the gzip trailer, so it must come before toByteArray or the
                    // compressed data would be cut short.
                    gzipOutputStream.close();
                    // The payload is gzip-compressed and then Base64-encoded with Base64.DEFAULT,
                    // which wraps lines. An IOException is rethrown unchecked, caught
                    // by the outer catch and logged, and the segment is then not sent.
                    hashMap2.put("payload", Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT));
                }
                catch (final IOException cause2)
                {
                    throw new RuntimeException(cause2);
                }
                // Example: first and last motion entries with first elements 0.0 and 2500.0 give
                // motionDuration 2500 / 1000 = 2. Fewer than two entries give 0.
                final int size = eventData.seqMotion.size();
                long motionDuration = 0L;
                if (size >= 2)
                {
                    motionDuration = (long)(((Double[])eventData.seqMotion.get(size - 1))[0] - ((Double[])eventData.seqMotion.get(0))[0]) / 1000L;
                }
                // Whole seconds from the uptime bounds, where the shared initUptime offset cancels
                // out; for example, 1500 to 4700 gives 3.
                final long segDuration = (eventData.times.uptimeEnd - eventData.times.uptimeStart) / 1000L;
                hashMap2.put("platform", 1);
                hashMap2.put("user_id", eventData.userId);
                hashMap2.put("device_id", ((DeviceSecurity) eventData.metaData.security).androidId);
                hashMap2.put("session_id", eventData.sessionId);
                hashMap2.put("seg_count", eventData.segCount);
                hashMap2.put("app_version", eventData.appVersionName);
                hashMap2.put("seg_name", eventData.segName);
                hashMap2.put("seg_duration", segDuration);
                hashMap2.put("cnt_motion", size);
                hashMap2.put("motion_duration", motionDuration);
                hashMap2.put("model", ((BuildInfo) eventData.metaData.build).model);
                hashMap2.put("is_new", eventData.isNew);
                final NetworkManager milalorNetworkModule = this.tracker.networkManager;
                final JsonWriter requestEncoder = this.tracker.jsonWriter;
                final String json;
                synchronized (requestEncoder)
                {
                    json = requestEncoder.toJson(hashMap2);
                }
                // Posted to the network manager's own handler as what 1, so the request is handled
                // on that handler's Looper, not on this thread.
                final NetworkRequest serverRequest = new NetworkRequest(milalorNetworkModule.settings, json);
                final Handler serverHandler = milalorNetworkModule.handler;
                serverHandler.sendMessage(Message.obtain(serverHandler, 1, serverRequest));
            }
            catch (final Exception cause3)
            {
                MilalorManager.log.errorWithThrowable("handleSegmentChange_server_sendoff", cause3);
            }
        }
    }
}
