package com.cydero.notification.liveupdates;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solrolor.assets.SolrolorAssetsNativePackage;

import java.io.File;

/**
 * Utility functions for working with remote assets downloaded into the local assets folder
 * (managed by SolroLor assets), and for resolving bundled drawable resources as an
 * offline fallback.
 *
 * <p>Remote assets are expected to be present on disk (typically under the folder returned by
 * {@link SolrolorAssetsNativePackage#getAssetsFolderPath(Context)}). If an asset name does not
 * include an extension, a {@code .png} fallback is attempted, then the raw name.</p>
 */
public class RemoteAssetsUtils {
    /**
     * Attempts to load a {@link Bitmap} for the given remote asset name.
     * 
     * <p><b>Resolution order (Remote → Bundled):</b></p>
     * <ol>
     *   <li>Tries to load the remote asset from the local assets folder</li>
     *   <li>If remote asset not found and drawableResourceName is provided, falls back to bundled drawable</li>
     * </ol>
     *
     * @param context Context used to access resources and the assets folder path.
     * @param remoteAssetName Asset name to resolve from remote assets.
     * @param drawableResourceName Drawable resource name to use as fallback if remote asset is not found.
     * @return The decoded bitmap if found from either source, otherwise {@code null}.
     */
    @Nullable
    public static Bitmap tryGetRemoteAssetBitmap(@NonNull Context context,
                                                  @Nullable String remoteAssetName,
                                                  @Nullable String drawableResourceName) {
        // Try remote asset first
        Bitmap bitmap = tryGetRemoteAssetBitmap(context, remoteAssetName);

        // A remote file wins even when a drawable name is also given.
        if (bitmap != null) {
            return bitmap;
        }

        // Fall back to bundled drawable if remote asset not found
        if (TextUtils.isEmpty(drawableResourceName)) {
            return null;
        }

        // getResourceIdFromDrawable returns 0 for an unknown name, and that id goes straight to
        // decodeResource.
        int resourceId = getResourceIdFromDrawable(context, drawableResourceName);

        return BitmapFactory.decodeResource(context.getResources(), resourceId);
    }

    /**
     * Checks whether the file name (not the full path) has an extension, that is a
     * {@code .} character that is neither the first nor the last character of the name.
     *
     * @param file The file to check for an extension.
     * @return {@code true} if the file name has an extension, {@code false} otherwise.
     */
    private static boolean hasExtension(@NonNull File file) {
        String name = file.getName();
        int idx = name.lastIndexOf('.');
        // "icon.png" is true. ".png", "icon." and "icon" are false. "v1.2" is true, so no .png is
        // tried for it.
        return idx > 0
                && idx < name.length() - 1;
    }

    /**
     * Attempts to locate a {@link File} for the given remote asset name.
     * <p>
     * Asset names can be written with or without an extension. If no extension is present,
     * a {@code .png} fallback is attempted. If it is missing, the raw name
     * is resolved as a last attempt.
     *
     * @param context Context used to access the assets folder.
     * @param name Asset name to find (with or without extension).
     * @return The resolved asset file, or {@code null} if no matching file exists.
     */
    @Nullable
    static private File tryGetRemoteAssetFile(@NonNull Context context, @NonNull String name) {
        // Surrounding whitespace is dropped, and a blank name resolves to nothing.
        name = name.trim();
        if (name.isEmpty()) {
            return null;
        }

        String assetsFolder = SolrolorAssetsNativePackage.getAssetsFolderPath(context);

        // A name that already has an extension is checked exactly as given.
        File file = new File(assetsFolder, name); // If it has extension
        // For a bare name such as "badge", badge.png is preferred and the bare file "badge" is the
        // last attempt.
        if (!hasExtension(file)) {
            File asPng = new File(assetsFolder, name + ".png");
            // If it doesn't have extension, try first to use the extension .png, then try the asset without extension
            if (asPng.isFile()) {
                file = asPng;
            }
        }

        // Try the file whatever the filename is if .png doesn't work
        if (file.isFile()) {
            // isFile rejects directories as well as missing paths.
            return file;
        }

        return null;
    }

    /**
     * Attempts to load a {@link Bitmap} for the given remote asset name from the local assets folder.
     *
     * @param context Context used to access the assets folder.
     * @param remoteAssetName Asset name to locate (with or without extension).
     * @return The decoded bitmap if found, otherwise {@code null}.
     */
    @Nullable
    public static Bitmap tryGetRemoteAssetBitmap(@NonNull Context context, @Nullable String remoteAssetName) {
        if (TextUtils.isEmpty(remoteAssetName)) {
            return null;
        }

        File resolvedFile = tryGetRemoteAssetFile(context, remoteAssetName);

        if (resolvedFile == null) {
            return null;
        }

        // decodeFile returns null when the file is not a decodable image.
        return BitmapFactory.decodeFile(resolvedFile.getAbsolutePath());
    }

    /**
     * Attempts to load a {@link Icon} for a given asset name.
     * <p>
     * The asset name should exist inside the assets folder or solrolor assets. If the file extension is missing
     * the .png extension will be appended, if the file still can't be found, then its filename always be used to verify
     * if it exists.
     * <p>
     *
     * @param context Context used to access storage.
     * @param imageName Asset name to locate in local storage.
     * @return The decoded icon if found, otherwise {@code null}.
     */
    @Nullable
    static public Icon tryGetRemoteAssetIcon(@NonNull Context context, @NonNull String imageName) {
        if (TextUtils.isEmpty(imageName)) {
            return null;
        }

        File resolvedIconFile = tryGetRemoteAssetFile(context, imageName);

        if (resolvedIconFile == null) {
            return null;
        }

        Bitmap bitmap = BitmapFactory.decodeFile(resolvedIconFile.getAbsolutePath());
        // A file that exists but does not decode is treated as not found.
        if (bitmap == null) {
            return null;
        }

        return Icon.createWithBitmap(bitmap);
    }

    /**
     * Attempts to load an {@link Icon} for the given remote asset name.
     * 
     * <p><b>Resolution order (Remote → Bundled):</b></p>
     * <ol>
     *   <li>Tries to load the remote asset from local storage</li>
     *   <li>If remote asset not found and drawableResourceName is provided, falls back to bundled drawable</li>
     * </ol>
     * <p>
     * Returns a result object containing the resolved icon (remote or bundled) and a flag
     * indicating whether the remote asset was missing.
     * <p>
     *
     * @param context Context used to access storage and resources.
     * @param imageName Asset name to resolve from remote storage.
     * @param drawableResourceName Drawable resource name to use as fallback if remote asset is not found.
     * @return {@link RemoteAssetIconResult} containing the icon (if found), and flag indicating if remote asset was missing.
     */
    @NonNull
    static public RemoteAssetIconResult tryGetRemoteAssetIcon(@NonNull Context context, @Nullable String imageName, @Nullable String drawableResourceName) {
        // Starts true whenever a name was given and is cleared only when the remote icon loads. An
        // empty name leaves it false.
        boolean remoteAssetMissing = !TextUtils.isEmpty(imageName);
        
        // Try remote asset first
        if (remoteAssetMissing) {
            Icon remoteIcon = tryGetRemoteAssetIcon(context, imageName);
            if (remoteIcon != null) {
                return new RemoteAssetIconResult(remoteIcon, false);
            }
        }

        // Without a drawable name the result carries no icon.
        if (TextUtils.isEmpty(drawableResourceName)) {
            return new RemoteAssetIconResult(null, remoteAssetMissing);
        }

        int resourceId = getResourceIdFromDrawable(context, drawableResourceName);

        // 0 means no drawable of that name, so Icon.createWithResource is never called with it.
        if (resourceId == 0) {
            return new RemoteAssetIconResult(null, remoteAssetMissing);
        }

        // Bundled fallback. The flag still reports whether the remote asset was missing.
        Icon icon = Icon.createWithResource(context, resourceId);

        return new RemoteAssetIconResult(icon, remoteAssetMissing);
    }

    /**
     * Resolves a drawable resource ID by its resource name.
     *
     * @param context Context used to access resources and package name.
     * @param resourceName Drawable resource name to resolve.
     * @return The resource ID if found, otherwise {@code 0}.
     */
    static private int getResourceIdFromDrawable(@NonNull Context context, @NonNull String resourceName) {
        Resources resources = context.getResources();
        String packageName = context.getPackageName();

        return resources.getIdentifier(
                resourceName,
                "drawable",
                packageName
        );
    }
}
