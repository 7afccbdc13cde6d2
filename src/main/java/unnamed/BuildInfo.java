/*
 * Snapshots the android.os.Build constants, the radio version and the three supported-ABI arrays
 * into final fields when an instance is constructed. Every read sits in its own try/catch, so a
 * read that throws an Exception is passed to the shared static logger and leaves only that field
 * at its default (null, 0 for time, an empty list for each ABI list) while later reads still run.
 * ReportPayload.toMap copies these fields into its "build" map under snake_case keys, and toString
 * prints the same set on one line.
 */
package unnamed;

import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public final class BuildInfo
{
	/**
	 * Static, so one logger serves every instance; each failed Build read in the constructor is
	 * passed to it with the tag "Build".
	 */
	public static final transient SdkLogger log;

	static
	{
		Locale locale = LogConfig.locale;
		log = new SdkLogger("MilalorBuild");
	}


	public final String board;
	public final String bootloader;
	public final String brand;
	public final String cpuAbi;
	public final String cpuAbi2;
	public final String device;
	public final String display;
	public final String fingerprint;
	public final String hardware;
	public final String host;
	public final String id;
	public final String manufacturer;
	public final String model;
	public final String product;
	public final String radio;
	public final ArrayList supportedAbis32;
	public final ArrayList supportedAbis64;
	public final ArrayList supportedAbis;
	public final String tags;
	public final long time;
	public final String type;
	public final String user;


	public BuildInfo()
	{
		// Each value is read into a local first because a final field must be assigned exactly
		// once, so the field is set after the try/catch and takes null when the read throws. The
		// same pattern repeats for every value below.
		String _board = null;

		try
		{
			_board = Build.BOARD;
		}
		catch (Exception e)
		{
			log.errorWithThrowable("Build", e);
		}

		board = _board;

		String _bootloader = null;

		try
		{
			_bootloader = Build.BOOTLOADER;
		}
		catch (Exception e)
		{
			log.errorWithThrowable("Build", e);
		}

		bootloader = _bootloader;

		String _brand = null;

		try
		{
			_brand = Build.BRAND;
		}
		catch (Exception e)
		{
			log.errorWithThrowable("Build", e);
		}

		brand = _brand;

		String _cpuAbi = null;

		try
		{
			_cpuAbi = Build.CPU_ABI;
		}
		catch (Exception e)
		{
			log.errorWithThrowable("Build", e);
		}

		cpuAbi = _cpuAbi;

		String _cpuAbi2 = null;

		try
		{
			_cpuAbi2 = Build.CPU_ABI2;
		}
		catch (Exception e)
		{
			log.errorWithThrowable("Build", e);
		}

		cpuAbi2 = _cpuAbi2;

		String _device = null;

		try
		{
			_device = Build.DEVICE;
		}
		catch (Exception e)
		{
			log.errorWithThrowable("Build", e);
		}

		device = _device;

		String _display = null;

		try
		{
			_display = Build.DISPLAY;
		}
		catch (Exception e)
		{
			log.errorWithThrowable("Build", e);
		}

		display = _display;

		String _fingerprint = null;

		try
		{
			_fingerprint = Build.FINGERPRINT;
		}
		catch (Exception e)
		{
			log.errorWithThrowable("Build", e);
		}

		fingerprint = _fingerprint;

		String _hardware = null;

		try
		{
			_hardware = Build.HARDWARE;
		}
		catch (Exception e)
		{
			log.errorWithThrowable("Build", e);
		}

		hardware = _hardware;

		String _host = null;

		try
		{
			_host = Build.HOST;
		}
		catch (Exception e)
		{
			log.errorWithThrowable("Build", e);
		}

		host = _host;

		String _id = null;

		try
		{
			_id = Build.ID;
		}
		catch (Exception e)
		{
			log.errorWithThrowable("Build", e);
		}

		id = _id;

		String _manufacturer = null;

		try
		{
			_manufacturer = Build.MANUFACTURER;
		}
		catch (Exception e)
		{
			log.errorWithThrowable("Build", e);
		}

		manufacturer = _manufacturer;

		String _model = null;

		try
		{
			_model = Build.MODEL;
		}
		catch (Exception e)
		{
			log.errorWithThrowable("Build", e);
		}

		model = _model;

		String _product = null;

		try
		{
			_product = Build.PRODUCT;
		}
		catch (Exception e)
		{
			log.errorWithThrowable("Build", e);
		}

		product = _product;

		String _radio = null;

		try
		{
			// Obtained through a method call rather than a static field; whatever string or null
			// it returns is stored unchanged.
			_radio = Build.getRadioVersion();
		}
		catch (Exception e)
		{
			log.errorWithThrowable("Build", e);
		}

		radio = _radio;

		// These lists are created before their try blocks, so a failed read leaves an empty list
		// rather than null. toString calls toArray on all three lists and would throw on a null.
		ArrayList _supportedAbis32 = new ArrayList();
		ArrayList _supportedAbis64 = new ArrayList();
		ArrayList _supportedAbis = new ArrayList();

		try
		{
			// addAll copies the elements, so the list is separate from the Build array and keeps
			// its order.
			_supportedAbis32.addAll(Arrays.asList(Build.SUPPORTED_32_BIT_ABIS));
		}
		catch (Exception e)
		{
			log.errorWithThrowable("Build", e);
		}

		try
		{
			_supportedAbis64.addAll(Arrays.asList(Build.SUPPORTED_64_BIT_ABIS));
		}
		catch (Exception e)
		{
			log.errorWithThrowable("Build", e);
		}

		try
		{
			_supportedAbis.addAll(Arrays.asList(Build.SUPPORTED_ABIS));
		}
		catch (Exception e)
		{
			log.errorWithThrowable("Build", e);
		}

		supportedAbis32 = _supportedAbis32;
		supportedAbis64 = _supportedAbis64;
		supportedAbis = _supportedAbis;

		String _tags = null;

		try
		{
			_tags = Build.TAGS;
		}
		catch (Exception e)
		{
			log.errorWithThrowable("Build", e);
		}

		tags = _tags;

		// Defaults to 0 when the read throws.
		long _time = 0;

		try
		{
			_time = Build.TIME;
		}
		catch (Exception e)
		{
			log.errorWithThrowable("Build", e);
		}

		time = _time;

		String _type = null;

		try
		{
			_type = Build.TYPE;
		}
		catch (Exception e)
		{
			log.errorWithThrowable("Build", e);
		}

		type = _type;

		String _user = null;

		try
		{
			_user = Build.USER;
		}
		catch (Exception e)
		{
			log.errorWithThrowable("Build", e);
		}

		user = _user;
	}


	/**
	 * Strings are wrapped in single quotes and the lists go through Arrays.toString, so a null
	 * model prints as model='null' and an ABI list prints as [arm64-v8a, armeabi-v7a]. Keys follow
	 * the snake_case names used in ReportPayload.toMap, such as cpu_abi for cpuAbi.
	 */
	@Override
	public final String toString()
	{
		return "MilalorBuild{"
				+ "board='" + board + "', "
				+ "bootloader='" + bootloader + "', "
				+ "brand='" + brand + "', "
				+ "cpu_abi='" + cpuAbi + "', "
				+ "cpu_abi2='" + cpuAbi2 + "', "
				+ "device='" + device + "', "
				+ "display='" + display + "', "
				+ "fingerprint='" + fingerprint + "', "
				+ "hardware='" + hardware + "', "
				+ "host='" + host + "', "
				+ "id='" + id + "', "
				+ "manufacturer='" + manufacturer + "', "
				+ "model='" + model + "', "
				+ "product='" + product + "', "
				+ "radio='" + radio + "', "
				+ "tags='" + tags + "', "
				+ "type='" + type + "', "
				+ "user='" + user + "', "
				+ "supported_32_bit_abis=" + Arrays.toString(supportedAbis32.toArray()) + ", "
				+ "supported_64_bit_abis=" + Arrays.toString(supportedAbis64.toArray()) + ", "
				+ "supported_abis=" + Arrays.toString(supportedAbis.toArray()) + ", "
				+ "time=" + time
				+ "}";
	}


}
