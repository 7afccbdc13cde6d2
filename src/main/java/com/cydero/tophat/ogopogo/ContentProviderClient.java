/*
 * Sends method calls from this app to a companion app's content provider and reports every outcome
 * as a Bundle. The authority and content URI both come from the companion identifier passed to the
 * constructor. Each public query starts from createBaseBundle, adds at most one parameter and goes
 * through callProvider. callProvider refuses early when the user is locked and turns a thrown
 * exception into an error Bundle with device details attached. probeProvider runs a diagnostic
 * pass instead: it resolves the provider with and without disabled components, tries to acquire a
 * client, adds the package's declared authorities and device details, and reports success only
 * when the provider was found and a client was acquired.
 */
package com.cydero.tophat.ogopogo;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.UserManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ContentProviderClient {
    private static final String TAG = "ContentProviderClient";
    /**
     * Joins several authorities into one string value; for example, providers "a" and "c" become
     * "a;c".
     */
    private static final String PROVIDER_AUTHORITY_DELIMITER = ";";

    private final Context context;
    private final int userId;
    private final Uri baseContentUri;
    private final boolean enableDebugLogging;
    private final String companionAppIdentifier;
    private final String authority;

    public ContentProviderClient(Context context, int userId, String companionAppIdentifier, boolean enableDebugLogging) {
        this.context = context;
        this.userId = userId;
        this.baseContentUri = Uri.parse(ExternalContract.formatContentUri(companionAppIdentifier));
        this.authority = ExternalContract.formatAuthority(companionAppIdentifier);
        this.companionAppIdentifier = companionAppIdentifier;
        this.enableDebugLogging = enableDebugLogging;
    }

    /**
     * Lists every provider the companion package declares, including disabled ones and ones of
     * either direct-boot kind, and splits their authorities by ProviderInfo.enabled into two
     * delimiter-joined strings. Each key is written only when its string is non-empty, so an
     * absent key means no such providers. Any failure, such as the package not being installed, is
     * passed to appendBundleString under the contentProviderProbeError key, which
     * probeProviderInternal may already have set, instead of being thrown.
     */
    private void addProviderAuthoritiesToBundle(Bundle bundle) {
        PackageManager pm = context.getPackageManager();
        int flags = PackageManager.GET_PROVIDERS | PackageManager.MATCH_DISABLED_COMPONENTS
                | PackageManager.MATCH_DIRECT_BOOT_AWARE | PackageManager.MATCH_DIRECT_BOOT_UNAWARE;
        try {
            logDebug("Listing provider authorities: package=" + companionAppIdentifier
                    + " flags=" + flags);
            PackageInfo pi;
            // The PackageInfoFlags overload exists only from API 33; older releases take the plain
            // int flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pi = pm.getPackageInfo(companionAppIdentifier, PackageManager.PackageInfoFlags.of(flags));
            } else {
                pi = pm.getPackageInfo(companionAppIdentifier, flags);
            }
            // providers is null when the package declares none, and then neither key is added.
            if (pi.providers == null) {
                return;
            }
            StringBuilder enabled = new StringBuilder();
            StringBuilder disabled = new StringBuilder();
            for (ProviderInfo pInfo : pi.providers) {
                if (pInfo == null || pInfo.authority == null) {
                    continue;
                }
                // Example: a enabled, b disabled and c enabled give enabled "a;c" and disabled
                // "b".
                StringBuilder target = pInfo.enabled ? enabled : disabled;
                if (target.length() > 0) {
                    target.append(PROVIDER_AUTHORITY_DELIMITER);
                }
                target.append(pInfo.authority);
            }
            if (enabled.length() > 0) {
                bundle.putString("contentProviderAuthoritiesEnabled", enabled.toString());
            }
            if (disabled.length() > 0) {
                bundle.putString("contentProviderAuthoritiesDisabled", disabled.toString());
            }
        } catch (Exception e) {
            CompanionEnvironmentDiagnostics.appendBundleString(
                    bundle,
                    "contentProviderProbeError",
                    "getPackageInfo(GET_PROVIDERS) failed: " + e.getMessage()
            );
        }
    }

    /**
     * A null UserManager skips the lock check and goes straight to the call. A locked user returns
     * a UserLocked error without touching the resolver. Otherwise the provider's own result is
     * returned unchanged, so it may be whatever the provider sends back, including null.
     */
    private Bundle callProvider(String methodName, Bundle args) {
        Bundle result;
        UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
        if (um != null) {
            if (!um.isUserUnlocked()) {
                result = InternalContract.errorBundle(
                        "UserLocked",
                        "The device user is currently locked. Content provider cannot be accessed."
                );
                CompanionEnvironmentDiagnostics.addDeviceInfoToBundle(context, result);
                return result;
            }
        }
        try {
            logDebug("Calling content provider: authority=" + authority + " method=" + methodName);
            return context.getContentResolver().call(baseContentUri, methodName, null, args);
        } catch (Exception e) {
            String message = e.getMessage();
            // An unresolvable authority is recognised only by this message text; any other wording
            // falls through to the generic branch below.
            if (message != null && message.contains("Unknown authority")) {
                result = InternalContract.errorBundle(
                        "CannotFindTransport",
                        "Failed to call content provider for call. Exception: " + e.getMessage()
                );
                CompanionEnvironmentDiagnostics.addDeviceInfoToBundle(context, result);
                return result;
            }
            result = InternalContract.errorBundle("Exception",
                    "The content provider for authority '" + authority
                            + "' and method '" + methodName + "' failed: "
                            + message);
            CompanionEnvironmentDiagnostics.addDeviceInfoToBundle(context, result);
            // Only the generic failure lists the package's declared authorities, so the expected
            // authority can be compared with what the package actually declares.
            addProviderAuthoritiesToBundle(result);
            return result;
        }
    }

    /**
     * A fresh Bundle per request keeps one query's parameters from leaking into the next; every
     * request carries the user id and SCHEMA_VERSION.
     */
    private Bundle createBaseBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt(ExternalContract.PARAM_USER_ID, userId);
        bundle.putInt(ExternalContract.PARAM_SCHEMA_VERSION, ExternalContract.SCHEMA_VERSION);
        return bundle;
    }

    public Bundle getDatabaseVersion() {
        Bundle args = createBaseBundle();
        return callProvider(ExternalContract.METHOD_GET_DATABASE_VERSION, args);
    }

    /**
     * Each query method below follows the same shape: base bundle, one optional parameter, then
     * callProvider with the method name constant from ExternalContract.
     */
    public Bundle getGroupInfo(String groupId) {
        Bundle args = createBaseBundle();
        args.putString(ExternalContract.PARAM_GROUP_ID, groupId);
        return callProvider(ExternalContract.METHOD_GET_GROUP_INFO, args);
    }

    public Bundle getSharedInt(int sharedValueId) {
        Bundle args = createBaseBundle();
        args.putInt(ExternalContract.PARAM_SHARED_VALUE_ID, sharedValueId);
        return callProvider(ExternalContract.METHOD_GET_SHARED_INT, args);
    }

    public Bundle getSharedString(int sharedValueId) {
        Bundle args = createBaseBundle();
        args.putInt(ExternalContract.PARAM_SHARED_VALUE_ID, sharedValueId);
        return callProvider(ExternalContract.METHOD_GET_SHARED_STRING, args);
    }

    public Bundle getSumOfSessionDurations(long sinceTimestamp) {
        Bundle args = createBaseBundle();
        args.putLong(ExternalContract.PARAM_SINCE_TIMESTAMP, sinceTimestamp);
        return callProvider(ExternalContract.METHOD_GET_SUM_OF_SESSION_DURATIONS, args);
    }

    public Bundle getTotalUnreadCount() {
        return callProvider(ExternalContract.METHOD_GET_TOTAL_UNREAD_COUNT, createBaseBundle());
    }

    /**
     * Reports installation through the diagnostics helper and never calls the provider, so it
     * works even when the provider is missing or the user is locked.
     */
    public Bundle isAppInstalled() {
        return CompanionEnvironmentDiagnostics.createIsAppInstalledBundle(context, companionAppIdentifier);
    }

    /**
     * Runs each check in turn and collects failures in errors instead of stopping, so later steps
     * still run. A first resolve excludes disabled components. If it finds nothing, a second
     * resolve includes them, which separates a missing provider from a disabled one and also reads
     * the component's runtime enabled setting. Package state is added next, then a real client
     * acquisition tests whether the provider can be reached.
     */
    private Bundle probeProviderInternal() {
        Bundle out = new Bundle();
        List<String> errors = new ArrayList<>();
        ProviderInfo pInfo;
        // Matching both direct-boot-aware and unaware components keeps resolution from being
        // filtered by the device's current encryption state.
        int base = PackageManager.MATCH_DIRECT_BOOT_AWARE
                | PackageManager.MATCH_DIRECT_BOOT_UNAWARE;
        try {
            logDebug("Probing provider (resolveContentProvider): authority=" + authority
                    + " flags=" + base);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pInfo = context.getPackageManager().resolveContentProvider(
                        authority,
                        PackageManager.ComponentInfoFlags.of(base)
                );
            } else {
                pInfo = context.getPackageManager()
                        .resolveContentProvider(authority, base);
            }
        } catch (Exception e) {
            pInfo = null;
            errors.add("resolveContentProvider failed: " + e.getMessage());
        }

        if (pInfo != null) {
            out.putBoolean("contentProviderFound", true);
            out.putBoolean("contentProviderEnabled", pInfo.enabled);
            // The first pass already found the provider, so the disabled-inclusive pass is not
            // run.
            out.putBoolean("contentProviderFoundWhenDisabled", false);
        } else {
            out.putBoolean("contentProviderFound", false);

            ProviderInfo disabledInfo = null;
            try {
                int flags = base | PackageManager.MATCH_DISABLED_COMPONENTS;
                logDebug("Probing provider (resolveContentProvider disabled): authority=" + authority
                        + " flags=" + flags);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    disabledInfo = context.getPackageManager().resolveContentProvider(
                            authority,
                            PackageManager.ComponentInfoFlags.of(flags)
                    );
                } else {
                    disabledInfo = context.getPackageManager()
                            .resolveContentProvider(authority, flags);
                }
            } catch (Exception e) {
                errors.add("resolveContentProvider(MATCH_DISABLED_COMPONENTS) failed: "
                        + e.getMessage());
            }

            if (disabledInfo != null) {
                out.putBoolean("contentProviderFoundWhenDisabled", true);
                out.putBoolean("contentProviderEnabled", disabledInfo.enabled);
                try {
                    // getComponentEnabledSetting gives the state set at runtime, which can differ
                    // from the manifest default reported in the enabled field.
                    ComponentName cn = new ComponentName(disabledInfo.packageName, disabledInfo.name);
                    int enabledSetting = context.getPackageManager().getComponentEnabledSetting(cn);
                    out.putString(
                            "contentProviderComponentEnabledSetting",
                            CompanionEnvironmentDiagnostics.enabledSettingToString(enabledSetting)
                    );
                } catch (Exception e) {
                    errors.add("getComponentEnabledSetting failed: " + e.getMessage());
                }
            } else {
                out.putBoolean("contentProviderFoundWhenDisabled", false);
            }
        }

        CompanionEnvironmentDiagnostics.addPackageStateToBundle(context, companionAppIdentifier, out);
        CompanionEnvironmentDiagnostics.addPackageEnabledSettingToBundle(context, companionAppIdentifier, out);

        boolean acquired = false;
        android.content.ContentProviderClient client = null;
        try {
            logDebug("Probing provider (acquireUnstableContentProviderClient): authority=" + authority);
            // An unstable client lets the provider's process die without taking this app down. It
            // is released in finally straight away because only the acquisition is being tested.
            client = context.getContentResolver().acquireUnstableContentProviderClient(authority);
            acquired = client != null;
            if (!acquired) {
                errors.add("acquireUnstableContentProviderClient returned null");
            }
        } catch (Exception e) {
            errors.add("acquireUnstableContentProviderClient failed: " + e.getMessage());
        } finally {
            if (client != null) {
                client.release();
            }
        }
        out.putBoolean("contentProviderClientAcquireSucceeded", acquired);

        // Failures are joined by newlines; for example, two failures give "resolveContentProvider
        // failed: x" and "acquireUnstableContentProviderClient returned null" on separate lines.
        if (!errors.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (String error  : errors) {
                if (sb.length() > 0) {
                    sb.append("\n");
                }
                sb.append(error);
            }
            out.putString("contentProviderProbeError", sb.toString());
        }
        return out;
    }

    private void logDebug(String message) {
        if (!this.enableDebugLogging) return;
        Log.d(TAG, message);
    }

    /**
     * Diagnostics are gathered before the decision so both outcomes carry them. On failure, putAll
     * copies every probe key over the error bundle, so a key present in both ends up with the
     * probe's value.
     */
    public Bundle probeProvider() {
        Bundle probe = probeProviderInternal();
        addProviderAuthoritiesToBundle(probe);
        CompanionEnvironmentDiagnostics.addDeviceInfoToBundle(context, probe);
        String probeError = getProbeErrorMessage(probe);
        if (probeError == null) {
            probe.putBoolean(ExternalContract.RESPONSE_SUCCESS, true);
            return probe;
        }
        Bundle errorBundle = InternalContract.errorBundle(
                "CannotFindTransport",
                probeError
        );
        errorBundle.putAll(probe);
        return errorBundle;
    }

    /**
     * Missing keys read as false. A provider found only when disabled components are included
     * still counts as not found. Example: found true, acquired false gives "Failed to probe
     * content provider for authority: com.example.app.provider.".
     */
    private String getProbeErrorMessage(Bundle probe) {
        boolean providerFound = probe.getBoolean("contentProviderFound", false);
        boolean clientAcquired = probe.getBoolean("contentProviderClientAcquireSucceeded", false);
        if (providerFound && clientAcquired) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("Failed to probe content provider for authority: ");
        sb.append(authority);
        sb.append(".");
        return sb.toString();
    }
}
