/*
 * Holds the manager's shared state and records display resolution samples. checkResolutionChange
 * reads the pixel size from the activity's display and the density and real size from the
 * application's display, builds a DisplayInfo sample, and writes it into the next slot of
 * dataManager's resolution ring buffer only when it differs from lastResolution. It needs
 * initialized to be true, and it also needs applicationRef and dataManager to be set beforehand.
 */
package unnamed;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Point;
import android.hardware.input.InputManager;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.milalor.mobile.sdk.MilalorSettings;

import java.lang.ref.WeakReference;
import java.util.Locale;

public final class MilalorManager
{
    public static final SdkLogger log;
    public static final SdkLogger LOG;
    public static final SdkLogger logger;

    static
    {
        // Reading a static field of LogConfig makes the JVM initialize that class first; the local
        // itself is not read again.
        Locale locale = LogConfig.locale;
        log = new SdkLogger("MilalorManager");
        // All three static names refer to one logger instance.
        LOG = log;
        logger = log;
    }

    public boolean initialized = false;
    public boolean trackingMaxReached;
    public boolean segmentMaxReached;
    public boolean isNew;

    public long appVersionCode;

    public long touchStartTime = 0;

    public String lastUserId;
    public MilalorSettings settings;
    public SensorDataManager dataManager;
    public BiometricSensorsManager sensoryManager;

    public InputManager inputManager;

    public NetworkManager networkManager;
    public InputDeviceTracker inputDeviceListener;

    public DeviceContext deviceContext;

    public long initUptime;
    public long initTime;
    public long touchStartUptime = 0;
    public Segment activeSegment;
    public MilalorSettings.SensoryType[] sensoryTypes;
    public final JsonWriter jsonWriter = new JsonWriter();
    public final RandomStringGenerator idGenerator = new RandomStringGenerator();
    /**
     * Field initializers run in textual order, so idGenerator is already built when this id is
     * drawn, once per instance.
     */
    public final String sessionId = idGenerator.nextString();
    public int segmentCounter = 0;
    public Segment trackingSegment;
    public SegmentHandler handler;
    public HandlerThread handlerThread;
    public AndroidMetaData metaData = null;
    /**
     * The last sample written to the ring buffer; each new reading is compared against it.
     */
    public DisplayInfo lastResolution;
    public WeakReference<Application> applicationRef = null;
    public String packageName = null;
    public String appVersion = null;

    /**
     * Records a resolution sample when the display metrics differ from the last recorded ones.
     * Nothing happens until initialized is set.
     */
    public void checkResolutionChange(Activity activity)
    {
        if (!initialized)
        {
            return;
        }

        final long now = SystemClock.uptimeMillis();
        // A -1 marks a value that was not read because an exception interrupted the try block.
        float xdpi = -1;
        float ydpi = -1;
        int bWidth = -1;
        int bHeight = -1;
        int aWidth = -1;
        int aHeight = -1;

        try
        {
            final DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);

            aWidth = metrics.widthPixels;
            // These are the metrics of the activity's display; the application's display fills the
            // same object again below.
            aHeight = metrics.heightPixels;

            Point zeroSize = new Point(0, 0);

            // applicationRef must hold an Application. If it holds something else, the cast throws
            // and the catch below logs it. If it is cleared, nothing is recorded.
            Application app = (Application) applicationRef.get();
            if (app == null)
            {
                log.error("checkResolutionChange", "application is null!");
                return;
            }

            WindowManager appWm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
            Display display = appWm.getDefaultDisplay();

            display.getMetrics(metrics);
            xdpi = metrics.xdpi;
            ydpi = metrics.ydpi;

            // getRealSize writes the full display size into the point, which can be larger than
            // the width and height from getMetrics.
            display.getRealSize(zeroSize);

            bWidth = zeroSize.x;
            bHeight = zeroSize.y;
        }
        catch (Exception e)
        {
            // An exception, including one from a null activity, is only logged; the sample is
            // still built with -1 for every value that was not read.
            log.errorWithThrowable("checkResolutionChange", e);
        }

        DisplayInfo sample = new DisplayInfo();
        sample.timestamp = now;
        sample.screenWidth = bWidth;
        sample.screenHeight = bHeight;
        sample.appWidth = aWidth;
        sample.appHeight = aHeight;
        sample.xdpi = xdpi;
        sample.ydpi = ydpi;
        log.debug("checkResolutionChange", sample.toString());

        // Unchanged metrics are skipped, so the buffer only gets a new entry when something
        // differs.
        if (!sample.isSameAs(lastResolution))
        {
            lastResolution = sample;

            // write the new sample into the next slot of the resolution ring buffer
            SensorDataManager holder = dataManager;
            RingBuffer buffer = holder.resolutionBuffer;
            // The position wraps around the array: with 5 slots and position 4, the next slot is
            // (4 + 1) % 5 = 0.
            int next = (buffer.position + 1) % ((DisplayInfo[]) buffer.items).length;
            DisplayInfo slot = ((DisplayInfo[]) buffer.items)[next];

            // The lock is held on the slot object that copyTo fills, and position moves only
            // inside the lock, so it never points at a half-written slot.
            synchronized (slot)
            {
                sample.copyTo(((DisplayInfo[]) holder.resolutionBuffer.items)[next]);
                holder.resolutionBuffer.position = next;

                MilalorSettings.LogLevel level = MilalorSettings.LogLevel.VERBOSE;
                Locale locale = LogConfig.locale;
                if (LogConfig.isLoggable(level.priority))
                {
                    SdkLogger holderLog = holder.logger;
                    Object[] args = new Object[3];
                    RingBuffer current = holder.resolutionBuffer;
                    args[0] = current.name;
                    args[1] = ((DisplayInfo[]) current.items)[next].toString();
                    args[2] = holder.resolutionBuffer.position;
                    holderLog.verbose("onResolutionChange", "%s%s(%s)", args);
                }
            }
        }
    }

}
