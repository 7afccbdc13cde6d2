package com.cydero.tophat.ogopogo;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

/**
 * Helper class for checking if URLs can be opened in the companion app.
 */
public class AppLinkHelper {
    private static final String TAG = "AppLinkHelper";

    private final Context context;
    private final String companionAppPackage;
    private final boolean enableDebugLogging;

    public AppLinkHelper(Context context, String companionAppPackage, boolean enableDebugLogging) {
        this.context = context;
        this.companionAppPackage = companionAppPackage;
        this.enableDebugLogging = enableDebugLogging;
    }

    private void logDebug(String message) {
        if (enableDebugLogging) {
            Log.d(TAG, message);
        }
    }

    /**
     * Checks if the given URL can be opened in the companion app.
     *
     * @param url The URL to check.
     * @return true if the URL would be opened in the companion app, false otherwise.
     */
    public boolean wouldOpenInCompanionApp(String url) {
        if (url == null || url.isEmpty()) {
            logDebug("wouldOpenInCompanionApp: URL is null or empty");
            return false;
        }

        if (companionAppPackage == null || companionAppPackage.isEmpty()) {
            logDebug("wouldOpenInCompanionApp: Companion app package is null or empty");
            return false;
        }

        try {
            // Create an intent to view the URL
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // BROWSABLE limits the match to activities that accept links opened from a browser,
            // the way a clicked link resolves.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);

            // Resolve the intent to see which app would handle it
            final PackageManager pm = context.getPackageManager();
            final ResolveInfo resolved;
            // The ResolveInfoFlags overload exists from API 33, and the int overload is deprecated
            // there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                resolved = pm.resolveActivity(intent, PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY));
            } else {
                resolved = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            }

            // A null result means nothing can handle the URL.
            if (resolved == null) {
                logDebug("wouldOpenInCompanionApp: No activity found to handle URL: " + url);
                return false;
            }

            // When several apps match and none is the default, the result is the system chooser.
            // Its package differs from the companion's, so the answer is false.
            String resolvedPackage = resolved.activityInfo.packageName;
            logDebug("wouldOpenInCompanionApp: URL " + url + " would be handled by: " + resolvedPackage);

            boolean isCompanionApp = companionAppPackage.equals(resolvedPackage);
            logDebug("wouldOpenInCompanionApp: Is companion app? " + isCompanionApp);
            return isCompanionApp;

        } catch (Exception e) {
            logDebug("wouldOpenInCompanionApp: Exception checking URL: " + e.getMessage());
            return false;
        }
    }
}
