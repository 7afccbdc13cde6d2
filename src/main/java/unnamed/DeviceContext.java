/*
 * Decides whether the device looks rooted by running four checks in order and stopping at the
 * first hit. The checks are a test-keys build tag, an su file in any SU_PATHS directory, an
 * installed package from ROOT_PACKAGES, and then the native checker given the same su paths. The
 * file and package checks log the path or package that matched.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.milalor.mobile.sdk.root.MilalorRootDetectionNative;

import java.io.File;

/**
 * The root check: test-keys builds, su binaries in the usual places, known root manager apps,
 * and the native checker when its library is loaded.
 */
public final class DeviceContext {
    public static final SdkLogger LOG = new SdkLogger("MilalorRootDetection");
    /**
     * Each entry ends in a slash, so appending "su" forms a full path; for example, "/data/local/"
     * gives "/data/local/su", both in nativeCheck and in the debug log.
     */
    public static final String[] SU_PATHS = {"/data/local/", "/data/local/bin/", "/data/local/xbin/",
            "/sbin/", "/su/bin/", "/system/bin/", "/system/bin/.ext/", "/system/sd/xbin/",
            "/system/usr/we-need-root/", "/system/xbin/", "/cache/", "/data/", "/dev/"};
    public static final String[] ROOT_PACKAGES = {"com.topjohnwu.magisk", "eu.chainfire.supersu",
            "com.koushikdutta.superuser", "com.noshufou.android.su", "com.thirdparty.superuser"};

    public final Context context;

    public DeviceContext(Context context) {
        this.context = context;
    }

    public final boolean isRooted() {
        return hasTestKeys() || hasSuBinary() || hasRootPackage() || nativeCheck();
    }

    public final boolean hasTestKeys() {
        // Null build tags count as no test keys.
        return Build.TAGS != null && Build.TAGS.contains("test-keys");
    }

    public final boolean hasSuBinary() {
        for (String path : SU_PATHS) {
            if (new File(path, "su").exists()) {
                LOG.debug("isRooted", "%ssu exists", path);
                return true;
            }
        }
        return false;
    }

    public final boolean hasRootPackage() {
        PackageManager pm = context.getPackageManager();
        for (String name : ROOT_PACKAGES) {
            try {
                // getPackageInfo throws NameNotFoundException for an absent package, so reaching
                // the next line means the package is installed.
                pm.getPackageInfo(name, 0);
                LOG.debug("isRooted", "%s installed", name);
                return true;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return false;
    }

    public final boolean nativeCheck() {
        // With the native library not loaded, the check reports false instead of calling the
        // native method.
        if (!MilalorRootDetectionNative.isLoaded) {
            return false;
        }
        String[] paths = new String[SU_PATHS.length];
        for (int i = 0; i < paths.length; i++) {
            paths[i] = SU_PATHS[i] + "su";
        }
        // Any positive result counts as rooted; zero or below does not.
        return new MilalorRootDetectionNative().checkForRoot(paths) > 0;
    }
}
