package com.cydero.notification.liveupdates;

import android.graphics.drawable.Icon;

import androidx.annotation.Nullable;

/**
 * Result holder for remote asset icon resolution.
 * Contains the resolved icon and indicates whether the remote asset was specified but missing.
 */
public final class RemoteAssetIconResult {
    /**
     * Null when neither the remote asset nor the bundled drawable resolved.
     */
    @Nullable
    public final Icon icon;
    /**
     * True only when a non-empty asset name was given but could not be loaded from disk, even if a
     * bundled icon was found.
     */
    public final boolean isRemoteAssetMissing;

    public RemoteAssetIconResult(@Nullable Icon icon, boolean isRemoteAssetMissing) {
        this.icon = icon;
        this.isRemoteAssetMissing = isRemoteAssetMissing;
    }
}
