/*
 * Records input and sensor readings into fixed-capacity ring buffers, one per kind of data, for
 * later range queries. Each writer claims the slot one past the buffer's position, modulo its
 * length, so a full buffer overwrites its oldest entry. The writer fills that slot object in place
 * while holding its monitor and sets position before releasing it; the QueryUtils readers take the
 * same slot monitor. Key, motion, lifecycle, resolution and battery buffers always exist, while a
 * sensor buffer is created only when the sensor list includes its type. Sensor writers stamp times
 * with SystemClock.uptimeMillis, the time base of key and motion event times, so one time range
 * fits all buffers.
 */
package unnamed;

import android.hardware.Sensor;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.milalor.mobile.sdk.MilalorSettings;

public final class SensorDataManager {
    public final MilalorSettings settings;

    public final InputDeviceTracker inputDeviceTracker;
    public final SdkLogger logger = new SdkLogger("DataManager");

    /**
     * The constructor always creates these five. Resolution uses DisplayInfo slots and battery
     * uses FloatSnapshot slots.
     */
    public final RingBuffer batteryBuffer,
            keysBuffer,
            lifeCycleBuffer,
            motionBuffer,
            resolutionBuffer;

    // Sensor buffers are only created for sensors present on the device
    public RingBuffer accelerometerBuffer,
            geomagneticRotationVectorBuffer,
            magneticFieldBuffer,
            gyroscopeBuffer,
            pressureBuffer,
            lightBuffer,
            proximityBuffer,
            ambientTemperatureBuffer,
            stepDetectorBuffer;

    /**
     * Each capacity is twice the configured query max count, but no less than a floor. The floor
     * is 100 slots for most buffers, 20000 for motion and 10000 for keys. Example: a motion max
     * count of 15000 gives 30000 slots, while 5000 gives the floor of 20000. A null or empty
     * sensor list leaves every sensor buffer null.
     */
    public SensorDataManager(
            BiometricSensorsManager biometricSensorsManager,
            InputDeviceTracker inputDeviceTracker,
            MilalorSettings settings) {
        this.inputDeviceTracker = inputDeviceTracker;
        this.settings = settings;

        // Initialize LifeCycle storage
        this.lifeCycleBuffer = new RingBuffer(
                "LifeCycle",
                Math.max(100, settings.getQueryMaxCount(MilalorSettings.MilalorQueryMaxCount.LIFECYCLE) * 2),
                LifecycleSample.class
        );

        // Initialize Resolution storage
        this.resolutionBuffer = new RingBuffer(
                "Resolution",
                Math.max(100, settings.getQueryMaxCount(MilalorSettings.MilalorQueryMaxCount.RESOLUTION) * 2),
                DisplayInfo.class
        );

        // Initialize Motion storage
        this.motionBuffer = new RingBuffer(
                "Motion",
                Math.max(20000, settings.getQueryMaxCount(MilalorSettings.MilalorQueryMaxCount.MOTION) * 2),
                MotionSample.class
        );

        this.keysBuffer = new RingBuffer(
                "Keys",
                Math.max(10000, settings.getQueryMaxCount(MilalorSettings.MilalorQueryMaxCount.KEYS) * 2),
                KeySample.class
        );
        this.batteryBuffer = new RingBuffer(
                "BatteryChange",
                Math.max(100, settings.getQueryMaxCount(MilalorSettings.MilalorQueryMaxCount.BATTERY) * 2),
                FloatSnapshot.class
        );
        //Initialize sensors
        if (biometricSensorsManager != null && biometricSensorsManager.sensors != null && !biometricSensorsManager.sensors.isEmpty()) {
            // A type listed twice gets a fresh buffer each time, which replaces the earlier one.
            // Types without a case get no buffer.
            for (Sensor sensor : biometricSensorsManager.sensors) {
                switch (sensor.getType()) {
                    case Sensor.TYPE_ACCELEROMETER:
                        // The vector sensors (accelerometer, magnetic field, gyroscope,
                        // geomagnetic rotation vector) use VectorRecord slots, which is the type
                        // addVectorEvent casts to.
                        this.accelerometerBuffer = new RingBuffer(
                                "Accelerometer",
                                Math.max(100, settings.getQueryMaxCount(MilalorSettings.MilalorQueryMaxCount.ACCELEROMETER) * 2),
                                VectorRecord.class);
                        break;

                    case Sensor.TYPE_MAGNETIC_FIELD:
                        this.magneticFieldBuffer = new RingBuffer(
                                "MagneticField",
                                Math.max(100, settings.getQueryMaxCount(MilalorSettings.MilalorQueryMaxCount.MAGNETIC_FIELD) * 2),
                                VectorRecord.class);
                        break;

                    case Sensor.TYPE_GYROSCOPE:
                        this.gyroscopeBuffer = new RingBuffer(
                                "Gyroscope",
                                Math.max(100, settings.getQueryMaxCount(MilalorSettings.MilalorQueryMaxCount.GYROSCOPE) * 2),
                                VectorRecord.class);
                        break;

                    // Pressure, light, proximity and ambient temperature use FloatSnapshot slots,
                    // which is the type addSingleValueEvent casts to.
                    case Sensor.TYPE_PRESSURE:
                        this.pressureBuffer = new RingBuffer(
                                "Pressure",
                                Math.max(100, settings.getQueryMaxCount(MilalorSettings.MilalorQueryMaxCount.PRESSURE) * 2),
                                FloatSnapshot.class);
                        break;

                    case Sensor.TYPE_LIGHT:
                        this.lightBuffer = new RingBuffer(
                                "Light",
                                Math.max(100, settings.getQueryMaxCount(MilalorSettings.MilalorQueryMaxCount.LIGHT) * 2),
                                FloatSnapshot.class);
                        break;

                    case Sensor.TYPE_PROXIMITY:
                        this.proximityBuffer = new RingBuffer(
                                "Proximity",
                                Math.max(100, settings.getQueryMaxCount(MilalorSettings.MilalorQueryMaxCount.PROXIMITY) * 2),
                                FloatSnapshot.class);
                        break;

                    case Sensor.TYPE_AMBIENT_TEMPERATURE:
                        this.ambientTemperatureBuffer = new RingBuffer(
                                "AmbientTemperature",
                                Math.max(100, settings.getQueryMaxCount(MilalorSettings.MilalorQueryMaxCount.AMBIENT_TEMPERATURE) * 2),
                                FloatSnapshot.class);
                        break;

                    case Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR:
                        this.geomagneticRotationVectorBuffer = new RingBuffer(
                                "GeomagneticRotationVector",
                                Math.max(100, settings.getQueryMaxCount(MilalorSettings.MilalorQueryMaxCount.GEOMAGNETIC_ROTATION_VECTOR) * 2),
                                VectorRecord.class);
                        break;

                    // Step events carry only a time, so this buffer uses TimestampSample slots, as
                    // addStepEvent expects.
                    case Sensor.TYPE_STEP_DETECTOR:
                        this.stepDetectorBuffer = new RingBuffer(
                                "StepDetector",
                                Math.max(100, settings.getQueryMaxCount(MilalorSettings.MilalorQueryMaxCount.STEP_DETECTOR) * 2),
                                TimestampSample.class);
                        break;
                }
            }
        }
    }

    /**
     * Null events are ignored. Every write follows the same pattern: lock the next slot, fill it,
     * then publish the position.
     */
    public final void onKeyEvent(final KeyEvent e) {
        if (e == null) {
            return;
        }
        // action codes: 1 down, 2 up
        int a;
        // Only down and up are recorded. Any other action returns before a slot is claimed, so
        // position does not advance.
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
        final KeySample[] items = (KeySample[]) keysBuffer.items;
        // The write wraps around and overwrites the oldest slot.
        final int pos = (keysBuffer.position + 1) % items.length;
        // The lock is the slot object itself, the same monitor queryRange and countInRange take. A
        // reader copying this slot therefore waits until every field is set.
        synchronized (items[pos]) {
            items[pos].action = a;
            items[pos].downTime = e.getDownTime();
            items[pos].timestamp = e.getEventTime();
            items[pos].source = e.getSource();
            items[pos].deviceId = e.getDeviceId();
            // Position is published last, inside the lock, so the newest slot it names is already
            // filled. Given position -1 for an empty buffer, as QueryUtils treats it, the first
            // write lands at slot 0.
            keysBuffer.position = pos;
            // The level check keeps toString and formatting from running when verbose logging is
            // off.
            if (LogConfig.isLoggable(MilalorSettings.LogLevel.VERBOSE.priority)) {
                logger.verbose("dispatchKey", "%s%s(%s)", keysBuffer.name, items[pos].toString(), pos);
            }
        }
    }

    /**
     * e must not be null. A move records every pointer; the other actions record only the
     * pointer that changed.
     */
    public final void onMotionEvent(final MotionEvent e) {
        // action codes: 1 down, 2 pointer down, 3 move, 4 pointer up, 5 up
        final int a;
        // ACTION_OUTSIDE is stored as a move. Cancel, hover and other masked actions return
        // without writing.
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
        // A move can carry several pointers, and each is written to its own slot, so a
        // three-finger move takes three slots.
        if (a == 3) {
            for (int i = 0; i < e.getPointerCount(); i++) {
                addMotionSample(e, a, i);
            }
            return;
        }
        // For down, up and pointer changes, getActionIndex selects only the pointer that changed.
        addMotionSample(e, a, e.getActionIndex());
    }

    /**
     * Stores pointer i of e with action code a; the pressure is capped at 1.
     */
    public final void addMotionSample(final MotionEvent e, final int a, final int i) {
        final MotionSample[] items = (MotionSample[]) motionBuffer.items;
        // Slots are claimed as in onKeyEvent. With 20000 slots, position 19999 wraps to slot 0.
        final int pos = (motionBuffer.position + 1) % items.length;
        synchronized (items[pos]) {
            items[pos].action = a;
            items[pos].downTime = e.getDownTime();
            items[pos].timestamp = e.getEventTime();
            // i is a pointer index within this event, and the pointer id is stored separately
            // below. getX and getY give the current coordinates, not batched history.
            items[pos].touchX = e.getX(i);
            items[pos].touchY = e.getY(i);
            items[pos].touchSize = e.getSize(i);
            items[pos].pressure = Math.min(e.getPressure(i), 1f);
            items[pos].orientation = e.getOrientation(i);
            items[pos].pointerId = e.getPointerId(i);
            items[pos].source = e.getSource();
            items[pos].toolType = e.getToolType(i);
            items[pos].deviceId = e.getDeviceId();
            motionBuffer.position = pos;
            if (LogConfig.isLoggable(MilalorSettings.LogLevel.VERBOSE.priority)) {
                logger.verbose("dispatchTouch", "%s%s(%s)", motionBuffer.name, items[pos].toString(), pos);
            }
        }
    }

    /**
     * Records only the time of a step, read from SystemClock.uptimeMillis here. buffer must hold
     * TimestampSample slots, or the cast fails.
     */
    public final void addStepEvent(RingBuffer buffer) {
        TimestampSample[] items = (TimestampSample[]) buffer.items;
        int index = (buffer.position + 1) % items.length;

        synchronized (items[index]) {
            TimestampSample sample = items[index];
            sample.timestamp = SystemClock.uptimeMillis();
            buffer.position = index;

            if (LogConfig.isLoggable(MilalorSettings.LogLevel.VERBOSE.priority)) {
                logger.verbose("onSensorChanged", "%s%s(%s)", buffer.name, sample.toString(), index);
            }
        }
    }

    /**
     * buffer must hold FloatSnapshot slots, as the pressure, light, proximity, ambient temperature
     * and battery buffers do. The time is read here with uptimeMillis.
     */
    public final void addSingleValueEvent(RingBuffer buffer, float value) {
        FloatSnapshot[] items = (FloatSnapshot[]) buffer.items;
        int index = (buffer.position + 1) % items.length;
        synchronized (items[index]) {
            items[index].timestamp = SystemClock.uptimeMillis();
            items[index].value = value;
            buffer.position = index;
            if (LogConfig.isLoggable(MilalorSettings.LogLevel.VERBOSE.priority)) {
                logger.verbose("onSensorChanged", "%s%s(%s)", buffer.name, items[index].toString(), index);
            }
        }
    }

    /**
     * buffer must hold VectorRecord slots, and the time is read here with uptimeMillis.
     */
    public final void addVectorEvent(RingBuffer buffer, float x, float y, float z) {
        VectorRecord[] items = (VectorRecord[]) buffer.items;
        int index = (buffer.position + 1) % items.length;
        synchronized (items[index]) {
            items[index].timestamp = SystemClock.uptimeMillis();
            items[index].x = x;
            items[index].y = y;
            items[index].z = z;
            buffer.position = index;
            if (LogConfig.isLoggable(MilalorSettings.LogLevel.VERBOSE.priority)) {
                logger.verbose("onSensorChanged", "%s%s(%s)", buffer.name, items[index].toString(), index);
            }
        }
    }

    /**
     * Always writes to lifeCycleBuffer. copyTo writes the receiver's fields into its argument,
     * the same direction queryRange relies on. The caller's sample is copied into the
     * slot, and the caller keeps its own object.
     */
    public final void addLifeCycleEvent(LifecycleSample lifeCycle) {
        LifecycleSample[] items = (LifecycleSample[]) this.lifeCycleBuffer.items;
        int index = (this.lifeCycleBuffer.position + 1) % items.length;

        synchronized (items[index]) {
            // The copy runs under the slot's lock so a reader cannot see a partly copied sample.
            // lifeCycle must not be null.
            lifeCycle.copyTo(((LifecycleSample[]) this.lifeCycleBuffer.items)[index]);
            this.lifeCycleBuffer.position = index;
            if (LogConfig.isLoggable(MilalorSettings.LogLevel.VERBOSE.priority)) {
                logger.verbose("onLifeCycleChanged", "%s%s(%s)", lifeCycleBuffer.name, ((LifecycleSample[]) this.lifeCycleBuffer.items)[index].toString(), this.lifeCycleBuffer.position);
            }
        }
    }
}
