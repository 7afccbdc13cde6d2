package com.solrolor.assets;

import android.content.Context;

import java.io.File;

public final class SolrolorAssetsNativePackage
{
    private static final String PACKAGE_FOLDER = "com.solrolor.sdk.assets";

    private static final String ASSETS_FOLDER = "SolrolorAssets";

    private SolrolorAssetsNativePackage()
    {

    }

    /**
     * Builds the path <filesDir>/com.solrolor.sdk.assets/SolrolorAssets. It only computes the path
     * and creates nothing on disk.
     */
    public static String getAssetsFolderPath(Context context)
    {
        File nativePackageFolder = new File(context.getFilesDir(), PACKAGE_FOLDER);
        File assetsFolder = new File(nativePackageFolder, ASSETS_FOLDER);

        return assetsFolder.getAbsolutePath();
    }
}
