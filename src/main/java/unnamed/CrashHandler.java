package unnamed;

/**
 * Encargado de interceptar los errores en tiempo de ejecución que resulten
 * en que el hilo de ejecución se detenga, y registrarlos en la consola.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Only logs the thread name and then the throwable; it does not chain to another handler or
     * rethrow.
     */
    @Override
    public final void uncaughtException(Thread thread, Throwable ex) {
        MilalorManager.logger.errorFormat("initialize", "Thread = %s", thread.getName());
        MilalorManager.logger.error("initialize", ex);

    }

}
