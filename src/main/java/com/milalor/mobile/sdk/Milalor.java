package com.milalor.mobile.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.hardware.SensorManager;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;
import android.view.Window;

import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.Locale;

import unnamed.AndroidMetaData;
import unnamed.BiometricSensorsManager;
import unnamed.CrashHandler;
import unnamed.DeviceContext;
import unnamed.DisplayInfo;
import unnamed.InputDeviceTracker;
import unnamed.LifecycleEvent;
import unnamed.LifecycleSample;
import unnamed.LogConfig;
import unnamed.MilalorManager;
import unnamed.NetworkManager;
import unnamed.SdkLogger;
import unnamed.Segment;
import unnamed.SegmentHandler;
import unnamed.SensorDataManager;
import unnamed.SensorUtil;
import unnamed.UploadConfig;

/**
 * This is a static facade over one shared MilalorManager. Every public call except initialize
 * returns early until initialization has succeeded. Most calls post their work to the manager's
 * worker thread instead of running it on the caller's thread.
 */
public class Milalor {

    static {
        // Touching LogConfig runs its static setup before the first Logger is created.
        Locale locale = LogConfig.locale;
    }

    protected static SdkLogger LOG = new SdkLogger("Milalor");

    protected static final MilalorManager milalorManager = new MilalorManager();

    protected static LifecycleCallbacks lifecycleCallbacks = null;
    /**
     * A weak reference, so the SDK does not keep an activity alive. It starts empty, so onResume
     * does nothing before initialize.
     */
    protected static WeakReference<Activity> currActivityRef = new WeakReference<>(null);

    /**
     * Starts a custom segment with the given name. The name must not be null, empty or "INIT".
     */
    public static void beginSegment(String name) {
        // initialize is where the shown code creates the handler, so posting before it would have
        // no handler to use.
        if(!milalorManager.initialized) {
            LOG.warn("beginSegment", "method called before SDK initialized!");
            return;
        }
        if(name != null && !name.isEmpty()) {
            if(!milalorManager.initialized) {
                MilalorManager.LOG.warn("beginSegment", "Method called before SDK initialized!");
                return;
            }
            // "INIT" is reserved for the segment that initialize starts itself.
            if("INIT".equals(name)) {
                MilalorManager.LOG.debug("beginSegment", "Can't use INIT as a name for segment!");
                return;
            }
            Handler handler = milalorManager.handler;
            // A new DisplayInfo is built from the current one when the call is made, not when
            // the message is handled.
            handler.sendMessage(Message.obtain(handler, 5,
                    new Segment(name, null, milalorManager.idGenerator.nextString(), milalorManager.metaData,
                            new DisplayInfo(milalorManager.lastResolution))));
            return;
        }
        LOG.debug("beginSegment", "name is null or empty!");
    }

    /**
     * Starts a tracking operation. The given name is added to the recorded data.
     */
    public static void beginTracking(String name) {
        boolean initialized = milalorManager.initialized;
        if(!initialized) {
            LOG.warn("beginTracking", "method called before SDK initialized!");
            return;
        }
        if(!initialized) {
            MilalorManager.LOG.warn("beginTracking", "Method called before SDK initialized!");
            return;
        }
        Handler handler = milalorManager.handler;
        handler.sendMessage(Message.obtain(handler, 7,
                new Segment(null, name, milalorManager.idGenerator.nextString(), milalorManager.metaData,
                        new DisplayInfo(milalorManager.lastResolution))));
    }

    /**
     * Starts a tracking operation without a name.
     */
    public static void beginTracking() {
        beginTracking(null);
    }

    /**
     * Builds the settings and initializes the SDK.
     *
     * @param activity The activity that is active when initialize(...) is called.
     * @param builder  The builder for the settings used for initialisation.
     */
    public static void initialize(Activity activity, MilalorSettings.Builder builder) {
        initialize(activity, builder.build());
    }

    /**
     * Initializes the SDK. Calls after a successful initialisation are ignored.
     *
     * @param activity The activity that is active when initialize(...) is called.
     * @param settings The settings used for initialisation.
     */
    public static void initialize(Activity activity, MilalorSettings settings) {
        /* If initialization was already done, just return. */
        if(milalorManager.initialized) {
            // Later calls after a successful initialization return here without touching the
            // activity or the settings.
            return;
        }

        /* Method ENTRY Parameter Validation */
        if(activity == null){
            LOG.debug("initialize", "activity is null.");
            return;
        }
        if(settings == null){
            LOG.debug("initialize", "settings is null.");
            return;
        }
        // An app token is required. Without one, nothing is set up and later calls keep returning
        // early.
        if(settings.appToken == null || settings.appToken.isEmpty()){
            LOG.debug("initialize", "AppToken is either null or empty.");
            return;
        }

        if(milalorManager.initialized) {
            LOG.warn("initialize", "A call to init() was made after SDK initialisation.");
            return;
        }

        // getApplication can return null. Without an Application, no callbacks or services can be
        // obtained.
        final Application application = activity.getApplication();
        if(application == null) {
            LOG.debug("initialize", "Application instance can't be obtained.");
            return;
        }

        /* Set a Reference to the starting activity. */
        currActivityRef = new WeakReference<>(activity);

        /* Replace any previously registered lifecycle callbacks. */
        if(null != lifecycleCallbacks) {
            // Removing earlier callbacks keeps repeated initialize attempts from registering the
            // same kind of callback twice.
            application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        }

        lifecycleCallbacks = new LifecycleCallbacks(settings);
        lifecycleCallbacks.attach(activity);

        application.registerActivityLifecycleCallbacks(lifecycleCallbacks);

        /* Handle the Logger settings. */
        LogConfig.setLevel(settings.logLevel);
        // Logger settings are applied before the manager setup, so the log calls during setup
        // follow the chosen level.
        LogConfig.listener = settings.loggerCallback;

        /* Do full manager initialization. */
        synchronized (milalorManager) {
            // This is re-checked under the lock, so only one caller gets past this point to set up
            // the manager. The check at the top of initialize skips the lock on later calls.
            if(milalorManager.initialized) {
                return;
            }
            // Uptime is monotonic and unaffected by wall-clock changes. The wall-clock time is
            // stored next to it.
            milalorManager.initUptime = SystemClock.uptimeMillis();
            milalorManager.initTime = System.currentTimeMillis();
            milalorManager.settings = settings;
            milalorManager.applicationRef = new WeakReference<>(application);

            if(settings.isForceActivateAllSensors()) {
                MilalorManager.LOG.verbose("MilalorManager", "isForceActivateAllSensors = true");
                milalorManager.sensoryTypes = new MilalorSettings.SensoryType[]{MilalorSettings.SensoryType.ACCELEROMETER,
                        MilalorSettings.SensoryType.MAGNETIC_FIELD, MilalorSettings.SensoryType.GYROSCOPE,
                        MilalorSettings.SensoryType.LIGHT, MilalorSettings.SensoryType.BATTERY,
                        MilalorSettings.SensoryType.PRESSURE, MilalorSettings.SensoryType.PROXIMITY,
                        MilalorSettings.SensoryType.STEP_DETECTOR, MilalorSettings.SensoryType.AMBIENT_TEMPERATURE,
                        MilalorSettings.SensoryType.GEOMAGNETIC_ROTATION_VECTOR};
            } else {
                /* Randomly pick the sensor set: about 90% get the reduced set, the rest get all sensors. */
                int value = new SecureRandom().nextInt(100) + 1;
                MilalorManager.LOG.verbose("MilalorManager", "Value = %s", new Object[]{value});
                if(value <= 90) {
                    milalorManager.sensoryTypes = new MilalorSettings.SensoryType[]{MilalorSettings.SensoryType.ACCELEROMETER,
                            MilalorSettings.SensoryType.BATTERY};
                } else {
                    milalorManager.sensoryTypes = new MilalorSettings.SensoryType[]{MilalorSettings.SensoryType.ACCELEROMETER,
                            MilalorSettings.SensoryType.MAGNETIC_FIELD, MilalorSettings.SensoryType.GYROSCOPE,
                            MilalorSettings.SensoryType.LIGHT, MilalorSettings.SensoryType.BATTERY,
                            MilalorSettings.SensoryType.PRESSURE, MilalorSettings.SensoryType.PROXIMITY,
                            MilalorSettings.SensoryType.STEP_DETECTOR,
                            MilalorSettings.SensoryType.AMBIENT_TEMPERATURE,
                            MilalorSettings.SensoryType.GEOMAGNETIC_ROTATION_VECTOR};
                }
            }

            try {
                milalorManager.packageName = application.getPackageName();
                PackageInfo packageInfo = application.getPackageManager().getPackageInfo(milalorManager.packageName, 0);
                // getLongVersionCode exists from API 28 on. Older versions only have the int
                // versionCode field.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    milalorManager.appVersion = packageInfo.versionName;
                    milalorManager.appVersionCode = packageInfo.versionCode;
                } else {
                    milalorManager.appVersion = packageInfo.versionName;
                    milalorManager.appVersionCode = packageInfo.getLongVersionCode();
                }
            } catch (Exception e) {
                // A null packageName means getPackageName itself failed. Otherwise only the
                // version lookup did.
                if(milalorManager.packageName == null) {
                    if(LogConfig.isLoggable(Log.ERROR)) {
                        MilalorManager.LOG.log(Log.ERROR, "initialize", "Application name can't be obtained.", e);
                    }
                } else {
                    if(LogConfig.isLoggable(Log.ERROR)) {
                        MilalorManager.LOG.log(Log.ERROR, "initialize", "Application version can't be obtained.", e);
                    }
                }
                // Only the version name is reset. appVersionCode keeps whatever value it had.
                milalorManager.appVersion = null;
            }

            try {
                int flags = application.getApplicationInfo().flags;
            } catch (Exception e) {
                if(LogConfig.isLoggable(Log.ERROR)) {
                    MilalorManager.LOG.log(Log.ERROR, "initialize", "Application name can't be obtained.", e);
                }
            }

            milalorManager.metaData = new AndroidMetaData(application);
            milalorManager.sensoryManager = new BiometricSensorsManager();
            // The two catches tell apart a failure to get the sensor service from a failure in
            // sensor setup. In both cases initialization continues without sensors.
            try {
                SensorManager sensorManager = (SensorManager) application.getSystemService("sensor");
                try {
                    milalorManager.sensoryManager.init(application, sensorManager, milalorManager);
                } catch (Exception e) {
                    if(LogConfig.isLoggable(Log.ERROR)) {
                        MilalorManager.LOG.log(Log.ERROR, "initialize", "Failed to Initialize BiometricSensoryManager.", e);
                    }
                }
            } catch (Exception e) {
                if(LogConfig.isLoggable(Log.ERROR)) {
                    MilalorManager.LOG.log(Log.ERROR, "initialize", "Failed to get Sensor Service from System.", e);
                }
            }

            /* Start a new worker thread and drop the previous one. */
            HandlerThread oldThread = milalorManager.handlerThread;
            Handler oldHandler = milalorManager.handler;
            milalorManager.handlerThread = new HandlerThread("MilalorManager", Process.THREAD_PRIORITY_BACKGROUND);
            milalorManager.handlerThread.setUncaughtExceptionHandler(new CrashHandler());
            milalorManager.handlerThread.start();
            // getLooper waits until the started thread has prepared its looper, so start must come
            // first.
            Looper looper = milalorManager.handlerThread.getLooper();
            milalorManager.handler = new SegmentHandler(looper, milalorManager);
            if(oldHandler != null) {
                oldHandler.removeCallbacksAndMessages(null);
            }
            if(oldThread != null) {
                oldThread.quit();
            }

            try {
                // Any previous listener is unregistered and its device list cleared before a new
                // one is registered, so that two listeners never run at once.
                InputDeviceTracker oldListener = milalorManager.inputDeviceListener;
                if(oldListener != null) {
                    InputManager oldInputManager = milalorManager.inputManager;
                    if(oldInputManager != null) {
                        oldInputManager.unregisterInputDeviceListener(oldListener);
                    }
                    milalorManager.inputDeviceListener.devices.clear();
                }
                InputManager inputManager = milalorManager.inputManager = (InputManager) application.getSystemService("input");
                InputDeviceTracker listener = milalorManager.inputDeviceListener = new InputDeviceTracker(inputManager);
                // Input device callbacks are delivered on the worker thread's handler, not on the
                // main thread.
                milalorManager.inputManager.registerInputDeviceListener(listener, milalorManager.handler);
            } catch (Exception e) {
                // On failure both fields are null. The SensorDataManager below then receives a null
                // listener.
                milalorManager.inputManager = null;
                milalorManager.inputDeviceListener = null;
                MilalorManager.LOG.error("init", e);
            }

            UploadConfig clientConfig = new UploadConfig();
            clientConfig.url = settings.getUploadUrl();
            milalorManager.networkManager = new NetworkManager(new UploadConfig(clientConfig));
            // This is built after the sensor manager and input listener, so it receives the
            // instances created in this call.
            milalorManager.dataManager = new SensorDataManager(milalorManager.sensoryManager, milalorManager.inputDeviceListener, settings);
            Context applicationContext = application.getApplicationContext();
            milalorManager.deviceContext = new DeviceContext(applicationContext);
            milalorManager.activeSegment = null;
            // The public methods check only this flag, so it is set after every manager field
            // above is assigned. It is also set before any message is posted or the sensors are
            // enabled.
            milalorManager.initialized = true;
            milalorManager.checkResolutionChange(activity);
            if(milalorManager.sensoryTypes != null) {
                milalorManager.sensoryManager.enableSensors(milalorManager.applicationRef.get(), milalorManager.sensoryTypes);
            }
            // Posted only after initialized is true and the handler is the new one.
            milalorManager.handler.sendEmptyMessage(1);

            /* Start the INIT segment unless it is disabled. */
            if(!settings.isInitSegmentDisabled()) {
                if(!milalorManager.initialized) {
                    MilalorManager.LOG.warn("beginInitSegment", "Method called before SDK initialized!");
                } else {
                    Handler handler = milalorManager.handler;
                    // The INIT segment is posted here directly, because beginSegment refuses the
                    // name "INIT".
                    handler.sendMessage(Message.obtain(handler, 14,
                            new Segment("INIT", null, milalorManager.idGenerator.nextString(), milalorManager.metaData,
                                    new DisplayInfo(milalorManager.lastResolution))));
                }
            }
        }
    }

    /**
     * Tells Milalor that the current activity was resumed and re-enables the sensors.
     */
    public static void onResume() {
        if(!milalorManager.initialized) {
            LOG.warn("onResume", "method called before SDK initialized!");
            return;
        }
        // This uses the activity last resumed, or the one given to initialize. If it has been
        // garbage-collected, onResume does nothing.
        Activity currActivity = Milalor.currActivityRef.get();
        if(null != currActivity) {
            if(!milalorManager.initialized) {
                MilalorManager.LOG.warn("onResume", "Method called before SDK initialized!");
                return;
            }
            // applicationRef is assigned only during initialize.
            if(milalorManager.applicationRef == null) {
                MilalorManager.LOG.debug("onResume", "Application is null!");
                return;
            }
            MilalorManager.LOG.info("onResume", "Called");
            milalorManager.dataManager.addLifeCycleEvent(new LifecycleSample(LifecycleEvent.ON_RESUME));
            milalorManager.checkResolutionChange(currActivity);
            if(milalorManager.sensoryTypes != null) {
                milalorManager.sensoryManager.enableSensors(milalorManager.applicationRef.get(), milalorManager.sensoryTypes);
            }
        }
    }

    /**
     * Tells Milalor that the app was stopped and disables the biometric sensors.
     */
    public static void onStop() {
        boolean initialized = milalorManager.initialized;
        if(!initialized) {
            LOG.warn("onStop", "method called before SDK initialized!");
            return;
        }
        if(!initialized) {
            MilalorManager.LOG.warn("onStop", "Method called before SDK initialized!");
            return;
        }
        if(milalorManager.applicationRef == null) {
            MilalorManager.LOG.debug("onStop", "Application is null!");
            return;
        }
        MilalorManager.LOG.info("onStop", "Called");
        milalorManager.dataManager.addLifeCycleEvent(new LifecycleSample(LifecycleEvent.ON_STOP));
        BiometricSensorsManager sensoryManager = milalorManager.sensoryManager;
        // Locks on the sensor manager so that disabling does not overlap other code holding the
        // same lock. A null enabledSensors means there is nothing to unregister.
        synchronized (sensoryManager) {
            try {
                if(sensoryManager.enabledSensors != null) {
                    sensoryManager.sensorManager.unregisterListener(sensoryManager);
                    SensorUtil.release(sensoryManager.handlerThread);
                    sensoryManager.enabledSensors.clear();
                }
            } catch (Exception e) {
                sensoryManager.logger.error("disableBiometricSensor", e);
            }
        }
    }

    /**
     * Tells Milalor that the app was paused.
     */
    public static void onPause() {
        boolean initialized = milalorManager.initialized;
        if(!initialized) {
            LOG.warn("onPause", "method called before SDK initialized!");
            return;
        }
        if(!initialized) {
            MilalorManager.LOG.warn("onPause", "Method called before SDK initialized!");
            return;
        }
        if(milalorManager.applicationRef == null) {
            MilalorManager.LOG.debug("onPause", "Application is null!");
            return;
        }
        MilalorManager.LOG.info("onPause", "Called");
        milalorManager.dataManager.addLifeCycleEvent(new LifecycleSample(LifecycleEvent.ON_PAUSE));
    }

    /**
     * The unique ID of the session that is currently sent to Milalor.
     * @return The ID of the session, or an empty string before initialisation.
     */
    public static String getSessionId() {
        if(!milalorManager.initialized) {
            LOG.warn("getSessionId", "method called before SDK initialized!");
            // Returns an empty string rather than null before initialization.
            return "";
        } else {
            return milalorManager.sessionId;
        }
    }

    /**
     * Ends the current segment.
     */
    public static void endSegment() {
        boolean initialized = milalorManager.initialized;
        if(!initialized) {
            LOG.warn("endSegment", "method called before SDK initialized!");
            return;
        }
        if(!initialized) {
            MilalorManager.LOG.warn("endSegment", "Method called before SDK initialized!");
            return;
        }
        milalorManager.handler.sendEmptyMessage(6);
    }

    /**
     * Terminates the Tracking process.
     */
    public static void endTracking() {
        boolean initialized = milalorManager.initialized;
        if(!initialized) {
            LOG.warn("endTracking", "method called before SDK initialized!");
            return;
        }
        if(!initialized) {
            MilalorManager.LOG.warn("endTracking", "Method called before SDK initialized!");
            return;
        }
        milalorManager.handler.sendEmptyMessage(9);
    }

    /**
     * Sets the ID of the current user. Null or empty IDs are ignored.
     * @param ID          The UserID of the current user.
     */
    public static void setUserId(String ID) {
        if(!milalorManager.initialized) {
            LOG.warn("setUserId", "method called before SDK initialized!");
            return;
        }
        // Null or empty IDs are only logged and never posted.
        if(ID != null && !ID.isEmpty()) {
            if(!milalorManager.initialized) {
                MilalorManager.LOG.warn("setUserId", "Method called before SDK initialized!");
                return;
            }
            Handler handler = milalorManager.handler;
            handler.sendMessage(Message.obtain(handler, 12, ID));
            return;
        }
        LOG.debug("setUserId", "userId is null or empty!");
    }

    /**
     * Adds a key-value pair to the session. Null or empty keys and values are ignored.
     *
     * @param key               The key.
     * @param value             The value.
     */
    public static void setKeyValues(String key, String value) {
        if(!milalorManager.initialized) {
            LOG.warn("setKeyValues", "method called before SDK initialized!");
            return;
        }
        // Both the key and the value must be non-empty. Otherwise nothing is sent.
        if(key != null && !key.isEmpty() && value != null && !value.isEmpty()) {
            if(!milalorManager.initialized) {
                MilalorManager.LOG.warn("setKeyValues", "Method called before SDK initialized!");
                return;
            }
            Handler handler = milalorManager.handler;
            // The pair is sent as a two-element array, with the key first and the value second.
            handler.sendMessage(Message.obtain(handler, 10, new String[]{key, value}));
            return;
        }
        LOG.debug("setKeyValues", "key or value is null or empty!");
    }

    /**
     * Adds an additional ID (e.g. a matching id) to the current session. Null or empty IDs are ignored.
     *
     * @param ID          The AdditionalID of the current user.
     */
    public static void setAdditionalId(String ID) {
        if(!milalorManager.initialized) {
            LOG.warn("setAdditionalId", "method called before SDK initialized!");
            return;
        }
        if(ID != null && !ID.isEmpty()) {
            if(!milalorManager.initialized) {
                MilalorManager.LOG.warn("setAdditionalId", "Method called before SDK initialized!");
                return;
            }
            Handler handler = milalorManager.handler;
            handler.sendMessage(Message.obtain(handler, 13, ID));
            return;
        }
        LOG.debug("setAdditionalId", "matchingId is null or empty!");
    }

    /**
     * Changes the App-Token after initialization. Null or empty tokens are ignored.
     */
    public static void changeAppToken(String newAppToken) {
        if(!milalorManager.initialized) {
            LOG.warn("changeAppToken", "method called before SDK initialized!");
            return;
        }
        if(newAppToken != null && !newAppToken.isEmpty()) {
            if(!milalorManager.initialized) {
                MilalorManager.LOG.warn("changeAppToken", "Method called before SDK initialized!");
                return;
            }
            Handler handler = milalorManager.handler;
            handler.sendMessage(Message.obtain(handler, 15, newAppToken));
            return;
        }
        LOG.debug("changeAppToken", "newAppToken is null or empty!");
    }

    /**
     * Wraps each resumed activity's window callback in a MilalorWindowCallback, so its keys and
     * touches are recorded, and reports resume, pause and stop to the SDK.
     */
    protected static class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        protected final MilalorSettings settings;

        protected LifecycleCallbacks(MilalorSettings settings) {
            this.settings = settings;
        }

        /** Wraps the activity's window callback once. */
        protected void attach(Activity activity) {
            Window window = activity.getWindow();
            if(window != null && !(window.getCallback() instanceof MilalorWindowCallback)) {
                window.setCallback(new MilalorWindowCallback(window.getCallback()));
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            currActivityRef = new WeakReference<>(activity);
            attach(activity);
            Milalor.onResume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Milalor.onPause();
        }

        @Override
        public void onActivityStopped(Activity activity) {
            Milalor.onStop();
        }

        @Override
        public void onActivityCreated(Activity activity, android.os.Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, android.os.Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
