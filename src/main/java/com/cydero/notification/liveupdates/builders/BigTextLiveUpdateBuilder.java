package com.cydero.notification.liveupdates.builders;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.util.Log;

import androidx.core.graphics.drawable.IconCompat;

import com.cydero.notification.liveupdates.RemoteAssetIconResult;
import com.cydero.notification.liveupdates.RemoteAssetsUtils;
import com.cydero.notification.models.LiveUpdateData;

import java.util.Objects;

import p3.IconHelper;

import w.BigTextStyle;
import w.NotificationBuilder;

/**
 * Live update style that shows the whole body as big text and, when an icon can be resolved, a
 * large icon.
 */
public class BigTextLiveUpdateBuilder extends LiveUpdateBuilder {
    /**
     * Never returns failure. A missing icon is only logged, and a missing remote asset still gives
     * success, carrying the remote name so it can be reported.
     */
    @Override
    public LiveUpdateApplyResult tryApplyStyleBuilder(NotificationBuilder builder, Context context, LiveUpdateData data) {
        BigTextStyle bigTextStyle = new BigTextStyle();
        // The body is capped by limitCharSequenceLength, the same as the title in the common
        // builder.
        bigTextStyle.bigText = NotificationBuilder.limitCharSequenceLength(data.getBody());
        builder.setStyle(bigTextStyle);

        // Set the largeIcon if supplied
        String remoteIconName = data.getLargeIconRemoteName();
        String defaultIconName = data.getLargeIconName();
        // The remote name is tried before the default name, and the result also flags whether the
        // remote asset was absent.
        RemoteAssetIconResult iconResult = RemoteAssetsUtils.tryGetRemoteAssetIcon(context, remoteIconName, defaultIconName);
        Icon icon = iconResult.icon;


        if (icon != null) {
            PorterDuff.Mode mode = IconCompat.DEFAULT_TINT_MODE;
            IconCompat tintable;
            // Converts the platform Icon into an IconCompat, since builder.largeIcon holds the
            // compat type.
            switch (IconHelper.getType(icon)) {
                case Icon.TYPE_RESOURCE:
                    String resPackage = IconHelper.getResPackage(icon);
                    // Resource icons keep both the id and the package, so they resolve against the
                    // package that owns them.
                    tintable = IconCompat.createWithResource(IconHelper.getResId(icon), resPackage);
                    break;
                case Icon.TYPE_URI:
                    Uri uri1 = IconHelper.getUri(icon);
                    // A URI icon without a URI throws here, and nothing in build() catches it.
                    Objects.requireNonNull(uri1);
                    String packageName1 = uri1.toString();
                    Objects.requireNonNull(packageName1);
                    tintable = new IconCompat(4);
                    tintable.obj = packageName1;
                    break;
                case Icon.TYPE_URI_ADAPTIVE_BITMAP:
                    Uri uri = IconHelper.getUri(icon);
                    Objects.requireNonNull(uri);
                    String packageName = uri.toString();
                    Objects.requireNonNull(packageName);
                    tintable = new IconCompat(6);
                    tintable.obj = packageName;
                    break;
                default:
                    // Any other type is wrapped as it is, with the platform Icon held in obj.
                    tintable = new IconCompat(-1);
                    tintable.obj = icon;
            }
            builder.largeIcon = tintable;
        } else if (defaultIconName != null) {
            // Only a warning when a default was named, since having no default at all is logged at
            // debug level.
            Log.w("[NOTIFICATION-SDK]", "Large icon default '" + defaultIconName + "' could not be loaded");
        } else {
            Log.d("[NOTIFICATION-SDK]", "Large icon default has not been set");
        }

        LiveUpdateApplyResult apply = LiveUpdateApplyResult.SUCCESS;
        // When remoteIconName is empty, successWithMissingRemoteAsset returns plain SUCCESS.
        if(iconResult.isRemoteAssetMissing) {
            apply = LiveUpdateApplyResult.successWithMissingRemoteAsset(remoteIconName);
        }

        return apply;
    }


}
