/*
 * Starts a dedicated HandlerThread and binds a RequestHandler to its looper, so all upload queue
 * work runs on that one thread.
 */
package unnamed;

import android.os.HandlerThread;

public final class NetworkManager {
    public final RequestHandler handler;
    public final SdkLogger logger = LogConfig.createLogger("MilalorNetworkModule");
    public final UploadConfig settings;

    public NetworkManager(UploadConfig uploadConfigSettings) {
        this.settings = uploadConfigSettings;
        // 5 is the thread's priority argument to HandlerThread. Uncaught exceptions on this thread
        // go to UncaughtExceptionLogger.
        HandlerThread t = new HandlerThread("NetworkManagerThread", 5);
        t.setUncaughtExceptionHandler(new UncaughtExceptionLogger(this));
        t.start();
        this.handler = new RequestHandler(this, t.getLooper(), uploadConfigSettings);
    }
}
