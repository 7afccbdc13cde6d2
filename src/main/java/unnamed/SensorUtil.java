package unnamed;

import android.os.HandlerThread;

/**
 * Sensor helpers for the facade.
 */
public final class SensorUtil {
    private SensorUtil() {
    }

    /**
     * Called when the sensors are unregistered on stop. The sensor thread is kept: the sensor
     * manager made its handler on it once, and the sensors register on it again on resume.
     */
    public static void release(HandlerThread thread) {
    }
}
