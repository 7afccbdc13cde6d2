/*
 * Downloads remote images and decodes them into bitmaps sized for notifications. Each load fetches
 * the URL twice: once with inJustDecodeBounds to read the dimensions, then again with a power-of-2
 * inSampleSize derived from those dimensions and the target size. The decoded bitmap is then
 * scaled either exactly to the target or, with scale off, to the original size halved until it
 * fits. Targets come from a 192 dp big picture height, from the platform large icon dimensions, or
 * from caller dp values. Download, decode and scaling failures are logged and yield null instead
 * of an exception.
 */
package com.cydero.notification.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NotificationBitmapUtils
{
    public static final int BIG_PICTURE_MAX_HEIGHT_DP = 192;

    /**
     * Calculates a power-of-2 scale factor for the given bitmap dimensions, so that the sampled
     * bitmap stays at least as large as the requested width and height.
     */
    private static int calculateInSampleSize(int originalWidth, int originalHeight, int reqWidth, int reqHeight)
    {
        // Non-positive dimensions are what the bounds pass leaves when the download or decode
        // failed, so 0 is returned to signal failure.
        if (originalHeight > 0 && originalWidth > 0)
        {
            if (originalHeight <= reqHeight && originalWidth <= reqWidth)
            {
                return 1;
            }

            // Half dimensions used for the power-of-2 search
            final int halfHeight = originalHeight / 2;
            final int halfWidth = originalWidth / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            int inSampleSize = 1;

            // Example: 1000x800 with a 200x100 request gives halves 500x400; the factor goes 1, 2,
            // 4 and stops when 500/4 falls below 200, so 4 decodes at 250x200, still at least the
            // request.
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }

            return inSampleSize;
        }
        else
        {
            Log.e("[NOTIFICATION-SDK]", "Original dimensions are incorrect - height: " + originalHeight + " width " + originalWidth);
            // getBitmapInSampleSize treats this 0 as failure and skips the second download.
            return 0;
        }
    }

    /**
     * Scales the original dimensions down to fit within the provided maximum dimensions while maintaining aspect ratio.
     */
    private static Pair<Integer, Integer> calculateMaxSizeThatFitsInside(Pair<Integer, Integer> originalDimensions,  // width & height
                                                                  Pair<Integer, Integer> maxDimensions)  // max width & height
    {
        // Both sides are halved together with integer division, so the result keeps roughly the
        // aspect ratio but may be well under the maximum: 1000x600 into 400x300 goes 500x300, then
        // 250x150.
        while (originalDimensions.first > maxDimensions.first || originalDimensions.second > maxDimensions.second) {
            originalDimensions = Pair.create(originalDimensions.first / 2, originalDimensions.second / 2);
        }
        return originalDimensions;
    }

    private static void closeStream(Closeable stream) throws IOException {
        if (stream != null) {
            stream.close();
        }
    }

    private static Bitmap downloadAndDecodeBitmapWithOptions(String remoteUrl, BitmapFactory.Options options) throws IOException
    {
        Bitmap bitmap = null;
        HttpURLConnection httpUrlConnection = null;
        InputStream inputStream = null;

        String exceptionString = "";
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        PrintStream originalErr = System.err;
        try
        {
            // System.err is redirected into a buffer so that stream errors printed during decoding
            // can be inspected below; the finally block restores the original stream.
            System.setErr(new PrintStream(byteArrayOutputStream));

            URL url = new URL(remoteUrl);
            httpUrlConnection = (HttpURLConnection) url.openConnection();
            httpUrlConnection.connect();
            inputStream = httpUrlConnection.getInputStream();

            // A non-success status usually makes getInputStream throw first, so such responses
            // mostly end in the catch block rather than this check.
            final int httpStatusCode = httpUrlConnection.getResponseCode();
            if (httpStatusCode == HttpURLConnection.HTTP_OK) {
                bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                exceptionString = byteArrayOutputStream.toString();
                // If the captured output shows the body ended early, the partly decoded bitmap is
                // discarded and null is returned.
                if (exceptionString.contains("java.net.ProtocolException: unexpected end of stream"))
                {
                    bitmap = null;
                }

            } else {
                Log.e("[NOTIFICATION-SDK]", "Connection response code different from HTTP_OK: " + httpStatusCode + " downloading the image " + remoteUrl);
            }
        }
        catch (Exception e)
        {
            Log.e("[NOTIFICATION-SDK]", "Error decoding downloaded image the image " + remoteUrl, e);
        }
        finally {
            // Cleanup runs on every path; System.err is restored last so stream closing happens
            // while output is still captured.
            closeStream(inputStream);
            closeStream(byteArrayOutputStream);
            if (httpUrlConnection != null) {
                httpUrlConnection.disconnect();
            }
            System.setErr(originalErr);
        }

        // Captured output is set only after a 200 response, and is logged after System.err has
        // been restored.
        if (!TextUtils.isEmpty(exceptionString))
        {
            Log.e("[NOTIFICATION-SDK]", exceptionString);
        }
        return bitmap;
    }

    /**
     * Converts a dimension in dp units to its corresponding value in px units.
     */
    private static int dpToPx(Context context, int dp) {
        final float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before Math.round rounds up an extra half pixel: 192 dp at density 2.0 gives
        // 384.5, which rounds to 385.
        return Math.round(dp * density + 0.5f);
    }

    public static Bitmap getBigPictureFromUrl(Context context, String imageAssetUrl)
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        final int maxHeight = dpToPx(context, BIG_PICTURE_MAX_HEIGHT_DP);
        // Width is capped at twice the height and at the screen width; at density 2.0 on a 1080 px
        // wide screen this is min(770, 1080) = 770 by 385.
        final int maxWidth = Math.min(maxHeight * 2, metrics.widthPixels);

        return getBitmapFromUrl(imageAssetUrl, maxWidth, maxHeight, true);
    }

    /**
     * Queries image dimensions using {@link BitmapFactory.Options#inJustDecodeBounds}.
     */
    private static Pair<Integer, Integer> getBitmapDimensionsFromUrl(String url) throws IOException
    {
        final BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        // With inJustDecodeBounds set the decode returns no bitmap; only outWidth and outHeight on
        // the options are filled, and they stay non-positive if the download failed.
        downloadAndDecodeBitmapWithOptions(url, opt);
        return Pair.create(opt.outWidth, opt.outHeight);
    }

    /**
     * Loads a bitmap from a URL, downsampled and scaled to the requested size.
     *
     * @note A Bitmap with Height x Width configuration takes up (width * height * 4) bytes of memory on Android.
     */
    private static Bitmap getBitmapFromUrl(String url, int width, int height, boolean scale)
    {
        Bitmap bitmap = null;
        try
        {
            // These are the full-size dimensions from the first download, used both for the sample
            // size and for fitting when scale is off.
            final Pair<Integer, Integer> bitmapOriginalDimension = getBitmapDimensionsFromUrl(url);
            final Pair<Integer, Integer> requestedSize = Pair.create(width, height);
            // The second download decodes a downsampled copy, keeping memory near the target size
            // rather than the full image.
            bitmap = getBitmapInSampleSize(url, bitmapOriginalDimension, requestedSize);
            if (bitmap == null)
            {
                Log.e("[NOTIFICATION-SDK]", "Failed downloading bitmap: " + url);
                return null;
            }

            if (scale)
            {
                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
            }
            else
            {
                // The fit is computed from the original dimensions, not the sampled bitmap, and
                // the sampled bitmap is then stretched or shrunk to that size.
                final Pair<Integer, Integer> adjustedDimension = calculateMaxSizeThatFitsInside(bitmapOriginalDimension, requestedSize);
                bitmap = Bitmap.createScaledBitmap(bitmap, adjustedDimension.first, adjustedDimension.second, true);
            }

        }
        catch (Exception e)
        {
            // Catches the IOException that stream closing can throw as well as scaling errors such
            // as a zero target size.
            Log.e("[NOTIFICATION-SDK]", "Failed processing bitmap from: " + url, e);
            return null;
        }

        return bitmap;
    }

    /**
     * Same as getBitmapFromUrl but in dp
     */
    public static Bitmap getBitmapFromUrlWithMaxDp(Context context, String url, int maxDpWidth, int maxDpHeight, boolean scale)
    {
        return getBitmapFromUrl(url, dpToPx(context, maxDpWidth), dpToPx(context, maxDpHeight), scale);
    }

    private static Bitmap getBitmapInSampleSize(String url, Pair<Integer, Integer> originalDimensions, Pair<Integer, Integer> requestedDimensions) throws IOException
    {
        BitmapFactory.Options downloadOptions = new BitmapFactory.Options();
        // A size of 0 from calculateInSampleSize marks dimensions that could not be read.
        downloadOptions.inSampleSize = calculateInSampleSize(originalDimensions.first, originalDimensions.second, requestedDimensions.first, requestedDimensions.second);
        if (downloadOptions.inSampleSize <= 0)
        {
            Log.e("[NOTIFICATION-SDK]", "Incorrect Sample size to download: " + url);
            return null;
        }

        // Clears bounds-only mode so this decode produces pixels.
        downloadOptions.inJustDecodeBounds = false;
        return downloadAndDecodeBitmapWithOptions(url, downloadOptions);
    }

    /**
     * Loads a large icon from a URL, sized from the notification large icon dimensions.
     */
    public static Bitmap getLargeIconFromUrl(Context context, String largeIconUrl)
    {
        final Resources resources = context.getResources();
        // Sizes the icon to the platform's large icon dimensions in pixels and stretches it to
        // exactly that size.
        final int width = resources.getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
        final int height = resources.getDimensionPixelSize(android.R.dimen.notification_large_icon_height);

        return getBitmapFromUrl(largeIconUrl, width, height, true);
    }
}
