/*
 * Uncaught-exception handler that sends the failing thread's name and the throwable to the logger
 * of the given NetworkManager.
 */
package unnamed;

public final class CrashLogger implements Thread.UncaughtExceptionHandler
{
	public final NetworkManager networkManager;

	public CrashLogger(NetworkManager networkManager)
	{
		this.networkManager = networkManager;
	}


	@Override
	public final void uncaughtException(Thread t, Throwable e)
	{
		SdkLogger logger = networkManager.logger;
		logger.error("NetworkManager", "Thread = %s", t.getName());
		logger.errorWithThrowable("NetworkManager", e);
	}


}
