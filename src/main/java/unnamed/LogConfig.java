package unnamed;

import com.milalor.mobile.sdk.MilalorSettings;
import com.milalor.mobile.sdk.utils.IMilalorLog;

import java.util.Locale;

/**
 * Configurador interno para la impresión de mensajes por consola.
 */
public abstract class LogConfig {

    /**
     * Localización para el formateo de textos.
     */
    public static final Locale locale = Locale.US;

    /**
     * Nivel de registro al consola.
     */
    public static int level = MilalorSettings.LogLevel.VERBOSE.priority;

    /**
     * Listener para la consola. Si se configura alguno, todos los mensajes se agregan al mismo.
     * Por defecto, los mensajes se imprimen por la salida estándard (logcat).
     */
    public static IMilalorLog listener;

    /**
     * Crear una nueva instancia de <code>SdkLogger</code>.
     *
     * @param owner Tag del clase "dueña" del logger.
     * @return Nuevo logger.
     */
    public static SdkLogger createLogger(String owner) {
        return new SdkLogger(owner);
    }

    /**
     * Establecer el nivel de consola de la aplicación. Si es nulo, se usa {@link MilalorSettings.LogLevel#INFO}.
     *
     * @see MilalorSettings.LogLevel
     */
    public static void setLevel(MilalorSettings.LogLevel logLevel) {
        // A null level falls back to INFO through one recursive call.
        if (logLevel == null) {
            setLevel(MilalorSettings.LogLevel.INFO);
        } else {
            level = logLevel.priority;
        }
    }

    /**
     * Verificar si la prioridad del mensaje es válida para imprimir por consola.
     *
     * @param priority Nivel de prioridad del mensaje.
     * @return {@code true} si el mensaje es válido para imprimir por consola, {@code false} en caso contrario.
     */
    public static boolean isLoggable(int priority) {
        // A priority equal to the level passes; anything lower is dropped. The level is static, so
        // it applies to every logger.
        return priority >= level;
    }

}
