/*
 * Collects display, sensor and input-device data for the host app once initialize has run.
 * initialize records the start times, picks the sensor types to turn on, reads the package name
 * and version, registers sensors and an input-device listener, starts a background handler thread,
 * and builds the uploader and the event recorder (sensorProcessor). After that,
 * checkResolutionChange writes a display sample into the recorder's resolution ring buffer only
 * when it differs from lastResolution. dispatchSensorEvent sends each sensor reading to the
 * recorder buffer for its type. Both return at once until initialize sets initialized, so
 * initialize must come first.
 */
package unnamed;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.milalor.mobile.sdk.MilalorSettings;

import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.Locale;

public final class MilalorManager {

    public static final SdkLogger logger;

    static {
        // Reading a static field of LogSettings makes the JVM initialize that class before the
        // logger is built; the local itself is not read again.
        Locale locale = LogSettings.locale;
        logger = new SdkLogger("MilalorManager");
    }

    public final JsonWriter eventBuffer;
    public final RandomStringGenerator sessionTracker;

    /**
     * Chosen in initialize, either from the settings flag or by a random draw, and passed to
     * biometricSensorManager.activate.
     */
    public MilalorSettings.SensoryType[] activeSensors;

    public MilalorSettings settings;

    /**
     * Because the Application is held weakly, get() can return null; checkResolutionChange then
     * logs and records nothing.
     */
    public WeakReference applicationRef;

    public boolean initialized;
    public boolean isPaused;
    public boolean isForeground;
    public boolean isEnabled;

    public int counter;

    public ContextStorage contextStorage;

    public String packageName;
    public String versionName;
    /**
     * Drawn once per manager from sessionTracker in the constructor, so every segment id generated
     * later comes from the same generator instance.
     */
    public final String uniqueId;

    public String label;

    public Segment initSegment;
    public Segment lastSegment;
    /**
     * The most recent sample written to the ring buffer; each new reading is compared against it
     * so unchanged metrics are not stored twice.
     */
    public Location lastResolution;

    public SegmentHandler sdkHandler;
    public HandlerThread handlerThread;

    public Config applicationHolder;
    public NetworkManager uploader;

    public long initUptime;
    public long initWallClockTime;
    public long versionCode;
    public long lastSensorEventTime;
    public long lastResolutionCheck;

    public EventRecorder sensorProcessor;
    public SensorList biometricSensorManager;

    public InputManager inputManager;
    public InputDeviceMonitor inputDeviceMonitor;

    /**
     * Only sets defaults and the per-instance id; handler, recorder, uploader and sensors all stay
     * null until initialize runs.
     */
    public MilalorManager() {
        initialized = false;
        lastSensorEventTime = 0;
        lastResolutionCheck = 0;

        this.eventBuffer = new JsonWriter();
        this.sessionTracker = new RandomStringGenerator();
        this.uniqueId = this.sessionTracker.generate();

        this.counter = 0;

        this.applicationHolder = null;
        this.applicationRef = null;

        this.packageName = null;
        this.versionName = null;
    }

    public final void checkResolutionChange(Activity activity) {
        // A null activity or a call made before initialize returns without sampling, which also
        // keeps the sensorProcessor dereference below from running while it is null.
        if (!initialized || activity == null) {
            return;
        }

        final long currentTime = SystemClock.uptimeMillis();

        // Values that could not be read stay -1
        int pixelsH = -1;
        int pixelsV = -1;
        int realWidth = -1;
        int realHeight = -1;
        float xDpi = -1.0F;
        float yDpi = -1.0F;

        // If a call inside throws, the catch only logs it; fields read before the failure keep
        // their values, the rest stay -1, and a sample is still built and may be recorded.
        try {
            // Get display metrics
            DisplayMetrics displayMetrics = new DisplayMetrics();
            ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                    .getMetrics(displayMetrics);

            // Horizontal and Vertical Pixel Counts
            pixelsV = displayMetrics.widthPixels;
            pixelsH = displayMetrics.heightPixels;

            // Density of Display
            Point displaySize = new Point(0, 0);
            // A cleared reference returns from the whole method, unlike an exception, so in this
            // case no sample is recorded at all.
            Application application = (Application) applicationRef.get();
            if (application == null) {
                logger.errorFormat("checkResolutionChange", "application is null!");
                return;
            }
            Display display = ((WindowManager) application.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // Reuses the same DisplayMetrics object; the width and height taken from the
            // activity's display were already copied, so only the dpi values are read from this
            // second fill.
            display.getMetrics(displayMetrics);
            xDpi = displayMetrics.xdpi;
            yDpi = displayMetrics.ydpi;
            // getRealSize reports the full display size, including areas that getMetrics leaves
            // out, so realWidth/realHeight can be larger than the pixel counts above.
            display.getRealSize(displaySize);
            realWidth = displaySize.x;
            realHeight = displaySize.y;
        } catch (Exception e) {
            logger.error("checkResolutionChange", e);
        }

        Location temp = new Location(currentTime, realWidth, realHeight, pixelsV, pixelsH, xDpi, yDpi);
        logger.debug("checkResolutionChange", temp.toString());

        if (temp.isSameAs(lastResolution)) {
            return;
        }

        // lastResolution is updated before the buffer write, so the next call compares against
        // this sample even if the write below throws.
        lastResolution = temp;

        // Store the new resolution in the next slot of the recorder's ring buffer
        EventRecorder recorder = sensorProcessor;
        RingBuffer buffer = recorder.resolutionBuffer;
        int nextIndex = buffer.index + 1;
        Location[] slots = (Location[]) buffer.items;
        // The write position wraps around the array: with 10 slots and index 9, nextIndex is 10
        // and the slot is 10 % 10 = 0.
        int slot = nextIndex % slots.length;
        // The lock is taken on the existing slot object, and copyTo fills that same object rather
        // than swapping in temp, so any code that locks a slot to read it sees a complete sample.
        synchronized (slots[slot]) {
            temp.copyTo(((Location[]) recorder.resolutionBuffer.items)[slot]);
            // The index moves to the new slot only while the lock is held, so it never points at a
            // slot that is half written.
            recorder.resolutionBuffer.index = slot;
            MilalorSettings.LogLevel level = MilalorSettings.LogLevel.VERBOSE;
            Locale locale = LogSettings.locale;
            if (LogSettings.isLoggable(level.priority)) {
                SdkLogger recorderLogger = recorder.logger;
                Object[] args = new Object[3];
                RingBuffer current = recorder.resolutionBuffer;
                args[0] = current.name;
                args[1] = ((Location[]) current.items)[slot].toString();
                args[2] = recorder.resolutionBuffer.index;
                recorderLogger.verbose("onResolutionChange", "%s%s(%s)", args);
            }
        }
    }

    /**
     * Synchronized and idempotent: a second call returns at once, and a null settings argument
     * throws before any field is changed.
     */
    public final synchronized void initialize(Activity activity, Application application, MilalorSettings settings) {
        if (initialized) {
            return;
        }

        if (settings == null) {
            throw new NullPointerException("settings is null");
        }

        initUptime = SystemClock.uptimeMillis();
        initWallClockTime = System.currentTimeMillis();

        this.settings = settings;
        applicationRef = new WeakReference(application);

        // The force flag turns on all ten sensor types and skips the random draw below.
        if (settings.isForceActivateAllSensors()) {
            logger.debug("MilalorManager", "isForceActivateAllSensors = true");
            activeSensors = new MilalorSettings.SensoryType[] {
                    MilalorSettings.SensoryType.ACCELEROMETER,
                    MilalorSettings.SensoryType.MAGNETIC_FIELD,
                    MilalorSettings.SensoryType.GYROSCOPE,
                    MilalorSettings.SensoryType.LIGHT,
                    MilalorSettings.SensoryType.BATTERY,
                    MilalorSettings.SensoryType.PRESSURE,
                    MilalorSettings.SensoryType.PROXIMITY,
                    MilalorSettings.SensoryType.STEP_DETECTOR,
                    MilalorSettings.SensoryType.AMBIENT_TEMPERATURE,
                    MilalorSettings.SensoryType.GEOMAGNETIC_ROTATION_VECTOR
            };
        } else {
            // nextInt(100) gives 0..99, so number is 1..100. Values 1..90 (90 in 100) enable only
            // accelerometer and battery, and values 91..100 (10 in 100) enable all ten types.
            int number = new SecureRandom().nextInt(100) + 1;
            logger.debug("MilalorManager", "Value = %s", number);
            if (number <= 90) {
                activeSensors = new MilalorSettings.SensoryType[] {
                        MilalorSettings.SensoryType.ACCELEROMETER,
                        MilalorSettings.SensoryType.BATTERY
                };
            } else {
                activeSensors = new MilalorSettings.SensoryType[] {
                        MilalorSettings.SensoryType.ACCELEROMETER,
                        MilalorSettings.SensoryType.MAGNETIC_FIELD,
                        MilalorSettings.SensoryType.GYROSCOPE,
                        MilalorSettings.SensoryType.LIGHT,
                        MilalorSettings.SensoryType.BATTERY,
                        MilalorSettings.SensoryType.PRESSURE,
                        MilalorSettings.SensoryType.PROXIMITY,
                        MilalorSettings.SensoryType.STEP_DETECTOR,
                        MilalorSettings.SensoryType.AMBIENT_TEMPERATURE,
                        MilalorSettings.SensoryType.GEOMAGNETIC_ROTATION_VECTOR
                };
            }
        }

        // Get Application Information
        try {
            packageName = application.getPackageName();
            PackageInfo packageInfo = application.getPackageManager().getPackageInfo(packageName, 0);
            // API 28 and later expose the full long version code; older releases return the int
            // versionCode, which is widened to long.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                versionCode = packageInfo.getLongVersionCode();
                versionName = packageInfo.versionName;
            } else {
                versionCode = packageInfo.versionCode;
                versionName = packageInfo.versionName;
            }
        } catch (Exception e) {
            // A null packageName means the failure happened at or before getPackageName, so the
            // log names the missing piece. versionCode keeps whatever value it had before.
            if (packageName == null) {
                if (LogSettings.isLoggable(6)) {
                    logger.log(6, "initialize", "Application name can't be obtained.", e);
                }
            } else {
                if (LogSettings.isLoggable(6)) {
                    logger.log(6, "initialize", "Application version can't be obtained.", e);
                }
            }
            versionName = null;
        }

        // Read the application flags; the value is not used
        try {
            int flags = application.getApplicationInfo().flags;
        } catch (Exception e) {
            if (LogSettings.isLoggable(6)) {
                logger.log(6, "initialize", "Application name can't be obtained.", e);
            }
        }

        applicationHolder = new Config(application);

        biometricSensorManager = new SensorList();
        // The outer try covers getting the sensor service and the inner one covers registration;
        // either failure is logged and initialization goes on without sensors.
        try {
            SensorManager sensorManager = (SensorManager) application.getSystemService(Context.SENSOR_SERVICE);
            try {
                biometricSensorManager.register(application, sensorManager, this);
            } catch (Exception e) {
                if (LogSettings.isLoggable(6)) {
                    logger.log(6, "initialize", "Failed to Initialize BiometricSensoryManager.", e);
                }
            }
        } catch (Exception e) {
            if (LogSettings.isLoggable(6)) {
                logger.log(6, "initialize", "Failed to get Sensor Service from System.", e);
            }
        }

        // The old thread and handler are kept until the new ones exist; then the old handler's
        // queued messages are dropped and its thread is quit, so only one background looper stays
        // active.
        final HandlerThread previousHandlerThread = handlerThread;
        final Handler previousHandler = sdkHandler;

        handlerThread = new HandlerThread("MilalorManager", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.setUncaughtExceptionHandler(new CrashHandler());
        handlerThread.start();
        // HandlerThread.getLooper blocks until the started thread has prepared its looper, so the
        // handler below is never built on a null looper.
        Looper looper = handlerThread.getLooper();

        sdkHandler = new SegmentHandler(looper, this);

        if (previousHandler != null) {
            previousHandler.removeCallbacksAndMessages(null);
        }

        if (previousHandlerThread != null) {
            previousHandlerThread.quit();
        }

        try {
            // Unregistering the old listener and clearing its device list stops a re-run from
            // reporting devices seen by the earlier listener.
            if (inputDeviceMonitor != null) {
                if (inputManager != null) {
                    inputManager.unregisterInputDeviceListener(inputDeviceMonitor);
                }

                // Clear remaining devices when we re-initialize
                inputDeviceMonitor.devices.clear();
            }

            inputManager = (InputManager) application.getSystemService(Context.INPUT_SERVICE);
            inputDeviceMonitor = new InputDeviceMonitor(inputManager);
            // Passing sdkHandler makes the input-device callbacks run on the background thread
            // rather than on the caller's thread.
            inputManager.registerInputDeviceListener(inputDeviceMonitor, sdkHandler);
        } catch (Exception e) {
            // On any failure both fields are null, and the recorder below is then built with a
            // null monitor.
            inputManager = null;
            inputDeviceMonitor = null;
            logger.error("init", e);
        }

        UploadConfigBuilder uploadConfigBuilder = new UploadConfigBuilder();
        uploadConfigBuilder.url = "https://api.collector.example/v1/record";
        UploadConfig uploadConfig = new UploadConfig(uploadConfigBuilder);

        uploader = new NetworkManager(uploadConfig);

        // Built after the input-device monitor so it gets the current one (or null);
        // checkResolutionChange writes into this recorder's resolution buffer.
        sensorProcessor = new EventRecorder(biometricSensorManager, inputDeviceMonitor, settings);

        Context applicationContext = application.getApplicationContext();
        contextStorage = new ContextStorage(applicationContext);

        lastSegment = null;

        // Set before checkResolutionChange, which returns early otherwise; that first call records
        // the starting resolution and sets lastResolution for the INIT segment below.
        initialized = true;

        checkResolutionChange(activity);

        if (activeSensors != null) {
            biometricSensorManager.activate((Context) applicationRef.get(), activeSensors);
        }

        // Queues message code 1 for SegmentHandler, to be handled on the background thread.
        sdkHandler.sendEmptyMessage(1);

        // The INIT segment gets a fresh id and a Location built from lastResolution rather than
        // the shared field itself; it is sent as message code 14.
        if (!settings.isInitSegmentDisabled()) {
            if (!initialized) {
                logger.warn("beginInitSegment", "Method called before SDK initialized!");
            } else {
                Handler handler = sdkHandler;
                String segmentId = sessionTracker.generate();
                Config holder = applicationHolder;
                Location resolution = lastResolution;
                Location resolutionCopy = new Location(resolution);
                handler.sendMessage(Message.obtain(handler, 14,
                        new Segment("INIT", null, segmentId, holder, resolutionCopy)));
            }
        }
    }

    public final void dispatchSensorEvent(SensorEvent event) {
        if (!initialized) {
            return;
        }

        // Events with no sensor or no values are dropped before the type switch.
        if (event == null || event.sensor == null || event.values == null) {
            return;
        }

        EventRecorder recorder = sensorProcessor;
        // Three-axis types pass values[0..2], single-reading types pass values[0], and the step
        // detector only records that an event happened; types not listed are ignored.
        int type = event.sensor.getType();
        float[] values = event.values;
        // A values array shorter than the type expects throws ArrayIndexOutOfBoundsException,
        // which is caught and logged through the recorder's logger.
        try {
            switch (type) {
                case Sensor.TYPE_ACCELEROMETER:
                    recorder.addValues(recorder.accelerometer, values[0], values[1], values[2]);
                    return;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    recorder.addValues(recorder.magneticField, values[0], values[1], values[2]);
                    return;
                case Sensor.TYPE_PROXIMITY:
                    recorder.addValue(recorder.proximity, values[0]);
                    return;
                case Sensor.TYPE_AMBIENT_TEMPERATURE:
                    recorder.addValue(recorder.ambientTemperature, values[0]);
                    return;
                case Sensor.TYPE_STEP_DETECTOR:
                    recorder.addEvent(recorder.stepDetector);
                    return;
                case Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR:
                    recorder.addValues(recorder.rotationVector, values[0], values[1], values[2]);
                    return;
                case Sensor.TYPE_GYROSCOPE:
                    recorder.addValues(recorder.gyroscope, values[0], values[1], values[2]);
                    return;
                case Sensor.TYPE_LIGHT:
                    recorder.addValue(recorder.light, values[0]);
                    return;
                case Sensor.TYPE_PRESSURE:
                    recorder.addValue(recorder.pressure, values[0]);
                    return;
                default:
                    return;
            }
        } catch (Exception e) {
            recorder.logger.error("onSensorChanged", e);
        }
    }
}
