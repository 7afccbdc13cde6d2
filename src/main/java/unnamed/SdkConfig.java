package unnamed;

import com.milalor.mobile.sdk.MilalorSettings;
import com.milalor.mobile.sdk.utils.IMilalorLog;

import java.util.Locale;

public abstract class SdkConfig {
    /**
     * Locale = {@link Locale#US}
     */
    public static final Locale locale = Locale.US;
    /**
     * The external {@link IMilalorLog} logger, or {@code null} to log to logcat
     */
    public static IMilalorLog logger = null;
    /**
     * Log Level = {@link MilalorSettings.LogLevel#VERBOSE}
     */
    public static int logLevel = MilalorSettings.LogLevel.VERBOSE.priority;

    /**
     * Sets the log level.
     *
     * @param severity the log severity, {@code null} for {@link MilalorSettings.LogLevel#INFO}
     */
    public static void setLogLevel(MilalorSettings.LogLevel severity) {
        // Null falls back to INFO.
        if (severity == null) {
            SdkConfig.setLogLevel(MilalorSettings.LogLevel.INFO);
        } else {
            SdkConfig.logLevel = severity.priority;
        }
    }

    /**
     * Checks that a message has enough verbosity to be logged.
     *
     * @param priority the priority to check
     * @return the logging for priority enabled
     */
    public static boolean isLoggable(int priority) {
        // Compared against android.util.Log priorities, so the level values must share that scale;
        // the VERBOSE default lets every message through.
        return priority >= SdkConfig.logLevel;
    }
}
