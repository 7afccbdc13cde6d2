/*
 * Records Android key, touch, sensor, step and lifecycle events into fixed-size ring buffers, one
 * MotionBuffer per event kind. The constructor sizes every buffer from the settings and builds the
 * sensor buffers only for sensor types present in the given list. Each recording method works the
 * same way: it takes the slot after the buffer's current index, wrapping to 0 at the end, and
 * locks the record already held there. It overwrites that record's fields in place and then
 * publishes the slot as the new index. Buffer slots must therefore hold non-null records of the
 * class the buffer was built with, because the methods lock on them and cast the array to that
 * class.
 */
package unnamed;

import android.hardware.Sensor;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.milalor.mobile.sdk.MilalorSettings;

import java.util.List;

/**
 * Records key, touch, sensor and lifecycle events into ring buffers.
 */
public final class EventRecorder {
    public final SdkLogger logger = LogConfig.createLogger("DataManager");

    public final MotionBuffer lifeCycleCache;
    public final MotionBuffer resolutionCache;
    public final MotionBuffer motionCache;
    public final MotionBuffer keysCache;
    public final MotionBuffer batteryChangeCache;
    /**
     * The sensor buffers stay null unless the constructor finds a matching sensor type, so callers
     * must check for null before passing one to the sensor methods, which read cache.index
     * straight away.
     */
    public MotionBuffer accelerometerCache; // = 1
    public MotionBuffer magneticFieldCache; // = 2
    // 4
    public MotionBuffer gyroscopeCache;
    public MotionBuffer lightCache; // = 5
    public MotionBuffer stepDetectorCache; // (Sensor 18)
    public MotionBuffer ambientTemperatureCache;
    public MotionBuffer pressureCache;
    public MotionBuffer proximityCache;
    // 20
    public MotionBuffer geomagneticRotationVectorCache;

    public final InputDeviceMonitor sensorDataSource;
    public final MilalorSettings settings;

    /**
     * Every capacity is Math.max(floor, 2 * query max count). For example, a lifecycle query max
     * of 30 gives max(100, 60) = 100 slots, and one of 80 gives 160. Motion and keys use larger
     * floors of 20000 and 10000.
     */
    public EventRecorder(final SensorList list, final InputDeviceMonitor sensorDataSource, final MilalorSettings settings) {
        this.sensorDataSource = sensorDataSource;
        this.settings = settings;
        lifeCycleCache = new MotionBuffer("LifeCycle",
                LifecycleSample.class, Math.max(100, 2 * settings.getQueryMaxCount(MilalorSettings.MilalorQueryMaxCount.LIFECYCLE)));
        resolutionCache = new MotionBuffer("Resolution",
                Location.class, Math.max(100, 2 * settings.getQueryMaxCount(MilalorSettings.MilalorQueryMaxCount.RESOLUTION)));
        // touch events
        motionCache = new MotionBuffer("Motion",
                TouchEvent.class, Math.max(20000, 2 * settings.getQueryMaxCount(MilalorSettings.MilalorQueryMaxCount.MOTION)));
        // key events
        keysCache = new MotionBuffer("Keys",
                Measure.class, Math.max(10000, 2 * settings.getQueryMaxCount(MilalorSettings.MilalorQueryMaxCount.KEYS)));

        // battery events
        batteryChangeCache = new MotionBuffer("BatteryChange",
                FloatValue.class, Math.max(100, 2 * settings.getQueryMaxCount(MilalorSettings.MilalorQueryMaxCount.BATTERY)));

        // An early return leaves every sensor buffer null, while the five fixed buffers above have
        // already been built.
        if (list == null || list.sensors == null || list.sensors.isEmpty()) {
            return;
        }

        // one cache per available sensor
        for (Sensor sensor : (List<Sensor>) list.sensors) {
            // Sensor types with no case here get no buffer. If a type appears twice in the list,
            // the later buffer replaces the earlier one. Each record class has to match the cast
            // in the method that fills it: FloatValue for scalar sensors, Vector3Value for
            // three-axis sensors, and StepDetectorSample for steps.
            switch (sensor.getType()) {
                case Sensor.TYPE_ACCELEROMETER:
                    accelerometerCache = new MotionBuffer("Accelerometer",
                            Vector3Value.class, Math.max(100, 2 * settings.getQueryMaxCount(MilalorSettings.MilalorQueryMaxCount.ACCELEROMETER))
                    );
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    magneticFieldCache = new MotionBuffer("MagneticField",
                            Vector3Value.class, Math.max(100, 2 * settings.getQueryMaxCount(MilalorSettings.MilalorQueryMaxCount.MAGNETIC_FIELD))
                    );
                    break;
                case Sensor.TYPE_GYROSCOPE:
                    gyroscopeCache = new MotionBuffer("Gyroscope",
                            Vector3Value.class, Math.max(100, 2 * settings.getQueryMaxCount(MilalorSettings.MilalorQueryMaxCount.GYROSCOPE))
                    );
                    break;
                case Sensor.TYPE_LIGHT:
                    lightCache = new MotionBuffer("Light",
                            FloatValue.class, Math.max(100, 2 * settings.getQueryMaxCount(MilalorSettings.MilalorQueryMaxCount.LIGHT))
                    );
                    break;
                case Sensor.TYPE_AMBIENT_TEMPERATURE:
                    ambientTemperatureCache = new MotionBuffer("AmbientTemperature",
                            FloatValue.class, Math.max(100, 2 * settings.getQueryMaxCount(MilalorSettings.MilalorQueryMaxCount.AMBIENT_TEMPERATURE))
                    );
                    break;
                case Sensor.TYPE_PRESSURE:
                    pressureCache = new MotionBuffer("Pressure",
                            FloatValue.class, Math.max(100, 2 * settings.getQueryMaxCount(MilalorSettings.MilalorQueryMaxCount.PRESSURE))
                    );
                    break;
                case Sensor.TYPE_PROXIMITY:
                    proximityCache = new MotionBuffer("Proximity",
                            FloatValue.class, Math.max(100, 2 * settings.getQueryMaxCount(MilalorSettings.MilalorQueryMaxCount.PROXIMITY))
                    );
                    break;
                // Only three components fit in a Vector3Value, so this buffer holds x, y and z of
                // the rotation vector and nothing more.
                case Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR:
                    geomagneticRotationVectorCache = new MotionBuffer("GeomagneticRotationVector",
                            Vector3Value.class, Math.max(100, 2 * settings.getQueryMaxCount(MilalorSettings.MilalorQueryMaxCount.GEOMAGNETIC_ROTATION_VECTOR))
                    );
                    break;
                case Sensor.TYPE_STEP_DETECTOR:
                    stepDetectorCache = new MotionBuffer("StepDetector",
                            StepDetectorSample.class, Math.max(100, 2 * settings.getQueryMaxCount(MilalorSettings.MilalorQueryMaxCount.STEP_DETECTOR))
                    );
                    break;
                default:break;
            }
        }
    }

    /**
     * Null events are ignored. Only ACTION_DOWN and ACTION_UP are stored, as 1 and 2; any other
     * action returns before a slot is used.
     */
    public final void onKeyEvent(final KeyEvent e) {
        if (e == null) {
            return;
        }
        // action codes: 1 down, 2 up
        int a;
        switch (e.getAction()) {
            case KeyEvent.ACTION_DOWN:
                a = 1;
                break;

            case KeyEvent.ACTION_UP:
                a = 2;
                break;

            default:
                return;
        }
        final int s = e.getSource();
        final int ds = e.getDeviceId();

        // When the index is at the last slot, the modulo wraps to 0. For example, with 10000 slots
        // and index 9999, pos = (9999 + 1) % 10000 = 0, so the oldest record is overwritten.
        final int pos = (keysCache.index + 1) % keysCache.buffer.length;
        // In the Measure record, trend holds the action code, elapsed the down time, kind the
        // input source and count the device id.
        synchronized (keysCache.buffer[pos]) {
            ((Measure[]) keysCache.buffer)[pos].trend = a;
            ((Measure[]) keysCache.buffer)[pos].elapsed = e.getDownTime();
            ((Measure[]) keysCache.buffer)[pos].timestamp = e.getEventTime();
            ((Measure[]) keysCache.buffer)[pos].kind = s;
            ((Measure[]) keysCache.buffer)[pos].count = ds;
            // set current write position
            keysCache.index = pos;
            // The level check stops the record's toString from being built when verbose logging is
            // off.
            if (LogConfig.isLoggable(MilalorSettings.LogLevel.VERBOSE.priority)) {
                logger.verbose("dispatchKey", "%s%s(%s)",
                        keysCache.name, ((Measure[]) keysCache.buffer)[pos].toString(), keysCache.index);
            }
        }
    }

    /**
     * e must not be null, because it is read with no check, unlike in onKeyEvent.
     */
    public final void onMotionEvent(final MotionEvent e) {
        // action codes: 1 down, 2 pointer down, 3 move, 4 pointer up, 5 up
        final int a;
        // ACTION_OUTSIDE is stored as a move (3). ACTION_CANCEL, hover and other masked actions
        // hit the default and record nothing.
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                a = 1;
                break;

            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_OUTSIDE:
                a = 3;
                break;

            case MotionEvent.ACTION_UP:
                a = 5;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                a = 2;
                break;

            case MotionEvent.ACTION_POINTER_UP:
                a = 4;
                break;

            default:
                return;
        }
        final int ds = e.getDeviceId();
        final int s = e.getSource();
        // on move every pointer is recorded
        if (a == 3) {
            // A move writes one record per pointer into consecutive slots. A two-finger move, for
            // example, fills two slots with the same downTime and timestamp but different
            // pointerId. getX(i) and similar calls return only the latest sample, so batched
            // historical samples are not read.
            for (int i = 0; i < e.getPointerCount(); i++) {
                int pos = (motionCache.index + 1) % motionCache.buffer.length;
                // Pressure is capped at 1f by Math.min in each record written below.
                synchronized (motionCache.buffer[pos]) {
                    ((TouchEvent[]) motionCache.buffer)[pos].action = a;
                    ((TouchEvent[]) motionCache.buffer)[pos].downTime = e.getDownTime();
                    ((TouchEvent[]) motionCache.buffer)[pos].timestamp = e.getEventTime();
                    ((TouchEvent[]) motionCache.buffer)[pos].touchX = e.getX(i);
                    ((TouchEvent[]) motionCache.buffer)[pos].touchY = e.getY(i);
                    ((TouchEvent[]) motionCache.buffer)[pos].touchSize = e.getSize(i);
                    ((TouchEvent[]) motionCache.buffer)[pos].pressure = Math.min(e.getPressure(i), 1f);
                    ((TouchEvent[]) motionCache.buffer)[pos].orientation = e.getOrientation(i);
                    ((TouchEvent[]) motionCache.buffer)[pos].pointerId = e.getPointerId(i);
                    ((TouchEvent[]) motionCache.buffer)[pos].source = s;
                    ((TouchEvent[]) motionCache.buffer)[pos].toolType = e.getToolType(i);
                    ((TouchEvent[]) motionCache.buffer)[pos].deviceId = ds;
                    motionCache.index = pos;
                    if (LogConfig.isLoggable(MilalorSettings.LogLevel.VERBOSE.priority)) {
                        logger.verbose("dispatchTouch", "%s%s(%s)",
                                motionCache.name, ((TouchEvent[]) motionCache.buffer)[pos].toString(), motionCache.index);
                    }
                }
            }
            // Returning here keeps the single-pointer path below from writing an extra record for
            // the same move.
            return;
        }
        // getActionIndex names the pointer that went down or up for pointer actions. For
        // ACTION_DOWN and ACTION_UP it is the only pointer, index 0.
        int i = e.getActionIndex();
        int pos = (motionCache.index + 1) % motionCache.buffer.length;
        synchronized (motionCache.buffer[pos]) {
            ((TouchEvent[]) motionCache.buffer)[pos].action = a;
            ((TouchEvent[]) motionCache.buffer)[pos].downTime = e.getDownTime();
            ((TouchEvent[]) motionCache.buffer)[pos].timestamp = e.getEventTime();
            ((TouchEvent[]) motionCache.buffer)[pos].touchX = e.getX(i);
            ((TouchEvent[]) motionCache.buffer)[pos].touchY = e.getY(i);
            ((TouchEvent[]) motionCache.buffer)[pos].touchSize = e.getSize(i);
            ((TouchEvent[]) motionCache.buffer)[pos].pressure = Math.min(e.getPressure(i), 1f);
            ((TouchEvent[]) motionCache.buffer)[pos].orientation = e.getOrientation(i);
            ((TouchEvent[]) motionCache.buffer)[pos].pointerId = e.getPointerId(i);
            ((TouchEvent[]) motionCache.buffer)[pos].source = s;
            ((TouchEvent[]) motionCache.buffer)[pos].toolType = e.getToolType(i);
            ((TouchEvent[]) motionCache.buffer)[pos].deviceId = ds;
            motionCache.index = pos;
            if (LogConfig.isLoggable(MilalorSettings.LogLevel.VERBOSE.priority)) {
                logger.verbose("dispatchTouch", "%s%s(%s)",
                        motionCache.name, ((TouchEvent[]) motionCache.buffer)[pos].toString(), motionCache.index);
            }
        }
    }

    /**
     * Fills a FloatValue-backed buffer, which from the constructor means light, ambient
     * temperature, pressure, proximity or battery. Any other buffer fails the array cast with a
     * ClassCastException. The timestamp is SystemClock.uptimeMillis() at the moment of the call,
     * not a time supplied by the caller.
     */
    public final void onScalarSensorChanged(MotionBuffer cache, float u) {
        int pos = (cache.index + 1) % cache.buffer.length;
        synchronized (cache.buffer[pos]) {
            ((FloatValue[]) cache.buffer)[pos].timestamp = SystemClock.uptimeMillis();
            ((FloatValue[]) cache.buffer)[pos].value = u;
            cache.index = pos;
            if (LogConfig.isLoggable(MilalorSettings.LogLevel.VERBOSE.priority)) {
                // pos is logged here instead of cache.index; the two are equal at this point
                // because the index was just set.
                logger.verbose("onSensorChanged", "%s%s(%s)",
                        cache.name, ((FloatValue[]) cache.buffer)[pos].toString(), pos);
            }
        }
    }

    /**
     * Fills a Vector3Value-backed buffer: accelerometer, magnetic field, gyroscope or geomagnetic
     * rotation vector. The timestamp is taken from uptimeMillis when the call is made.
     */
    public final void onVectorSensorChanged(MotionBuffer cache, float u, float v, float w) {
        int pos = (cache.index + 1) % cache.buffer.length;
        synchronized (cache.buffer[pos]) {
            ((Vector3Value[]) cache.buffer)[pos].timestamp = SystemClock.uptimeMillis();
            ((Vector3Value[]) cache.buffer)[pos].valueX = u;
            ((Vector3Value[]) cache.buffer)[pos].valueY = v;
            ((Vector3Value[]) cache.buffer)[pos].valueZ = w;
            cache.index = pos;
            if (LogConfig.isLoggable(MilalorSettings.LogLevel.VERBOSE.priority)) {
                logger.verbose("onSensorChanged", "%s%s(%s)",
                        cache.name, ((Vector3Value[]) cache.buffer)[pos].toString(), pos);
            }
        }
    }

    /**
     * A step carries no value, so only the timestamp of the reused slot record is overwritten.
     */
    public final void onStepDetected(MotionBuffer cache) {
        int pos = (cache.index + 1) % cache.buffer.length;
        synchronized (cache.buffer[pos]) {
            ((StepDetectorSample[]) cache.buffer)[pos].timestamp = SystemClock.uptimeMillis();
            cache.index = pos;
            if (LogConfig.isLoggable(MilalorSettings.LogLevel.VERBOSE.priority)) {
                logger.verbose("onSensorChanged", "%s%s(%s)",
                        cache.name, ((StepDetectorSample[]) cache.buffer)[pos].toString(), pos);
            }
        }
    }

    /**
     * The values of e are copied into the preallocated slot record instead of storing e itself, so
     * the buffer never keeps a reference to the caller's object and the caller may reuse it. A
     * null e throws at copyTo.
     */
    public final void onLifeCycleEvent(LifecycleSample e) {
        int pos = (lifeCycleCache.index + 1) % lifeCycleCache.buffer.length;
        synchronized (lifeCycleCache.buffer[pos]) {
            // Copying inside the slot lock means a reader that locks the same record sees either
            // the old values or all of the new ones.
            e.copyTo(((LifecycleSample[]) lifeCycleCache.buffer)[pos]);
            lifeCycleCache.index = pos;
            if (LogConfig.isLoggable(MilalorSettings.LogLevel.VERBOSE.priority)) {
                logger.verbose("onLifeCycleChanged", "%s%s(%s)",
                        lifeCycleCache.name, ((LifecycleSample[]) lifeCycleCache.buffer)[pos].toString(), lifeCycleCache.index);
            }
        }
    }
}
