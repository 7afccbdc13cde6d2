/*
 * Registers this class as listener for the Android sensors that match requested SensoryType
 * values, and copies each reading into a buffer of the manager's data manager. init must run
 * first, because it stores the SensorManager and MilalorManager, lists the device sensors and
 * starts the HandlerThread whose handler receives every sensor callback. enableSensors matches
 * each type's code against that list, registers at the rate from the settings, and records the
 * type in enabledSensors so it is not registered twice. onSensorChanged runs on the handler thread
 * and sends each reading by sensor type to its buffer.
 */
package unnamed;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;

import com.milalor.mobile.sdk.MilalorSettings;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Biometric sensors manager
 */
public final class BiometricSensorsManager implements SensorEventListener {
    /**
     * The Log.
     */
    public final SdkLogger logger;
    /**
     * The Enabled sensors.
     */
    public final HashMap enabledSensors;
    /**
     * The Application.
     */
    public Application application;
    /**
     * The Sensor manager.
     */
    public SensorManager sensorManager;
    /**
     * The Sensors.
     */
    public List<Sensor> sensors;
    /**
     * The handler.
     */
    public Handler handler;
    /**
     * The Handler thread.
     */
    public HandlerThread handlerThread;

    /**
     * Holds the settings, the initialized flag and the buffers that readings are written to.
     */
    public MilalorManager manager;

    /**
     * Instantiates a new Biometric sensors manager.
     */
    public BiometricSensorsManager() {
        super();

        // Tag that SdkLogger puts before the method name in every message from this class.
        this.logger = new SdkLogger("BiometricSensorsManager");
        // Raw map from a SensoryType's ordinal (boxed Integer) to the type, filled only after a
        // successful registerListener call.
        this.enabledSensors = new HashMap();
    }

    /**
     * Init.
     *
     * @param application the application
     * @param sensorManager the sensor manager
     * @param manager the manager
     */
    public final synchronized void init(Application application, SensorManager sensorManager, MilalorManager manager) {
        // Must run before enableSensors, which uses the sensor list, handler and manager set here.
        // Failures are only logged.
        try {
            this.application = application;
            this.sensorManager = sensorManager;
            this.manager = manager;

            // Snapshot of every sensor on the device, taken once at init; enableSensors searches
            // only this list.
            this.sensors = this.sensorManager.getSensorList(Sensor.TYPE_ALL);

            this.handlerThread = new HandlerThread("BiometricsManager_Thread");
            this.handlerThread.start();
            // Sensor callbacks arrive on this looper rather than the main thread, because the
            // handler is passed to registerListener.
            this.handler = new Handler(this.handlerThread.getLooper());
        } catch (Exception e) {
            // A failing step leaves the later fields unset: a null sensorManager, for example,
            // leaves sensors and handler null, so enableSensors then throws and only logs.
            this.logger.errorWithThrowable("init", e);
        }
    }

    /**
     * Enable sensor.
     *
     * @param context context
     * @param sensoryType sensory type
     */
    public final synchronized void enableSensors(Context context, final MilalorSettings.SensoryType... sensoryType) {
        try {
            for (MilalorSettings.SensoryType type : sensoryType) {
                if (type == null) {
                    continue;
                }

                // A code of -1 skips the type, 0 marks a type with no hardware sensor, and any
                // other value is compared with Sensor.getType.
                final int valType = type.type;
                if (valType != -1 && this.enabledSensors.get(type.ordinal()) == null) {
                    if (valType == 0) {
                        if (type == MilalorSettings.SensoryType.BATTERY) {
                            // BATTERY is never put into enabledSensors, so every call that names
                            // it reaches BatteryMonitor.start again.
                            BatteryMonitor.start(context, this.manager);
                        }
                        continue;
                    }

                    // Every sensor whose type matches is registered, not just the first; two
                    // gyroscopes would both feed gyroscopeBuffer.
                    Iterator iterator = this.sensors.iterator();

                    while (iterator.hasNext()) {
                        Sensor sensor = (Sensor) iterator.next();

                        if (valType == sensor.getType()) {
                            int sampleRate = this.manager.settings.getSampleRate(type);
                            // A rate of -1 means none is configured: the sensor is skipped and the
                            // type is left out of enabledSensors, so a later call tries it again.
                            if (sampleRate != -1) {
                                // The rate is passed as registerListener's sampling period, which
                                // is in microseconds or is a SensorManager SENSOR_DELAY constant.
                                this.sensorManager.registerListener(this, sensor, sampleRate, this.handler);
                                this.logger.debug("enableBiometricSensor", "Enabled BiometricSensor = %s, sampleRate = %s", sensor.getName(), sampleRate);
                                this.enabledSensors.put(type.ordinal(), type);
                            } else {
                                this.logger.error("enableBiometricSensor", "Missing sampleRate for type = %s", type);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // One try covers the whole loop, so an exception for one type abandons every type
            // after it in the array.
            this.logger.errorWithThrowable("registerSensor", e);
        }
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int i) {
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        // Readings are dropped until the manager reports initialized.
        if (!this.manager.initialized) {
            return;
        }

        // A null event, or an event with no sensor or values, is ignored.
        Sensor sensor = event != null ? event.sensor : null;
        float[] sensorValues = event != null ? event.values : null;

        if (sensor != null && sensorValues != null) {
            SensorDataManager dataManager = this.manager.dataManager;
            int sensorType = sensor.getType();

            try {
                switch (sensorType) {
                    case Sensor.TYPE_ACCELEROMETER:
                        // Indexes 0, 1 and 2 are the x, y and z axes; an array that is too short
                        // throws, and the catch below logs it.
                        dataManager.addVectorEvent(
                                dataManager.accelerometerBuffer, sensorValues[0], sensorValues[1], sensorValues[2]);
                        break;

                    case Sensor.TYPE_STEP_DETECTOR:
                        // Only the occurrence of a step is recorded; the event values are not
                        // read.
                        dataManager.addStepEvent(dataManager.stepDetectorBuffer);
                        break;

                    case Sensor.TYPE_LIGHT:
                        dataManager.addSingleValueEvent(dataManager.lightBuffer, sensorValues[0]);
                        break;

                    case Sensor.TYPE_PRESSURE:
                        dataManager.addSingleValueEvent(dataManager.pressureBuffer, sensorValues[0]);
                        break;

                    case Sensor.TYPE_PROXIMITY:
                        dataManager.addSingleValueEvent(dataManager.proximityBuffer, sensorValues[0]);
                        break;

                    case Sensor.TYPE_AMBIENT_TEMPERATURE:
                        dataManager.addSingleValueEvent(dataManager.ambientTemperatureBuffer, sensorValues[0]);
                        break;

                    case Sensor.TYPE_MAGNETIC_FIELD:
                        dataManager.addVectorEvent(
                                dataManager.magneticFieldBuffer, sensorValues[0], sensorValues[1], sensorValues[2]);
                        break;

                    case Sensor.TYPE_GYROSCOPE:
                        dataManager.addVectorEvent(
                                dataManager.gyroscopeBuffer, sensorValues[0], sensorValues[1], sensorValues[2]);
                        break;

                    case Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR:
                        dataManager.addVectorEvent(
                                dataManager.geomagneticRotationVectorBuffer, sensorValues[0], sensorValues[1], sensorValues[2]);
                        break;

                    default:
                        // Readings of any other sensor type are dropped.
                        break;
                }
            } catch (Exception ex) {
                // Logged through the data manager's logger rather than this class's logger.
                dataManager.logger.errorWithThrowable("onSensorChanged", ex);
            }
        }
    }
}
