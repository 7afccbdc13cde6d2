/*
 * Turns battery-change broadcasts into a charge fraction and adds it to the battery buffer of the
 * manager given at construction. Nothing is added if the intent is null, the manager is null or
 * the manager is not yet initialized. Any exception is logged through BatteryMonitor's logger,
 * which may itself be null.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class BatteryReceiver extends BroadcastReceiver {
    public final MilalorManager milalorManager;

    public BatteryReceiver(MilalorManager milalorManager) {
        this.milalorManager = milalorManager;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        try {
            int level = intent.getIntExtra("level", -1);
            int scale = intent.getIntExtra("scale", -1);
            MilalorManager manager = this.milalorManager;
            if (manager == null) {
                SdkLogger logger = BatteryMonitor.logger;
                if (logger != null) {
                    logger.errorFormat("enable", "milalorManager is null");
                    return;
                }
                return;
            }
            // Float division never throws, so missing extras (both -1) give 1.0 and a zero scale
            // gives Infinity or NaN. For example, level 42 with scale 100 gives 0.42.
            float batteryLevel = ((float) level) / ((float) scale);
            // Readings that arrive before the manager is initialized are dropped, not queued.
            if (manager.initialized) {
                SensorDataManager sensorDataProcessor = manager.dataManager;
                sensorDataProcessor.addSingleValueEvent(sensorDataProcessor.batteryBuffer, batteryLevel);
            }
        } catch (Exception e) {
            SdkLogger logger = BatteryMonitor.logger;
            if (logger != null) {
                logger.error("enable", e);
            }
        }
    }
}
