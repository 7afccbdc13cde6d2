/*
 * Holds everything one session upload carries, as public mutable fields filled in by the caller:
 * app and SDK identity, segment and session ids, sensor bitmasks, screen geometry, a device
 * snapshot, timestamps, key-value pairs and one list per recorded sequence. toMap turns these into
 * nested TreeMaps keyed by snake_case names. Device build, version, security, emulation and
 * input-device data go under meta_android, timestamps under times and DPI under
 * resolution_android, while the lists are inserted as they are. toString prints the scalar fields
 * in full but prints only the size of each sequence, through appendSequenceSize.
 */
package unnamed;

import com.milalor.mobile.sdk.MilalorSettings;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.TreeMap;

/*
 * Session upload payload: metadata, timestamps, key-value pairs and recorded
 * sequences. toMap() converts it to a sorted map; toString() gives a summary
 * for debugging.
 */
public final class SessionPayload {

    // === Top-level metadata fields ===
    public String appToken;
    public String userId;
    public String additionalId;
    public int wrapper;                      // Framework wrapper type
    public String wrapperVersion;            // Version of the wrapper
    public String segName;                   // Segment name
    public String segId;                     // Segment ID
    public String sessionId;
    public String appPackageName;            // Android package name of the app
    public String appVersionName;
    public String appVersionCode;
    public String sdkVersionName;

    public int index;                        // Sent as seg_count
    /**
     * mode and flavor go into the map as raw ints. Only toString turns flavor into a flavor enum
     * value.
     */
    public int mode;
    public int flavor;
    /**
     * The map uses the keys active_sensors and supported_sensors. toString prints activeSensors
     * under the label indicator and leaves supportedSensors out.
     */
    public long activeSensors;
    public long supportedSensors;

    // === Composite metadata structures ===
    public Config metaData;                  // Device/system data
    public TimeSnapshot times;
    /**
     * The four screen and app sizes become top-level ints in the map rather than a nested node
     * like the DPI values.
     */
    public int screenWidth;
    public int screenHeight;
    public int appWidth;
    public int appHeight;
    public Coordinates resolutionData;       // Resolution in DPI (x and y)

    /**
     * Stored in the map under key_values as the same list object, and printed by toString through
     * the list's own toString.
     */
    public ArrayList keyValues;
    /**
     * prompt and isNew are written to the map under prompt and is_new, but toString does not print
     * them.
     */
    public int prompt;

    public boolean isNew;

    /**
     * seqLife and each seq list below go into the map by reference under the snake_case form of
     * the field name. A null list becomes a null map value, which TreeMap accepts.
     */
    public LinkedList seqLife;
    // === Recorded sequences ===
    public LinkedList seqMotion;
    public LinkedList seqKey;
    public LinkedList seqAcc;
    public LinkedList seqMag;
    public LinkedList seqGyro;
    public LinkedList seqGeomag;
    public LinkedList seqProx;
    public LinkedList seqLight;
    public LinkedList seqPressure;
    public LinkedList seqTemp;
    public LinkedList seqStep;
    public LinkedList seqResolution;
    public LinkedList seqBattery;

    /**
     * Appends the size of a LinkedList, or null for a null list, to a StringBuilder followed by a
     * newline. Used for readable diagnostics.
     */
    public static void appendSequenceSize(StringBuilder sb, LinkedList sequence) {
        // For a list of three entries this appends "3\n", and for a null list it appends "null\n",
        // so every sequence line ends with a newline.
        sb.append(sequence == null ? "null" : String.valueOf(sequence.size()));
        sb.append("\n");
    }

    /**
     * Converts the session payload into a sorted map suitable for JSON.
     *
     * @return TreeMap containing session metadata, sequences, and device information
     */
    public final TreeMap toMap() {
        // TreeMap orders keys by natural String order, so each level of the result lists its keys
        // alphabetically whatever the put order; for example, active_sensors precedes app_token.
        TreeMap map = new TreeMap();

        map.put("app_token", this.appToken);
        map.put("user_id", this.userId);
        map.put("additional_id", this.additionalId);
        // platform is always written as 1, independent of any field.
        map.put("platform", 1);
        map.put("wrapper", this.wrapper);
        map.put("wrapper_version", this.wrapperVersion);
        map.put("seg_name", this.segName);
        map.put("seg_id", this.segId);
        map.put("session_id", this.sessionId);
        map.put("app_package_name", this.appPackageName);
        map.put("app_version_name", this.appVersionName);
        map.put("app_version_code", this.appVersionCode);
        map.put("sdk_version_name", this.sdkVersionName);
        map.put("seg_count", this.index);
        map.put("mode", this.mode);
        map.put("flavor", this.flavor);
        map.put("active_sensors", this.activeSensors);
        map.put("supported_sensors", this.supportedSensors);

        // metaData, its build, version, security and emulation parts, its inputDevices list, times
        // and resolutionData are all dereferenced without null checks. Each must be set before
        // toMap is called, or a NullPointerException is thrown.
        Config metaData = this.metaData;
        TreeMap metaNode = new TreeMap();

        BuildInfo build = metaData.build;
        TreeMap buildNode = new TreeMap();
        buildNode.put("board", build.board);
        buildNode.put("bootloader", build.bootloader);
        buildNode.put("brand", build.brand);
        buildNode.put("cpu_abi", build.cpuAbi);
        buildNode.put("cpu_abi2", build.cpuAbi2);
        buildNode.put("device", build.device);
        buildNode.put("display", build.display);
        buildNode.put("fingerprint", build.fingerprint);
        buildNode.put("hardware", build.hardware);
        buildNode.put("host", build.host);
        // Field names and keys differ here: buildId is written as id.
        buildNode.put("id", build.buildId);
        buildNode.put("manufacturer", build.manufacturer);
        buildNode.put("model", build.model);
        buildNode.put("product", build.product);
        // radioVersion is written under the key radio.
        buildNode.put("radio", build.radioVersion);
        buildNode.put("tags", build.tags);
        buildNode.put("type", build.type);
        buildNode.put("user", build.user);
        buildNode.put("supported_32_bit_abis", build.supported32BitAbis);
        buildNode.put("supported_64_bit_abis", build.supported64BitAbis);
        buildNode.put("supported_abis", build.supportedAbis);
        buildNode.put("time", build.time);
        metaNode.put("build", buildNode);

        VersionInfo version = metaData.version;
        TreeMap versionNode = new TreeMap();
        versionNode.put("base_os", version.baseOs);
        versionNode.put("codename", version.codename);
        versionNode.put("incremental", version.incremental);
        versionNode.put("release", version.release);
        versionNode.put("security_patch", version.securityPatch);
        versionNode.put("preview_sdk_int", version.previewSdkInt);
        versionNode.put("sdk_int", version.sdkInt);
        metaNode.put("version", versionNode);

        SecurityInfo security = metaData.security;
        TreeMap securityNode = new TreeMap();
        securityNode.put("android_id", security.androidId);
        securityNode.put("bluetooth_on", security.bluetoothOn);
        securityNode.put("rooted", security.rooted);
        metaNode.put("security", securityNode);

        EmulationInfo emulation = metaData.emulation;
        TreeMap emulationNode = new TreeMap();
        emulationNode.put("flags", emulation.flags);
        emulationNode.put("num_cores", emulation.numCores);
        emulationNode.put("elf_machine", emulation.elfMachine);
        emulationNode.put("jre_bitness", emulation.jreBitness);
        emulationNode.put("total_memory", emulation.totalMemory);
        emulationNode.put("cpu_vendor", emulation.cpuVendor);
        emulationNode.put("gles_code", emulation.glesCode);
        emulationNode.put("gles_vendor", emulation.glesVendor);
        emulationNode.put("gles_version", emulation.glesVersion);
        emulationNode.put("gles_renderer", emulation.glesRenderer);
        emulationNode.put("duration_millis", emulation.durationMillis);
        metaNode.put("emulation", emulationNode);

        LinkedList inputDevices = new LinkedList();
        // Each element must be an InputDeviceInfo, or the cast throws ClassCastException. Each
        // element becomes its own sorted map, and an empty list yields an empty input_devices
        // list.
        for (Object item : metaData.inputDevices) {
            InputDeviceInfo device = (InputDeviceInfo) item;
            TreeMap deviceNode = new TreeMap();
            deviceNode.put("device_id", device.deviceId);
            deviceNode.put("source", device.source);
            deviceNode.put("keyboard_type", device.keyboardType);
            deviceNode.put("vendor_id", device.vendorId);
            deviceNode.put("controller_num", device.controllerNum);
            deviceNode.put("product_id", device.productId);
            deviceNode.put("name", device.name);
            deviceNode.put("virtual", device.virtual);
            deviceNode.put("external", device.external);
            inputDevices.add(deviceNode);
        }
        metaNode.put("input_devices", inputDevices);
        // The motion and key input-device values are passed through unchanged, without being
        // converted into nested maps.
        metaNode.put("input_devices_motion", metaData.inputDevicesMotion);
        metaNode.put("input_devices_keys", metaData.inputDevicesKeys);
        map.put("meta_android", metaNode);

        TimeSnapshot times = this.times;
        TreeMap timeNode = new TreeMap();
        // Because the node is sorted, the output order is ts_end, ts_sdk_init, ts_start,
        // uptime_end, uptime_start, not the put order.
        timeNode.put("ts_start", times.tsStart);
        timeNode.put("ts_end", times.tsEnd);
        timeNode.put("uptime_start", times.uptimeStart);
        timeNode.put("uptime_end", times.uptimeEnd);
        timeNode.put("ts_sdk_init", times.tsSdkInit);
        map.put("times", timeNode);
        map.put("screen_width", this.screenWidth);
        map.put("screen_height", this.screenHeight);
        map.put("app_width", this.appWidth);
        map.put("app_height", this.appHeight);
        Coordinates resolutionData = this.resolutionData;
        TreeMap resolutionNode = new TreeMap();
        resolutionNode.put("xdpi", resolutionData.xdpi);
        resolutionNode.put("ydpi", resolutionData.ydpi);
        map.put("resolution_android", resolutionNode);
        // keyValues and the sequence lists are stored as references, so changing them after toMap
        // also changes what the returned map holds.
        map.put("key_values", this.keyValues);
        map.put("prompt", this.prompt);
        map.put("is_new", this.isNew);
        map.put("seq_life", this.seqLife);
        map.put("seq_motion", this.seqMotion);
        map.put("seq_key", this.seqKey);
        map.put("seq_acc", this.seqAcc);
        map.put("seq_mag", this.seqMag);
        map.put("seq_gyro", this.seqGyro);
        map.put("seq_geomag", this.seqGeomag);
        map.put("seq_prox", this.seqProx);
        map.put("seq_light", this.seqLight);
        map.put("seq_pressure", this.seqPressure);
        map.put("seq_temp", this.seqTemp);
        map.put("seq_step", this.seqStep);
        map.put("seq_resolution", this.seqResolution);
        map.put("seq_battery", this.seqBattery);
        return map;
    }
    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("name = "); sb.append(this.segName);
        sb.append("\nappToken = "); sb.append(this.appToken);
        sb.append("\nsessionId = "); sb.append(this.sessionId);
        sb.append("\nuserId = "); sb.append(this.userId);
        // additionalId is printed under the label matchingId, not under its map key additional_id.
        sb.append("\nmatchingId = "); sb.append(this.additionalId);
        sb.append("\nmapKeyValues = "); sb.append(this.keyValues);
        // times prints through TimeSnapshot's toString, which lists all five timestamps, and
        // metaData prints through its own toString.
        sb.append("\ntimes = "); sb.append(this.times);
        // Like the map, the summary always shows platform as 1.
        sb.append("\nplatform = "); sb.append(1);
        sb.append("\nindex = "); sb.append(this.index);
        sb.append("\nmode = "); sb.append(this.mode);
        // flavor is passed to the flavor enum's valueOf and printed as the resulting value rather
        // than as the raw int.
        sb.append("\nflavor = "); sb.append(MilalorSettings.MilalorFlavor.valueOf(this.flavor));
        sb.append("\nindicator = "); sb.append(this.activeSensors);
        sb.append("\nresolutionData = "); sb.append(this.resolutionData);
        sb.append("\nmetaData = "); sb.append(this.metaData);

        // This label starts with a newline because the previous value has none. From here on each
        // newline comes from appendSequenceSize, so the following labels need no leading newline.
        sb.append("\nseq_life = "); appendSequenceSize(sb, this.seqLife);
        // Append summary lines for each sequence (to prevent printing full content)
        sb.append("seq_motion = "); appendSequenceSize(sb, this.seqMotion);
        sb.append("seq_key = ");    appendSequenceSize(sb, this.seqKey);
        sb.append("seq_acc = ");    appendSequenceSize(sb, this.seqAcc);
        sb.append("seq_mag = ");    appendSequenceSize(sb, this.seqMag);
        sb.append("seq_gyro = ");   appendSequenceSize(sb, this.seqGyro);
        sb.append("Gseq_geomagRV = ");   appendSequenceSize(sb, this.seqGeomag);
        sb.append("seq_prox = ");   appendSequenceSize(sb, this.seqProx);
        sb.append("seq_light = ");  appendSequenceSize(sb, this.seqLight);
        sb.append("seq_pressure = "); appendSequenceSize(sb, this.seqPressure);
        sb.append("seq_temp = ");   appendSequenceSize(sb, this.seqTemp);
        sb.append("seq_step = ");   appendSequenceSize(sb, this.seqStep);
        sb.append("seq_resolution = ");   appendSequenceSize(sb, this.seqResolution);
        sb.append("Battery = "); appendSequenceSize(sb, this.seqBattery);

        return sb.toString();
    }
}
