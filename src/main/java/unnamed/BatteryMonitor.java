/*
 * Registers a BatteryReceiver for the battery-changed broadcast on the application context, at
 * most once while a receiver is held.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Registers the battery receiver once, for the sticky battery-changed broadcast.
 */
public final class BatteryMonitor {
    public static final SdkLogger logger = new SdkLogger("BatteryMonitor");
    public static BatteryReceiver receiver;

    private BatteryMonitor() {
    }

    public static synchronized void start(Context context, MilalorManager manager) {
        // Under the class lock, calls after a successful registration return here and do nothing.
        if (receiver != null) {
            return;
        }
        try {
            receiver = new BatteryReceiver(manager);
            context.getApplicationContext().registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        } catch (Exception e) {
            // Cleared on failure, so a later start call can try again.
            receiver = null;
            logger.errorWithThrowable("enable", e);
        }
    }
}
