/*
 * Formats log messages as the class tag, method name and message, with markers for warnings and
 * errors, and drops those below the level that LogConfig.isLoggable allows. Each level-named
 * method checks the level and then calls println, and the aliases forward to them. println sends
 * the text to LogConfig.listener when one is set, or else to logcat under one fixed tag.
 */
package unnamed;

import android.util.Log;

import com.milalor.mobile.sdk.utils.IMilalorLog;

public final class SdkLogger {
    private static final String TAG = "EXAMPLE-SDK";
    /**
     * Example: tag BiometricSensorsManager, method init and message x give
     * "BiometricSensorsManager.init() → x".
     */
    private final String method = "%s.%s() → %s";
    private final String errorMethod = "%s.%s() → [!] Error : %s";
    private final String warningMethod = "%s.%s() → [!] Warning : %s";
    public final String tag;

    /**
     * Instantiates a new logger.
     *
     * @param classname the classname
     */
    public SdkLogger(String classname) {
        this.tag = classname;
    }

    public final void debug(String method, String msg, Object... params) {
        if (!LogConfig.isLoggable(Log.DEBUG)) {
            return;
        }
        println(Log.DEBUG, method, msg, null, params);
    }

    public final void verbose(String method, String msg, Object... params) {
        if (!LogConfig.isLoggable(Log.VERBOSE)) {
            return;
        }
        println(Log.VERBOSE, method, msg, null, params);
    }

    public final void info(String method, String msg, Object... params) {
        if (!LogConfig.isLoggable(Log.INFO)) {
            return;
        }
        println(Log.INFO, method, msg, null, params);
    }

    public final void warning(String method, String msg, Object... params) {
        if (!LogConfig.isLoggable(Log.WARN)) {
            return;
        }
        println(Log.WARN, method, msg, null, params);
    }

    public final void error(String method, String msg, Object... params) {
        if (!LogConfig.isLoggable(Log.ERROR)) {
            return;
        }
        println(Log.ERROR, method, msg, null, params);
    }

    public final void errorWithThrowable(String method, Throwable throwable) {
        if (!LogConfig.isLoggable(Log.ERROR)) {
            return;
        }
        // The message format is empty, so the text ends after "Error : " and the detail is carried
        // by the throwable.
        println(Log.ERROR, method, "", throwable);
    }

    public final void warn(String method, String msg, Object... params) {
        warning(method, msg, params);
    }

    public final void errorFormat(String method, String msg, Object... params) {
        error(method, msg, params);
    }

    public final void error(String method, Throwable throwable) {
        errorWithThrowable(method, throwable);
    }

    public final void log(int priority, String method, String msg, Throwable throwable) {
        // Skips the level check that the other methods make.
        println(priority, method, msg, throwable);
    }

    public final void println(int priority, String method, String msgFormat, Throwable throwable, Object... args) {
        String message = null;
        switch (priority) {
            case Log.WARN:
                // The caller's format is applied first and its result is then inserted into the
                // template, so a percent sign in the arguments is not read as a format code a
                // second time.
                message = String.format(
                        LogConfig.locale, this.warningMethod, this.tag, method, String.format(LogConfig.locale, msgFormat, args));
                break;

            case Log.ERROR:
                message = String.format(
                        LogConfig.locale, this.errorMethod, this.tag, method, String.format(LogConfig.locale, msgFormat, args));
                break;

            default:
                message = String.format(
                        LogConfig.locale, this.method, this.tag, method, String.format(LogConfig.locale, msgFormat, args));
                break;
        }
        if (LogConfig.listener == null) {
            // A message with a throwable is written twice: once here without it, and once below
            // with its stack trace; ASSERT and other priorities get only this line.
            Log.println(priority, TAG, message);
            if (throwable != null) {
                switch (priority) {
                    case Log.VERBOSE:
                        Log.v(TAG, message, throwable);
                        break;

                    case Log.DEBUG:
                        Log.d(TAG, message, throwable);
                        break;

                    case Log.INFO:
                        Log.i(TAG, message, throwable);
                        break;

                    case Log.WARN:
                        Log.w(TAG, message, throwable);
                        break;

                    case Log.ERROR:
                        Log.e(TAG, message, throwable);
                        break;

                    default:
                        break;
                }
            }
        } else {
            // With a listener set, nothing goes to logcat; the listener gets the formatted text
            // and the raw throwable.
            LogConfig.listener.onLog(priority, TAG, message, throwable);
        }
    }
}
