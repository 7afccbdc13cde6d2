/*
 * Builds a one-time device profile and a set of emulator indicators when it is constructed. The
 * constructor reads the CPU count, the libc ELF machine field, os.arch, MemTotal and the cpuinfo
 * vendor line, and times those reads. It then runs ten file-based emulator checks and packs their
 * booleans into flags through Converters.packBits. Every probe swallows its own exceptions and
 * falls back to a default (false, "", 0 or 1), so construction does not fail on an unreadable
 * file. GPU strings and the pixel digest are filled in later by loadFromRenderer.
 */
package unnamed;

import android.os.Environment;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.Locale;

public final class EmulatorDetector2 {
    static {
        // Reading a non-constant static field forces LogConfig's class initialization before this
        // class is used. The value itself is discarded.
        Locale locale = LogConfig.locale;
    }

    /**
     * Null until loadFromRenderer runs, and set back to null if hashing fails.
     */
    public String digest;
    public final long flags;
    public final int cpuCount;
    public final String memTotal;
    public final int machineType;
    /**
     * Covers only the five device-info reads, not the emulator checks that follow.
     */
    public final long probeDurationMs;
    public final String cpuVendor;
    public String glesVendor;
    public String glesVersion;
    public String glesRenderer;
    public final String osArch;

    /**
     * Does blocking file I/O and starts a child process, so it should not run on a thread that
     * must stay responsive.
     */
    public EmulatorDetector2() {
        long startMs = SystemClock.uptimeMillis();
        // Collect device info
        this.cpuCount = countCpus();
        this.machineType = readMachineType();
        this.osArch = readOsArch();
        this.memTotal = readMemTotal();
        this.cpuVendor = readCpuVendor();
        long endMs = SystemClock.uptimeMillis();
        this.probeDurationMs = endMs - startMs;

        // Detect emulators
        this.flags = Converters.packBits(
                hasBlueStacks(),
                hasWindowsSharedFolder(),
                isVirtualBox(),
                hasBlissScript(),
                isYouwave(),
                hasAndyFiles(),
                hasNoxAppData(),
                hasNoxCheckFile(),
                hasMicrovirtFiles(),
                hasMicrovirtScript());
    }

    /**
     * Returns true if any of the three paths exists. An exception ends the whole scan and gives
     * false.
     */
    public static boolean hasAndyFiles() {
        try {
            for (String path: new String[]{"/fstab.andy", "/init.andy.rc", "/ueventd.andy.rc"})
                if (new File(path).exists())
                    return true;
        } catch (Exception e) { }

        return false;
    }

    /**
     * The file path is dir plus fileName with no separator added, so dir must end with '/'. The
     * result is true only when some line contains the text, matched case-sensitively. A missing or
     * unreadable file gives false.
     */
    public static boolean fileContainsText(String dir, String fileName, String text) {
        boolean result = false;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(dir.concat(fileName)));
            String line;
            do {
                line = reader.readLine();
                if (line == null)
                    break;
            } while (!line.contains(text));
            // line is non-null here only when the loop stopped on a matching line rather than at
            // end of file.
            result = line != null;
        } catch (Exception e) {
        } finally {
            try {
                if (reader != null)
                    reader.close();
            } catch (Exception e) { }
        }
        return result;
    }

    /**
     * Each path has its own try, so an exception on one path does not stop the others from being
     * checked.
     */
    public static boolean anyFileExists(String[] paths) {
        for (String path: paths) {
            try {
                if (new File(path).exists())
                    return true;
            } catch (Exception e) { }
        }
        return false;
    }

    public static boolean hasBlueStacks() {
        try {
            // Checks three package data directories under the external storage root. The storage
            // path is fetched once for each directory.
            File bluestacks_23 = new File(Environment.getExternalStorageDirectory().toString() + File.separatorChar + "Android" + File.separatorChar + "data" + File.separatorChar + "com.bluestacks.home");
            File bluestacks_22 = new File(Environment.getExternalStorageDirectory().toString() + File.separatorChar + "Android" + File.separatorChar + "data" + File.separatorChar + "com.bluestacks.gamepophome");
            File bluestacks_5 = new File(Environment.getExternalStorageDirectory().toString() + File.separatorChar + "Android" + File.separatorChar + "data" + File.separatorChar + "com.bluestacks.settings");

            return bluestacks_23.exists() || bluestacks_22.exists() || bluestacks_5.exists();
        } catch (Exception e) { }
        return false;
    }

    public static boolean hasWindowsSharedFolder() {
        try {
            File winDir = new File(Environment.getExternalStorageDirectory().toString() + File.separatorChar + "windows" + File.separatorChar + "BstSharedFolder");
            return winDir.exists();
        } catch (Exception e) { }
        return false;
    }

    public static boolean hasMicrovirtFiles() {
        return anyFileExists(new String[] { "/system/bin/microvirtd", "/system/etc/init.microvirt.sh", "/system/bin/memud", "/system/lib/memuguest.ko" });
    }

    /**
     * Same scan as fileContainsText with a fixed path and search word. A missing script gives
     * false.
     */
    public static boolean hasMicrovirtScript() {
        boolean result = false;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/system/bin/flash-archive.sh"));
            String line;
            do {
                line = reader.readLine();
                if (line == null)
                    break;
            } while (!line.contains("microvirt"));
            result = line != null;
        } catch (Exception e) { }
        finally {
            try {
                if (reader != null)
                    reader.close();
            } catch (Exception e) { }
        }
        return result;
    }

    public static boolean hasNoxAppData() {
        try {
            File dir = new File("/data/data/com.bignox.appcenter");
            if (dir.isDirectory())
                return true;
        } catch (Exception e) { }

        return false;
    }

    public static boolean hasNoxCheckFile() {
        return fileContainsText("/lib/arm/", "check.xml", "noxgroup");
    }

    /**
     * Runs cat as a child process and keeps the text after the first colon of the first line whose
     * lowercase form contains "vendor" or "hardware". For example, "Hardware\t: XYZ" gives "XYZ".
     * A matching line with no colon has indexOf -1, so the whole line is kept, trimmed.
     */
    public static String readCpuVendor() {
        String cpuVendor = "";
        BufferedReader reader = null;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("/system/bin/cat /proc/cpuinfo");
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            do {
                line = reader.readLine();
                if (line == null)
                    break;

                String lowerLine = line.toLowerCase();
                if (lowerLine.contains("vendor") || lowerLine.contains("hardware")) {
                    line = line.substring(line.indexOf(":") + 1).trim();
                    cpuVendor = line;
                    break;
                }
            } while (true);
        } catch (Exception e) { }
        finally {
            try {
                if (reader != null)
                    reader.close();
            } catch (Exception e) { }
            // Ends the cat, which may still be writing after an early match, and closes its streams.
            if (process != null)
                process.destroy();
        }
        return cpuVendor;
    }

    public static String readOsArch() {
        try {
            // System.getProperty returns null when the property is unset, so the result can be
            // null as well as "".
            return System.getProperty("os.arch");
        } catch (Exception e) { }
        return "";
    }

    public static int countCpus() {
        try {
            return Runtime.getRuntime().availableProcessors();
        } catch (Exception e) { }
        return 1;
    }

    /**
     * Keeps the text after the first colon, unit included. For example, "MemTotal:  3891234 kB"
     * gives "3891234 kB". If the file has no MemTotal line, the result is "".
     */
    public static String readMemTotal() {
        String memTotal = "";
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/meminfo"));
            String line;
            do {
                line = reader.readLine();
                if (line == null)
                    break;
                if (line.toLowerCase().contains("memtotal")) {
                    memTotal = line.substring(line.indexOf(":") + 1).trim();
                    break;
                }
            } while (true);
        } catch (Exception e) { }
        finally {
            try {
                if (reader != null)
                    reader.close();
            } catch (Exception e) { }
        }
        return memTotal;
    }

    public static boolean hasBlissScript() {
        return anyFileExists(new String[] { "/bin/50-bliss.sh" });
    }

    public static boolean isVirtualBox() {
        return
                fileContainsText("/sys/devices/virtual/dmi/id/", "product_name", "VirtualBox") ||
                        fileContainsText("/sys/devices/virtual/dmi/id/", "sys_vendor", "innotek");
    }

    public static boolean isYouwave() {
        return
                fileContainsText("/sys/devices/virtual/dmi/id/", "bios_version", "Youwave") ||
                        fileContainsText("/sys/devices/virtual/dmi/id/", "product_name", "Youwave");
    }

    // Reads the ELF e_machine field of the system libc
    public static int readMachineType() {
        int type = 0;
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(new File(Environment.getRootDirectory(), "lib/libc.so"), "r");
            // e_machine sits at byte offset 18 of the ELF header and is read as little-endian. For
            // example, the bytes {0x28, 0x00} give 40. Throwable is caught, so a missing file or
            // short read leaves 0.
            raf.seek(18L);
            byte[] arr = new byte[2];
            raf.readFully(arr);
            type = (arr[0] & 0xFF) | ((arr[1] & 0xFF) << 8);
        } catch (Throwable e) { }
        finally {
            try {
                if (raf != null)
                    raf.close();
            } catch (Exception e) { }

        }

        return type;
    }

    /**
     * Hashes the renderer's pixel buffer with SHA-256 while holding OffscreenRenderer.lock, so the
     * buffer cannot be hashed while another holder of the lock changes it. The 32-byte digest
     * becomes 64 lowercase hex characters. ByteBuffer.array() throws for buffers without an
     * accessible array, and that gives a null digest. The three GL strings are copied after the
     * lock is released.
     */
    public final void loadFromRenderer(OffscreenRenderer renderer) {
        String digestStr;
        synchronized(OffscreenRenderer.lock) {
            try {
                byte[] digestBytes = MessageDigest.getInstance("SHA-256").digest(renderer.pixelBuffer.array());
                StringBuilder sb = new StringBuilder(digestBytes.length * 2);
                int length = digestBytes.length;
                for (int index = 0; index < length; index++) {
                    sb.append(String.format("%02x", digestBytes[index] & 0xff));
                }
                digestStr = sb.toString();
            } catch (Exception e) {
                digestStr = null;
            }
        }
        this.digest = digestStr;
        this.glesVendor = renderer.glVendor;
        this.glesVersion = renderer.glVersion;
        this.glesRenderer = renderer.glRenderer;
    }
}
