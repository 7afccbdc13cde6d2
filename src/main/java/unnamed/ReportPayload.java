/*
 * Holds the fields of one report as public, mutable values and turns them into a nested map for
 * output. toMap copies scalars under snake_case keys and builds sub-maps from metaData's build,
 * version, security and emulation objects and from times and resolution. It turns each
 * input-device snapshot into its own map and inserts the sequence lists as they are. Because every
 * map is a TreeMap, keys come out in sorted order whatever order they are put in. toString gives a
 * line-per-field text summary that reports each sequence only by its size.
 */
package unnamed;

import com.milalor.mobile.sdk.MilalorSettings;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.TreeMap;

public final class ReportPayload
{
	public String appToken;
	public String userId;
	public String matchingId;

	public int wrapper;
	public String wrapperVersion;

	public String segName;
	public String segId;

	public String sessionId;

	public String appPackageName;
	public String appVersionName;
	public String appVersionCode;
	public String sdkVersionName;

	public int segCount;
	public int mode;
	public int flavor;

	public long activeSensors;
	public long supportedSensors;

	public AndroidMetaData metaData;

	public TimeSpan times;

	public int screenWidth;
	public int screenHeight;
	public int appWidth;
	public int appHeight;

	public ResolutionInfo resolution;

	public ArrayList keyValues;

	public int prompt;

	public boolean isNew;

	public LinkedList seqLifecycle;
	public LinkedList seqMotion;
	public LinkedList seqKeys;
	public LinkedList seqAccelerometer;
	public LinkedList seqMagneticField;
	public LinkedList seqGyroscope;
	public LinkedList seqGeomagneticRotationVector;
	public LinkedList seqProximity;
	public LinkedList seqLight;
	public LinkedList seqPressure;
	public LinkedList seqAmbientTemperature;
	public LinkedList seqStepDetector;
	public LinkedList seqResolution;
	public LinkedList seqBattery;


	/**
	 * metaData, times and resolution, and metaData's build, version, security, emulation and
	 * inputDevices, must all be non-null here, since each is dereferenced without a check. The
	 * casts also require build, version, security and emulation to hold BuildInfo, VersionInfo,
	 * DeviceSecurity and EmulatorDetector2 instances, or a ClassCastException is thrown.
	 */
	public final TreeMap toMap()
	{
		TreeMap map = new TreeMap();

		map.put("app_token", appToken);

		map.put("user_id", userId);
		map.put("additional_id", matchingId);

		// Fixed at 1 for every payload; toString prints the same constant.
		map.put("platform", 1);

		map.put("wrapper", wrapper);
		map.put("wrapper_version", wrapperVersion);

		map.put("seg_name", segName);
		map.put("seg_id", segId);

		map.put("session_id", sessionId);

		map.put("app_package_name", appPackageName);
		map.put("app_version_name", appVersionName);
		map.put("app_version_code", appVersionCode);
		map.put("sdk_version_name", sdkVersionName);

		map.put("seg_count", segCount);
		map.put("mode", mode);
		map.put("flavor", flavor);

		map.put("active_sensors", activeSensors);
		map.put("supported_sensors", supportedSensors);

		AndroidMetaData meta = metaData;
		TreeMap metaMap = new TreeMap();

		BuildInfo build = (BuildInfo) meta.build;
		// Primitive fields such as time are autoboxed. TreeMap allows null values, so a null Build
		// string is kept as a key mapped to null.
		TreeMap buildMap = new TreeMap();
		buildMap.put("board", build.board);
		buildMap.put("bootloader", build.bootloader);
		buildMap.put("brand", build.brand);
		buildMap.put("cpu_abi", build.cpuAbi);
		buildMap.put("cpu_abi2", build.cpuAbi2);
		buildMap.put("device", build.device);
		buildMap.put("display", build.display);
		buildMap.put("fingerprint", build.fingerprint);
		buildMap.put("hardware", build.hardware);
		buildMap.put("host", build.host);
		buildMap.put("id", build.id);
		buildMap.put("manufacturer", build.manufacturer);
		buildMap.put("model", build.model);
		buildMap.put("product", build.product);
		buildMap.put("radio", build.radio);
		buildMap.put("tags", build.tags);
		buildMap.put("type", build.type);
		buildMap.put("user", build.user);
		// The ABI lists are put in by reference, so the map shares them with the BuildInfo
		// instance rather than holding copies.
		buildMap.put("supported_32_bit_abis", build.supportedAbis32);
		buildMap.put("supported_64_bit_abis", build.supportedAbis64);
		buildMap.put("supported_abis", build.supportedAbis);
		buildMap.put("time", build.time);
		metaMap.put("build", buildMap);

		VersionInfo version = (VersionInfo) meta.version;
		TreeMap versionMap = new TreeMap();
		versionMap.put("base_os", version.baseOs);
		versionMap.put("codename", version.codename);
		versionMap.put("incremental", version.incremental);
		versionMap.put("release", version.release);
		versionMap.put("security_patch", version.securityPatch);
		versionMap.put("preview_sdk_int", version.previewSdkInt);
		versionMap.put("sdk_int", version.sdkInt);
		metaMap.put("version", versionMap);

		DeviceSecurity security = (DeviceSecurity) meta.security;
		TreeMap securityMap = new TreeMap();
		// android_id, bluetooth_on and rooted are the only security entries written.
		securityMap.put("android_id", security.androidId);
		securityMap.put("bluetooth_on", security.bluetoothOn);
		securityMap.put("rooted", security.rooted);
		metaMap.put("security", securityMap);

		// Several keys differ from the field names: cpuCount becomes num_cores, machineType
		// elf_machine, osArch jre_bitness, digest gles_code and probeDurationMs duration_millis.
		EmulatorDetector2 emulation = (EmulatorDetector2) meta.emulation;
		TreeMap emulationMap = new TreeMap();
		emulationMap.put("flags", emulation.flags);
		emulationMap.put("num_cores", emulation.cpuCount);
		emulationMap.put("elf_machine", emulation.machineType);
		emulationMap.put("jre_bitness", emulation.osArch);
		emulationMap.put("total_memory", emulation.memTotal);
		emulationMap.put("cpu_vendor", emulation.cpuVendor);
		emulationMap.put("gles_code", emulation.digest);
		emulationMap.put("gles_vendor", emulation.glesVendor);
		emulationMap.put("gles_version", emulation.glesVersion);
		emulationMap.put("gles_renderer", emulation.glesRenderer);
		emulationMap.put("duration_millis", emulation.probeDurationMs);
		metaMap.put("emulation", emulationMap);

		LinkedList inputDevices = new LinkedList();
		// The unchecked cast assumes every element is an InputDeviceSnapshot. One map per device
		// is added in the list's iteration order, and an empty device list yields an empty list
		// under input_devices.
		for (InputDeviceSnapshot device : (LinkedList<InputDeviceSnapshot>) meta.inputDevices)
		{
			TreeMap deviceMap = new TreeMap();
			deviceMap.put("device_id", device.deviceId);
			deviceMap.put("source", device.sources);
			deviceMap.put("keyboard_type", device.keyboardType);
			deviceMap.put("vendor_id", device.vendorId);
			deviceMap.put("controller_num", device.controllerNumber);
			deviceMap.put("product_id", device.productId);
			deviceMap.put("name", device.deviceName);
			deviceMap.put("virtual", device.virtual);
			deviceMap.put("external", device.external);
			inputDevices.add(deviceMap);
		}
		metaMap.put("input_devices", inputDevices);
		// Unlike input_devices, these two are inserted as they are, without conversion.
		metaMap.put("input_devices_motion", meta.inputDevicesMotion);
		metaMap.put("input_devices_keys", meta.inputDevicesKeys);

		map.put("meta_android", metaMap);

		// The start/end pairs are copied as stored; no duration is computed here.
		TimeSpan span = times;
		TreeMap timesMap = new TreeMap();
		timesMap.put("ts_start", span.tsStart);
		timesMap.put("ts_end", span.tsEnd);
		timesMap.put("uptime_start", span.uptimeStart);
		timesMap.put("uptime_end", span.uptimeEnd);
		timesMap.put("ts_sdk_init", span.tsSdkInit);

		map.put("times", timesMap);

		map.put("screen_width", screenWidth);
		map.put("screen_height", screenHeight);
		map.put("app_width", appWidth);
		map.put("app_height", appHeight);

		// Only xdpi and ydpi go into resolution_android; screen and app sizes stay top-level keys.
		ResolutionInfo res = resolution;
		TreeMap resolutionMap = new TreeMap();
		resolutionMap.put("xdpi", res.xdpi);
		resolutionMap.put("ydpi", res.ydpi);

		map.put("resolution_android", resolutionMap);

		// keyValues and every sequence list are inserted by reference, so later changes to them
		// show up in the returned map; a null list becomes a null value.
		map.put("key_values", keyValues);

		map.put("prompt", prompt);

		map.put("is_new", isNew);

		map.put("seq_life", seqLifecycle);

		map.put("seq_motion", seqMotion);

		map.put("seq_key", seqKeys);
		map.put("seq_acc", seqAccelerometer);
		map.put("seq_mag", seqMagneticField);
		map.put("seq_gyro", seqGyroscope);
		map.put("seq_geomag", seqGeomagneticRotationVector);
		map.put("seq_prox", seqProximity);
		map.put("seq_light", seqLight);
		map.put("seq_pressure", seqPressure);
		map.put("seq_temp", seqAmbientTemperature);
		map.put("seq_step", seqStepDetector);
		map.put("seq_resolution", seqResolution);
		map.put("seq_battery", seqBattery);

		return map;
	}


	/**
	 * Some labels differ from the toMap keys, such as index for segCount and indicator for
	 * activeSensors. times, resolution and metaData are printed through their own toString.
	 */
	public final String toString()
	{
		StringBuilder b = new StringBuilder();

		b.append("name = ");
		b.append(segName);
		b.append("\nappToken = ");
		b.append(appToken);
		b.append("\nsessionId = ");
		b.append(sessionId);
		b.append("\nuserId = ");
		b.append(userId);
		b.append("\nmatchingId = ");
		b.append(matchingId);
		b.append("\nmapKeyValues = ");
		b.append(keyValues);
		b.append("\ntimes = ");
		b.append(times);
		b.append("\nplatform = ");
		b.append(1);
		b.append("\nindex = ");
		b.append(segCount);
		b.append("\nmode = ");
		b.append(mode);
		b.append("\nflavor = ");
		// flavor is turned into the enum through its valueOf before printing, whereas toMap stores
		// the raw int.
		b.append(MilalorSettings.MilalorFlavor.valueOf(flavor));
		b.append("\nindicator = ");
		b.append(activeSensors);
		b.append("\nresolutionData = ");
		b.append(resolution);
		b.append("\nmetaData = ");
		b.append(metaData);
		// Each label is appended before its list is checked. A null list adds nothing, not even a
		// newline, so the next label lands on the same line. Example: a null seqLifecycle with 12
		// motion entries gives "seq_life = seq_motion = 12".
		b.append("\nseq_life = ");
		appendListSize(b, seqLifecycle);
		b.append("seq_motion = ");
		appendListSize(b, seqMotion);
		b.append("seq_key = ");
		appendListSize(b, seqKeys);
		b.append("seq_acc = ");
		appendListSize(b, seqAccelerometer);
		b.append("seq_mag = ");
		appendListSize(b, seqMagneticField);
		b.append("seq_gyro = ");
		appendListSize(b, seqGyroscope);
		b.append("Gseq_geomagRV = ");
		appendListSize(b, seqGeomagneticRotationVector);
		b.append("seq_prox = ");
		appendListSize(b, seqProximity);
		b.append("seq_light = ");
		appendListSize(b, seqLight);
		b.append("seq_pressure = ");
		appendListSize(b, seqPressure);
		b.append("seq_temp = ");
		appendListSize(b, seqAmbientTemperature);
		b.append("seq_step = ");
		appendListSize(b, seqStepDetector);
		b.append("seq_resolution = ");
		appendListSize(b, seqResolution);
		b.append("Battery = ");
		appendListSize(b, seqBattery);

		return b.toString();
	}


	/**
	 * Appends the size followed by a newline; a three-element list adds "3\n".
	 */
	public static void appendListSize(StringBuilder b, LinkedList list)
	{
		if (list == null)
		{
			return;
		}

		b.append(list.size());
		b.append("\n");
	}


}
