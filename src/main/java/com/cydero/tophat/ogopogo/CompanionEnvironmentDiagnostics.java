/*
 * Builds Bundles describing whether a named package is installed for this device and profile, its
 * version and enabled, stopped or suspended state, and the current user's profile traits.
 * createIsAppInstalledBundle validates the id, adds user info, then version fields and the enabled
 * setting. The helpers add optional keys and record unexpected failures by appending lines to a
 * packageProbeError string instead of throwing. A missing package leaves helper keys absent; only
 * createIsAppInstalledBundle turns it into the CompanionAppNotInstalled error.
 */
package com.cydero.tophat.ogopogo;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.UserManager;

/**
 * Diagnostics for companion package resolution and {@link android.os.UserManager} (profile/multi-user).
 */
class CompanionEnvironmentDiagnostics {

    public CompanionEnvironmentDiagnostics() {}

    /**
     * Maps PackageManager enabled-state constants to names; any other value, for example 7,
     * becomes "UNKNOWN(7)".
     */
    public static String enabledSettingToString(int setting) {
        switch (setting) {
            case PackageManager.COMPONENT_ENABLED_STATE_DEFAULT:
                return "DEFAULT";
            case PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
                return "ENABLED";
            case PackageManager.COMPONENT_ENABLED_STATE_DISABLED:
                return "DISABLED";
            case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER:
                return "DISABLED_USER";
            case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED:
                return "DISABLED_UNTIL_USED";
            default:
                return "UNKNOWN(" + setting + ")";
        }
    }

    /**
     * Accumulates multi-line text under one key: with "a" already stored, appending "b" leaves
     * "a\nb"; a missing or empty value is replaced outright.
     */
    public static void appendBundleString(Bundle bundle, String key, String line) {
        String existing = bundle.getString(key);
        if (existing == null || existing.isEmpty()) {
            bundle.putString(key, line);
        } else {
            bundle.putString(key, existing + "\n" + line);
        }
    }

    private static void appendPackageProbeError(Bundle bundle, String message) {
        appendBundleString(bundle, "packageProbeError", message);
    }

    public static void addPackageEnabledSettingToBundle(Context context, String packageName, Bundle out) {
        try {
            // Throws IllegalArgumentException when the package does not exist, which leaves
            // packageEnabledSetting unset.
            int setting = context.getPackageManager().getApplicationEnabledSetting(packageName);
            out.putString("packageEnabledSetting", enabledSettingToString(setting));
        } catch (IllegalArgumentException ignored) {
            // No such application on this device/profile.
        } catch (Exception e) {
            appendPackageProbeError(out, "getApplicationEnabledSetting failed: " + e.getMessage());
        }
    }

    public static void addPackageStateToBundle(Context context, String packageName, Bundle out) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(packageName, 0);
            // State is read from applicationInfo; when it is null no state keys are written.
            if (info.applicationInfo == null) {
                return;
            }
            out.putBoolean("packageApplicationEnabled", info.applicationInfo.enabled);
            // Stopped and suspended are each tested as a single bit in the flags bitmask.
            out.putBoolean(
                    "packageStopped",
                    (info.applicationInfo.flags & ApplicationInfo.FLAG_STOPPED) != 0);
            out.putBoolean(
                    "packageSuspended",
                    (info.applicationInfo.flags & ApplicationInfo.FLAG_SUSPENDED) != 0);
        } catch (PackageManager.NameNotFoundException ignored) {
            // Package not installed; nothing to report.
        } catch (Exception e) {
            appendPackageProbeError(out, "getPackageInfo for state flags failed: " + e.getMessage());
        }
    }

    public static void addDeviceInfoToBundle(Context context, Bundle out) {
        // Each query below is guarded on its own, so a platform lacking one method still reports
        // the others; a missing user service adds no keys.
        UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
        if (um == null) {
            return;
        }
        try {
            out.putBoolean("deviceInfo_isManagedProfile", um.isManagedProfile());
        } catch (NoSuchMethodError ignored) {}
        try {
            out.putBoolean("deviceInfo_isProfile", um.isProfile());
        } catch (NoSuchMethodError ignored) {}
        try {
            out.putBoolean("deviceInfo_supportsMultipleUsers", UserManager.supportsMultipleUsers());
        } catch (NoSuchMethodError ignored) {}
    }

    public static Bundle createIsAppInstalledBundle(Context context, String packageId) {
        Bundle result = new Bundle();

        // A null or empty id means setup supplied no package, reported as InvalidState without
        // probing anything.
        if (packageId == null || packageId.isEmpty()) {
            result.putBoolean("success", false);
            result.putString("error", "InvalidState");
            result.putString("errorMessage", "The Java plugin has not been initialized with a valid companion app identifier.");
            return result;
        }

        // Added before the lookup so it appears in failure results too.
        addDeviceInfoToBundle(context, result);

        PackageManager pm = context.getPackageManager();
        try {
            // Only NameNotFoundException is caught here; other failures from this lookup reach the
            // caller.
            PackageInfo pkg = pm.getPackageInfo(packageId, PackageManager.GET_ACTIVITIES);
            result.putBoolean("success", true);
            result.putString("packageVersionName", pkg.versionName);
            long versionCode;
            // From API 28 the long version code is read, which carries versionCodeMajor in its
            // upper 32 bits; earlier releases expose only the int versionCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                versionCode = pkg.getLongVersionCode();
            } else {
                versionCode = pkg.versionCode;
            }
            result.putLong("packageVersionCode", versionCode);
            if (pkg.applicationInfo != null) {
                result.putBoolean("packageApplicationEnabled", pkg.applicationInfo.enabled);
            }
            // This helper catches its own errors, so a failure there adds packageProbeError while
            // success stays true.
            addPackageEnabledSettingToBundle(context, packageId, result);
        } catch (PackageManager.NameNotFoundException e) {
            result.putBoolean("success", false);
            result.putString("error", "CompanionAppNotInstalled");
            result.putString("errorMessage", "The companion app is not installed at " + packageId);
        }

        return result;
    }
}
