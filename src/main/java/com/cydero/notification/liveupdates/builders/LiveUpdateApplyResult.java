/*
 * Holds the outcome of applying a style to a notification builder: a success flag plus the names
 * of any missing remote assets. LiveUpdateBuilder.build copies those names into its own result.
 */
package com.cydero.notification.liveupdates.builders;

import android.text.TextUtils;

import java.util.Collections;
import java.util.List;

public final class LiveUpdateApplyResult {
    public final boolean success;
    public final List<String> missingRemoteAssets;

    public LiveUpdateApplyResult(boolean success, List<String> missingRemoteAssets) {
        this.success = success;
        this.missingRemoteAssets = missingRemoteAssets;
    }

    public static final LiveUpdateApplyResult FAILURE = new LiveUpdateApplyResult(false, Collections.emptyList());
    public static final LiveUpdateApplyResult SUCCESS = new LiveUpdateApplyResult(true, Collections.emptyList());

    /**
     * Wraps one name in a single-element list. A null or empty name yields the shared SUCCESS with
     * an empty list, so the list field is never null on this path.
     */
    public static LiveUpdateApplyResult successWithMissingRemoteAsset(String assetName) {
        if(TextUtils.isEmpty(assetName)) {
            return SUCCESS;
        }
        return successWithMissingRemoteAssets(Collections.singletonList(assetName));
    }

    public static LiveUpdateApplyResult successWithMissingRemoteAssets(List<String> missingRemoteAssets) {
        return new LiveUpdateApplyResult(true, missingRemoteAssets);
    }
}
