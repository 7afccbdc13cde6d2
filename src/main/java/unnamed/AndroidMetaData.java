package unnamed;

import android.content.Context;

import java.util.LinkedList;

/**
 * The device metadata sent with every segment: build, version, security and emulation traits,
 * and the input devices seen in the segment with their touch and key counts.
 */
public final class AndroidMetaData {
    public final Object build;
    public final Object version;
    public final Object security;
    public final Object emulation;
    public final LinkedList<InputDeviceSnapshot> inputDevices;
    public final LinkedList<Integer[]> inputDevicesMotion;
    public final LinkedList<Integer[]> inputDevicesKeys;

    public AndroidMetaData(Context context) {
        this.build = new BuildInfo();
        this.version = new VersionInfo();
        this.security = new DeviceSecurity(context.getApplicationContext());
        this.emulation = new EmulatorDetector2();
        this.inputDevices = new LinkedList<>();
        this.inputDevicesMotion = new LinkedList<>();
        this.inputDevicesKeys = new LinkedList<>();
    }

    /**
     * The same device traits as base, with one segment's input devices and counts.
     */
    public AndroidMetaData(AndroidMetaData base, LinkedList<InputDeviceSnapshot> inputDevices,
                           LinkedList<Integer[]> inputDevicesMotion, LinkedList<Integer[]> inputDevicesKeys) {
        this.build = base.build;
        this.version = base.version;
        this.security = base.security;
        this.emulation = base.emulation;
        this.inputDevices = inputDevices;
        this.inputDevicesMotion = inputDevicesMotion;
        this.inputDevicesKeys = inputDevicesKeys;
    }
}
