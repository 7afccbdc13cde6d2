/*
 * Returns the assets folder path for the activity Unity currently holds, or null when no activity
 * exists yet.
 */
package com.solrolor.assets.IO;

import android.app.Activity;

import com.solrolor.assets.SolrolorAssetsNativePackage;
import com.unity3d.player.UnityPlayer;

public class AndroidIoNativeLayer
{
    public static String getAssetsDirectoryPath()
    {
        Activity activity = UnityPlayer.currentActivity;

        if(activity == null)
        {
            return null;
        }

        return SolrolorAssetsNativePackage.getAssetsFolderPath(activity);
    }
}
