package unnamed;

/**
 * Uncaught exception handler that logs the thread name and the exception.
 */
public final class UncaughtExceptionLogger implements Thread.UncaughtExceptionHandler {

    public final NetworkManager manager;

    public UncaughtExceptionLogger(NetworkManager manager) {
        this.manager = manager;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
        // The handler only logs the thread name, then the throwable; it neither rethrows nor stops
        // anything.
        manager.logger.errorFormat("NetworkManager", "Thread = %s", thread.getName());
        manager.logger.error("NetworkManager", throwable);
    }
}
