/*
 * Holds the SDK configuration, assembled through Builder: log level and sink, a segment callback
 * or the upload URL, segment timing and counts, backend flavor and wrapper identity. Per-kind
 * caps, ranges and sensor rates are kept in EnumMaps, and their getters fall back to defaults for
 * unset keys. Builder writes straight into one instance and build() returns that same object, so
 * Builder calls made after build() still change it.
 */
package com.milalor.mobile.sdk;

import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.milalor.mobile.sdk.utils.IMilalorLog;

import java.util.EnumMap;

/**
 * The settings the SDK is initialized with. Built through {@link Builder}; the app token is
 * required, every other value has a plain default.
 */
public class MilalorSettings {

    /** Log levels on android.util.Log's priority scale. */
    public enum LogLevel {
        VERBOSE(2), DEBUG(3), INFO(4), WARN(5), ERROR(6);

        public final int priority;

        LogLevel(int priority) {
            this.priority = priority;
        }
    }

    /** The recorded sensors. type is the Sensor.TYPE_* value, 0 for none (the battery). */
    public enum SensoryType {
        ACCELEROMETER(Sensor.TYPE_ACCELEROMETER), MAGNETIC_FIELD(Sensor.TYPE_MAGNETIC_FIELD),
        GYROSCOPE(Sensor.TYPE_GYROSCOPE), LIGHT(Sensor.TYPE_LIGHT), BATTERY(0),
        PRESSURE(Sensor.TYPE_PRESSURE), PROXIMITY(Sensor.TYPE_PROXIMITY),
        STEP_DETECTOR(Sensor.TYPE_STEP_DETECTOR), AMBIENT_TEMPERATURE(Sensor.TYPE_AMBIENT_TEMPERATURE),
        GEOMAGNETIC_ROTATION_VECTOR(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);

        public final int type;

        SensoryType(int type) {
            this.type = type;
        }
    }

    /** The kinds of rows whose count per segment can be capped. */
    public enum MilalorQueryMaxCount {
        MOTION, KEYS, ACCELEROMETER, MAGNETIC_FIELD, GYROSCOPE, GEOMAGNETIC_ROTATION_VECTOR,
        PROXIMITY, LIGHT, PRESSURE, AMBIENT_TEMPERATURE, STEP_DETECTOR, BATTERY, RESOLUTION, LIFECYCLE
    }

    /** The backend environment; anything but PRODUCTION is sent as "stage". */
    public enum MilalorFlavor {
        PRODUCTION(0), STAGING(1);

        public final int value;

        MilalorFlavor(int value) {
            this.value = value;
        }

        /**
         * Reverse lookup by the numeric value; an unknown value such as 2 returns null rather than
         * throwing.
         */
        public static MilalorFlavor valueOf(int value) {
            for (MilalorFlavor flavor : values()) {
                if (flavor.value == value) {
                    return flavor;
                }
            }
            return null;
        }
    }

    /** Receives each segment as JSON instead of the upload. */
    public interface MilalorCallback {
        void onJsonSegment(String header, String payload);
    }

    /**
     * These fields are public and mutable, so they can be changed after build() as well as through
     * Builder.
     */
    public String appToken;
    public LogLevel logLevel = LogLevel.INFO;
    public IMilalorLog loggerCallback;
    /**
     * Package-private: code outside this package reads these only through the getters and sets
     * them only through Builder.
     */
    MilalorCallback callback;
    String defaultAdditionalId;
    boolean forceActivateAllSensors;
    boolean initSegmentDisabled;
    boolean touchSegmentDisabled;
    long touchSegmentDurationMillis = 10000;
    int maxSegments = -1;
    long autoMotionIntervalMillis = 1000;
    long autoMaxDurationMillis = 60000;
    int autoMotionAmount = 1000;
    int wrapper;
    String wrapperVersion;
    MilalorFlavor flavor = MilalorFlavor.PRODUCTION;
    String uploadUrl = "https://api.vendor.example/v1/record";
    /**
     * Holds only the kinds set through Builder; getQueryMaxCount reports 0 for the rest.
     */
    final EnumMap<MilalorQueryMaxCount, Integer> queryMaxCounts = new EnumMap<>(MilalorQueryMaxCount.class);
    final EnumMap<SensoryType, Boolean> segmentQueryFullRanges = new EnumMap<>(SensoryType.class);
    final EnumMap<SensoryType, Integer> sampleRates = new EnumMap<>(SensoryType.class);

    public String getAppToken() { return appToken; }
    public void setAppToken(String appToken) { this.appToken = appToken; }
    public String getDefaultAdditionalId() { return defaultAdditionalId; }
    public boolean isForceActivateAllSensors() { return forceActivateAllSensors; }
    public boolean isInitSegmentDisabled() { return initSegmentDisabled; }
    public boolean isTouchSegmentDisabled() { return touchSegmentDisabled; }
    public long getTouchSegmentDurationMillis() { return touchSegmentDurationMillis; }
    /** -1 or below: no limit. */
    public int getMaxSegments() { return maxSegments; }
    public long getAutoMotionIntervalMillis() { return autoMotionIntervalMillis; }
    public long getAutoMaxDurationMillis() { return autoMaxDurationMillis; }
    public int getAutoMotionAmount() { return autoMotionAmount; }
    public MilalorCallback getCallback() { return callback; }
    public int getWrapper() { return wrapper; }
    public String getWrapperVersion() { return wrapperVersion; }
    public MilalorFlavor getFlavor() { return flavor; }
    /** Where segments are posted when there is no callback. */
    public String getUploadUrl() { return uploadUrl; }

    /** 0: no cap. */
    public int getQueryMaxCount(MilalorQueryMaxCount kind) {
        Integer count = queryMaxCounts.get(kind);
        // A missing entry gives 0 instead of unboxing null.
        return count == null ? 0 : count;
    }

    /** true: the whole segment; false: only the span of its touches. */
    public boolean getSegmentQueryFullRange(SensoryType type) {
        Boolean full = segmentQueryFullRanges.get(type);
        // Unset types count as true, so the full range applies unless false was stored; for
        // example, no entry for LIGHT gives true.
        return full == null || full;
    }

    /** The rate handed to SensorManager.registerListener; -1 skips the sensor. */
    public int getSampleRate(SensoryType type) {
        Integer rate = sampleRates.get(type);
        // Unset types get SENSOR_DELAY_GAME; a stored value, including -1, is returned as it is.
        return rate == null ? SensorManager.SENSOR_DELAY_GAME : rate;
    }

    public static class Builder {
        /**
         * One instance lives for the Builder's whole life; build() hands out this object, not a
         * copy.
         */
        private final MilalorSettings settings = new MilalorSettings();

        /**
         * The required token enters only through this constructor; null is not rejected here.
         */
        public Builder(String appToken) { settings.appToken = appToken; }
        public Builder logLevel(LogLevel level) { settings.logLevel = level; return this; }
        public Builder loggerCallback(IMilalorLog log) { settings.loggerCallback = log; return this; }
        public Builder callback(MilalorCallback callback) { settings.callback = callback; return this; }
        public Builder defaultAdditionalId(String id) { settings.defaultAdditionalId = id; return this; }
        public Builder forceActivateAllSensors(boolean on) { settings.forceActivateAllSensors = on; return this; }
        public Builder initSegmentDisabled(boolean on) { settings.initSegmentDisabled = on; return this; }
        public Builder touchSegmentDisabled(boolean on) { settings.touchSegmentDisabled = on; return this; }
        public Builder touchSegmentDurationMillis(long millis) { settings.touchSegmentDurationMillis = millis; return this; }
        public Builder maxSegments(int count) { settings.maxSegments = count; return this; }
        public Builder autoMotionIntervalMillis(long millis) { settings.autoMotionIntervalMillis = millis; return this; }
        public Builder autoMaxDurationMillis(long millis) { settings.autoMaxDurationMillis = millis; return this; }
        public Builder autoMotionAmount(int count) { settings.autoMotionAmount = count; return this; }
        public Builder wrapper(int wrapper, String version) { settings.wrapper = wrapper; settings.wrapperVersion = version; return this; }
        public Builder flavor(MilalorFlavor flavor) { settings.flavor = flavor; return this; }
        public Builder uploadUrl(String url) { settings.uploadUrl = url; return this; }
        /**
         * A later call for the same kind replaces the earlier count, since EnumMap.put overwrites.
         */
        public Builder queryMaxCount(MilalorQueryMaxCount kind, int count) { settings.queryMaxCounts.put(kind, count); return this; }
        public Builder segmentQueryFullRange(SensoryType type, boolean full) { settings.segmentQueryFullRanges.put(type, full); return this; }
        public Builder sampleRate(SensoryType type, int rate) { settings.sampleRates.put(type, rate); return this; }

        public MilalorSettings build() { return settings; }
    }
}
