/*
 * Fills a live-update notification builder with big-text style: the body becomes the expanded
 * text, and a large icon is set when one loads from a remote asset name or a default name. The
 * result always reports success, and it names the remote asset when the icon lookup flags that
 * asset as missing.
 */
package com.cydero.notification.liveupdates.builders;

import android.content.Context;
import android.graphics.drawable.Icon;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.cydero.notification.liveupdates.RemoteAssetIconResult;
import com.cydero.notification.liveupdates.RemoteAssetsUtils;
import com.cydero.notification.models.LiveUpdateData;

public class BigTextLiveUpdateBuilder extends LiveUpdateBuilder {
    @Override
    public LiveUpdateApplyResult tryApplyStyleBuilder(NotificationCompat.Builder builder, Context context, LiveUpdateData data) {
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(data.getBody());
        builder.setStyle(bigTextStyle);

        // Set the largeIcon if supplied
        String remoteIconName = data.getLargeIconRemoteName();
        String defaultIconName = data.getLargeIconName();
        RemoteAssetIconResult iconResult = RemoteAssetsUtils.tryGetRemoteAssetIcon(context, remoteIconName, defaultIconName);
        Icon icon = iconResult.icon;


        if (icon != null) {
            builder.setLargeIcon(icon);
        } else if (defaultIconName != null) {
            Log.w("[NOTIFICATION-SDK]", "Large icon default '" + defaultIconName + "' could not be loaded");
        } else {
            Log.d("[NOTIFICATION-SDK]", "Large icon default has not been set");
        }

        LiveUpdateApplyResult apply = LiveUpdateApplyResult.SUCCESS;
        // A missing remote asset still counts as success. successWithMissingRemoteAsset falls back
        // to plain SUCCESS when the remote name is null or empty.
        if(iconResult.isRemoteAssetMissing) {
            apply = LiveUpdateApplyResult.successWithMissingRemoteAsset(remoteIconName);
        }

        return apply;
    }


}
