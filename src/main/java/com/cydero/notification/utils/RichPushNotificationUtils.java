/*
 * Builds the collapsed and expanded RemoteViews of a rich notification from a PayloadData: title
 * and body text, text and background colors, an optional title image that takes the place of the
 * title text, a background picture, a large icon and, for the expanded view only, a big picture.
 * Each image goes through setBitmapOnLayout, which first looks for a WebP already cached under the
 * app cache directory and serves it through a FileProvider URI. On a miss it downloads the image
 * with NotificationBitmapUtils, stores it, and falls back to putting the bitmap straight into the
 * views if storing fails. An image view is hidden when no bitmap could be set, and a text view is
 * hidden when its text is empty. Both layouts are updated together through arrays of RemoteViews,
 * with view ids passed in by the caller.
 */
package com.cydero.notification.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.cydero.notification.models.PayloadData;
import com.cydero.notification.models.RichPushData;
import com.cydero.sdk.notification.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class RichPushNotificationUtils {
    /**
     * Side bound in dp for the background picture; it is also the width bound of the title image
     * and the base for the big picture bounds.
     */
    private static final int MAX_BACKGROUND_SIDE_DP = 300;
    private static final int MAX_LARGE_ICON_SIDE_DP = 40;
    private static final int MAX_TITLE_IMAGE_HEIGHT_DP = 18;
    /**
     * Subfolder of getCacheDir() used both for lookups and for writes, so renaming it means files
     * written under the old name are never found again.
     */
    private static final String RICH_PUSH_CACHE_FOLDER = "solrolor_notification_cache";
    /**
     * Appended to the package name to form the FileProvider authority, which has to match a
     * provider the app declares for getUriForFile to succeed.
     */
    private static final String FILE_PROVIDER_AUTHORITY_SUFFIX = ".notification.fileprovider";

    /**
     * All steps share one try block, so an exception in any step, such as a null RichPushData,
     * skips every later step while keeping what was already set.
     */
    private static void configureCommonLayouts(Context context, RemoteViews[] layouts, PayloadData notificationPayload,
                                               int idTitleText, int idBodyText, int idImageTop, int idImageBottom,
                                               int idLayoutRoot, int idBackgroundBigPicture, int idLargeIcon) {
        try {
            setTextOnLayout(layouts, idTitleText, notificationPayload.getTitle());
            setTextOnLayout(layouts, idBodyText, notificationPayload.getBody());

            RichPushData richPushData = notificationPayload.getRichPushData();
            setTextsColor(layouts, idTitleText, idBodyText, richPushData.getTextColor());
            // Runs after setTextOnLayout because it sets the title text visibility again, hiding
            // the title text when a title image is shown.
            setTitleImage(
                context, layouts, idImageTop, idImageBottom, idTitleText, richPushData.getTitleUrl(),
                richPushData.isTitleImageBottom()
            );
            setBitmapOnLayout(
                context, layouts, idBackgroundBigPicture, richPushData.getBackgroundUrl(),
                MAX_BACKGROUND_SIDE_DP, MAX_BACKGROUND_SIDE_DP, false
            );
            setBackgroundColor(layouts, idLayoutRoot, richPushData.getBackgroundColor());
            // The large icon keeps transparency, so its cache file name ends in A rather than the
            // background's N, even for the same URL.
            setBitmapOnLayout(
                context, layouts, idLargeIcon, notificationPayload.getLargeIconUrl(),
                MAX_LARGE_ICON_SIDE_DP, MAX_LARGE_ICON_SIDE_DP, true
            );
        } catch (Exception e) {
            Log.w("[NOTIFICATION-SDK]", "Exception creating rich push notification: %s", e);
        }
    }

    /**
     * Only the expanded layout gets the big picture, and its view visibility is set here alone.
     */
    private static void configureExpandedLayout(Context context, RemoteViews remoteViewsExpanded, PayloadData notificationPayload,
                                                int idBigPicture) {
        // Big picture is bounded to 192dp high and 384dp wide
        setBitmapOnLayout(
            context, new RemoteViews[]{remoteViewsExpanded}, idBigPicture, notificationPayload.getBigPictureUrl(),
            MAX_BACKGROUND_SIDE_DP / 2 + 42, MAX_BACKGROUND_SIDE_DP + 84, true
        );
    }

    /**
     * Returns the collapsed layout as first and the expanded layout as second; packageName must
     * name the package that holds the rich_notification layouts.
     */
    public static Pair<RemoteViews, RemoteViews> createCustomLayoutViews(Context context, String packageName, PayloadData notificationPayload) {
        RemoteViews remoteViewsCollapsed = new RemoteViews(packageName, R.layout.rich_notification_collapsed);
        RemoteViews remoteViewsExpanded = new RemoteViews(packageName, R.layout.rich_notification_expanded);

        configureCommonLayouts(
            context, new RemoteViews[]{remoteViewsCollapsed, remoteViewsExpanded},
            notificationPayload, R.id.solrolorNotificationTitleText, R.id.solrolorNotificationBodyText,
            R.id.solrolorNotificationTopTitleImage, R.id.solrolorNotificationBotTitleImage,
            R.id.solrolorNotificationRootLayout, R.id.solrolorNotificationBackground, R.id.solrolorNotificationLargeIcon
        );
        // Runs after the common setup and outside its try block.
        configureExpandedLayout(context, remoteViewsExpanded, notificationPayload, R.id.solrolorNotificationBigPicture);

        return Pair.create(remoteViewsCollapsed, remoteViewsExpanded);
    }

    private static String getAuthorityForContext(Context context) {
        return context.getPackageName() + FILE_PROVIDER_AUTHORITY_SUFFIX;
    }

    /**
     * A hit is decided by the file name alone, so any file with that name is served without
     * checking its size or content.
     */
    private static @Nullable Uri getExistingBitmapInCache(Context context, String filename) {
        File cacheDirectory = context.getCacheDir();
        // cacheDirectory isn't marked @Nullable, but it may return null: handle defensively
        if (cacheDirectory == null) {
            Log.d("[NOTIFICATION-SDK]", "Cache directory is null.");
            return null;
        }
        File richPushCacheFolder = new File(cacheDirectory, RICH_PUSH_CACHE_FOLDER);
        if (!richPushCacheFolder.exists()) {
            return null;
        }

        File bitmapFile = new File(richPushCacheFolder, filename);
        if (!bitmapFile.exists()) {
            return null;
        }

        return FileProvider.getUriForFile(context, getAuthorityForContext(context), bitmapFile);
    }

    /**
     * Builds a cache file name from the URL plus the size bounds and the transparency flag, so
     * each variant of one URL gets its own file. For example, the large icon gives 32 hex digits
     * followed by _40w_40h_A.webp. Width comes before height in the name, the reverse of the
     * parameter order.
     */
    public static String getFilenameForUrl(String url, int maxHeight, int maxWidth, boolean withTransparency, String extension) {
        String filenamePrefix;
        try {
            byte[] imageUrlHash = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();

            for (byte b : imageUrlHash) {
                // Masking with 0xFF turns the signed byte into 0..255, so -1 gives "ff". A single
                // digit gets a leading zero, so 10 gives "0a", and the prefix is always 32
                // characters.
                String hexStr = Integer.toHexString(0xFF & b);
                if (hexStr.length() == 1) {
                    sb.append('0');
                }
                sb.append(hexStr);
            }

            filenamePrefix = sb.toString();
        } catch (Throwable t) {
            Log.w("[NOTIFICATION-SDK]", String.format("Failed to get filename for %s. Falling back to standard solution | %s", url, t));
            // Fallback when hashing fails: every character that is not a letter or digit becomes
            // an underscore, so a/b.png becomes a_b_png.
            filenamePrefix = url.replaceAll("[^a-zA-Z0-9]", "_");
        }
        String transparencyFlag = withTransparency ? "A" : "N";
        return filenamePrefix + "_" + maxWidth + "w_" + maxHeight + "h_" + transparencyFlag + "." + extension;
    }

    /**
     * An unparseable color makes Color.parseColor throw, which is logged here, and the root keeps
     * its layout background.
     */
    private static void setBackgroundColor(RemoteViews[] layouts, int idLayoutRoot, String backgroundColor) {
        try {
            if (!TextUtils.isEmpty(backgroundColor)) {
                int backgroundColorParsed = Color.parseColor(backgroundColor);
                for (RemoteViews layout : layouts) {
                    layout.setInt(idLayoutRoot, "setBackgroundColor", backgroundColorParsed);
                }
            }
        } catch (Exception e) {
            Log.w("[NOTIFICATION-SDK]", String.format("Failed to configure rich notification background color: %s", e));
        }
    }

    /**
     * Returns whether an image was set and makes the view visible or GONE to match. An empty or
     * null URL skips both the cache and the download.
     */
    private static boolean setBitmapOnLayout(Context context, RemoteViews[] layouts, int idImageView, String imageUrl,
                                             int maxHeight, int maxWidth, boolean withTransparency) {
        boolean hasBitmap = true;
        if (TextUtils.isEmpty(imageUrl)) {
            hasBitmap = false;
        } else {
            // Matches the WebP format that storeBitmapInCache writes, so files written there are
            // found again by name.
            String extension = "webp";
            String filename = getFilenameForUrl(imageUrl, maxHeight, maxWidth, withTransparency, extension);
            // The && short-circuits, so a download happens only when the cache lookup misses.
            if (!setBitmapOnLayoutWithExistingFile(context, layouts, idImageView, filename) &&
                !setBitmapOnLayoutWithDownloadedBitmap(
                    context, layouts, idImageView, filename,
                    imageUrl, maxHeight, maxWidth, withTransparency
                )
            ) {
                hasBitmap = false;
            }
        }

        setViewVisibleInRemoteViews(layouts, idImageView, hasBitmap);

        return hasBitmap;
    }

    private static boolean setBitmapOnLayoutWithDownloadedBitmap(Context context, RemoteViews[] layouts, int idImageView, String filename,
                                                                 String imageUrl, int maxHeight, int maxWidth, boolean withTransparency) {
        Bitmap bitmap = NotificationBitmapUtils.getBitmapFromUrlWithMaxDp(context, imageUrl, maxWidth, maxHeight, withTransparency);
        if (bitmap == null) {
            return false;
        } else {
            // Prefers a cached file URI; if storing fails, the bitmap itself is placed in the
            // views, which always succeeds.
            return setBitmapOnLayoutWithStoredBitmap(context, layouts, idImageView, filename, imageUrl, bitmap) ||
                    setBitmapOnLayoutWithInMemoryBitmap(layouts, idImageView, bitmap);
        }
    }

    private static boolean setBitmapOnLayoutWithExistingFile(Context context, RemoteViews[] layouts, int idImageView, String filename) {
        Uri bitmapUri = getExistingBitmapInCache(context, filename);
        if (bitmapUri != null) {
            for (RemoteViews layout : layouts) {
                layout.setImageViewUri(idImageView, bitmapUri);
            }
            return true;
        }
        return false;
    }

    /**
     * Always returns true, so once a bitmap has been downloaded the image is shown.
     */
    private static boolean setBitmapOnLayoutWithInMemoryBitmap(RemoteViews[] layouts, int idImageView, Bitmap bitmap) {
        for (RemoteViews layout : layouts) {
            layout.setImageViewBitmap(idImageView, bitmap);
        }
        return true;
    }

    private static boolean setBitmapOnLayoutWithStoredBitmap(Context context, RemoteViews[] layouts, int idImageView, String filename,
                                                             String imageUrl, Bitmap bitmap) {
        // A null URI means the write failed and was already logged inside storeBitmapInCache.
        Uri bitmapUri = storeBitmapInCache(context, filename, imageUrl, bitmap);

        if (bitmapUri != null) {
            for (RemoteViews layout : layouts) {
                layout.setImageViewUri(idImageView, bitmapUri);
            }
            return true;
        }
        return false;
    }

    /**
     * Null and empty text are treated alike: the view is set to GONE and its text is left
     * unchanged.
     */
    private static void setTextOnLayout(RemoteViews[] layouts, int idTextView, String text) {
        boolean hasText = !TextUtils.isEmpty(text);

        setViewVisibleInRemoteViews(layouts, idTextView, hasText);

        if (hasText) {
            for (RemoteViews layout : layouts) {
                layout.setTextViewText(idTextView, text);
            }
        }
    }

    /**
     * Parses once and applies the same color to both the title and body in every layout.
     */
    private static void setTextsColor(RemoteViews[] layouts, int idTitleText, int idBodyText, String textColor) {
        // null keeps the theme colors.
        Integer textColorParsed = null;
        try {
            // Color.parseColor takes forms like #RRGGBB or #AARRGGBB; on an invalid value it
            // throws, and the caught exception leaves textColorParsed null.
            textColorParsed = !TextUtils.isEmpty(textColor) ? Color.parseColor(textColor) : null;
        } catch (Exception e) {
            Log.w("[NOTIFICATION-SDK]", "Unable to parse Text Color field, using theme colors " + e);
        }

        if (textColorParsed != null) {
            for (RemoteViews layout : layouts) {
                layout.setTextColor(idTitleText, textColorParsed);
                layout.setTextColor(idBodyText, textColorParsed);
            }
        }
    }

    /**
     * Picks the top or bottom image view and sets all three views explicitly, because
     * setBitmapOnLayout only sets the visibility of the view it loads into. With placeAtBottom
     * true and a loaded image, only the bottom image is visible. With no URL, both images are
     * hidden and the title text is shown.
     */
    private static void setTitleImage(Context context, RemoteViews[] layouts, int idImageTop, int idImageBottom,
                                      int idTitleText, String imageUrl, boolean placeAtBottom) {
        int targetImageView = placeAtBottom ? idImageBottom : idImageTop;

        boolean showImageBottom = false;
        boolean showImageTop = false;
        boolean showTitleText = false;
        try {
            // The title image is bounded to 18dp high and 300dp wide, without transparency.
            boolean hasBitmapOnSelectedLayout = setBitmapOnLayout(
                context, layouts, targetImageView, imageUrl, MAX_TITLE_IMAGE_HEIGHT_DP,
                MAX_BACKGROUND_SIDE_DP, false
            );
            showImageBottom = placeAtBottom && hasBitmapOnSelectedLayout;
            showImageTop = !placeAtBottom && hasBitmapOnSelectedLayout;
            showTitleText = !hasBitmapOnSelectedLayout;
        } catch (Exception e) {
            Log.w("[NOTIFICATION-SDK]", String.format("Failed to configure rich notification images: %s", e));
        }

        setViewVisibleInRemoteViews(layouts, idImageBottom, showImageBottom);
        setViewVisibleInRemoteViews(layouts, idImageTop, showImageTop);
        setViewVisibleInRemoteViews(layouts, idTitleText, showTitleText);
    }

    private static void setViewVisibleInRemoteViews(RemoteViews[] layouts, int viewId, boolean shouldSetViewAsVisible) {
        for (RemoteViews layout : layouts) {
            layout.setViewVisibility(viewId, shouldSetViewAsVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Writes the bitmap as WebP at quality 100 into the cache subfolder and returns a FileProvider
     * content URI. Any failure along the way is logged and returns null.
     */
    private static @Nullable Uri storeBitmapInCache(Context context, String filename, String url, Bitmap bitmap) {
        try {
            File cacheDirectory = context.getCacheDir();
            // cacheDirectory isn't marked @Nullable, but it may return null: handle defensively
            if (cacheDirectory == null) {
                Log.d("[NOTIFICATION-SDK]", "Cache directory is null.");
                return null;
            }
            File richPushCacheFolder = new File(cacheDirectory, RICH_PUSH_CACHE_FOLDER);
            // mkdirs is tried only when the folder is missing; if it also fails, the IOException
            // goes to the outer catch and gives null.
            if (!richPushCacheFolder.exists() && !richPushCacheFolder.mkdirs()) {
                throw new IOException("Failed to create cache directory: " + RICH_PUSH_CACHE_FOLDER);
            }

            // WEBP_LOSSY exists from API 30 (R), and the older WEBP constant is used below it.
            Bitmap.CompressFormat compressFormat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ?
                Bitmap.CompressFormat.WEBP_LOSSY : Bitmap.CompressFormat.WEBP;

            File bitmapFile = new File(richPushCacheFolder, filename);
            // A file that was not fully written is deleted, so no broken image stays in the cache.
            try (FileOutputStream outputStream = new FileOutputStream(bitmapFile)) {
                // compress returns false rather than throwing when it cannot encode, so that case
                // is turned into an exception to reach the cleanup below.
                if (!bitmap.compress(compressFormat, 100, outputStream)) {
                    throw new IOException("Failed to compress bitmap: " + filename);
                }
                outputStream.flush();
            } catch (Throwable e) {
                bitmapFile.delete();
                throw e;
            }

            return FileProvider.getUriForFile(context, getAuthorityForContext(context), bitmapFile);
        } catch (Throwable e) {
            Log.w("[NOTIFICATION-SDK]", String.format("Failed to store bitmap in cache: %s | %s", url, e));
            return null;
        }
    }
}
