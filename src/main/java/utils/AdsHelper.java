package utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import java.io.InputStream;

import logging.ErrorListener;

/**
 * Image reading, scaling and sharing for the screens and the batch service.
 */
public class AdsHelper {

    /**
     * The MIME type of the image, e.g. "image/jpeg": from the provider, else from the image
     * header. Null when neither knows it.
     */
    public static String getMimeType(Context context, Uri uri, ErrorListener errorListener) {
        try {
            ContentResolver resolver = context.getContentResolver();
            String mimeType = resolver.getType(uri);
            if (mimeType == null) {
                mimeType = getBitmapOptions(context, uri, errorListener).outMimeType;
            }
            return mimeType;
        } catch (Exception e) {
            e.printStackTrace();
            errorListener.report(e, "Exception");
            return null;
        }
    }

    /**
     * Decodes only the header: outWidth, outHeight (as stored, before EXIF rotation) and
     * outMimeType. Never null; an unreadable image leaves the sizes at 0 or -1.
     */
    public static BitmapFactory.Options getBitmapOptions(Context context, Uri uri, ErrorListener errorListener) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
        } catch (Exception e) {
            e.printStackTrace();
            errorListener.report(e, "Exception");
        } finally {
            ExifHelper.closeQuietly(in);
        }
        return options;
    }

    /**
     * Decodes the image upright with its larger side at most maxSize: a power-of-two sample size
     * first, then an exact scale-down. Smaller images keep their size. OutOfMemoryError is thrown
     * on, so callers can retry with a smaller maxSize.
     */
    public static Bitmap decodeSampledBitmap(Context context, Uri uri, int maxSize, ErrorListener errorListener) {
        BitmapFactory.Options bounds = getBitmapOptions(context, uri, errorListener);
        int largest = Math.max(bounds.outWidth, bounds.outHeight);
        int sampleSize = 1;
        while (maxSize > 0 && largest / (sampleSize * 2) >= maxSize) {
            sampleSize *= 2;
        }
        Bitmap bitmap = decodeBitmap(context, uri, sampleSize, errorListener);
        if (bitmap != null && maxSize > 0 && Math.max(bitmap.getWidth(), bitmap.getHeight()) > maxSize) {
            bitmap = scaleToFit(bitmap, maxSize, maxSize, errorListener);
        }
        return bitmap;
    }

    /**
     * Decodes the image with the given sample size (1 is full size) and turns it upright by its
     * EXIF rotation. Null when it can't be read; OutOfMemoryError is thrown on.
     */
    public static Bitmap decodeBitmap(Context context, Uri uri, int sampleSize, ErrorListener errorListener) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = Math.max(1, sampleSize);
        Bitmap bitmap = null;
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(in, null, options);
        } catch (Exception e) {
            e.printStackTrace();
            errorListener.report(e, "Exception");
        } finally {
            ExifHelper.closeQuietly(in);
        }
        if (bitmap == null) {
            return null;
        }
        int rotation = ExifHelper.getRotation(context, uri, errorListener);
        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            if (rotated != bitmap) {
                bitmap.recycle();
            }
            bitmap = rotated;
        }
        return bitmap;
    }

    /**
     * Scales the bitmap up or down to the largest size that fits maxWidth x maxHeight with its
     * aspect ratio kept. The source is recycled when a new bitmap replaces it; on failure the
     * source is returned.
     */
    public static Bitmap scaleToFit(Bitmap bitmap, int maxWidth, int maxHeight, ErrorListener errorListener) {
        try {
            float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
            int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
            int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
            if (width == bitmap.getWidth() && height == bitmap.getHeight()) {
                return bitmap;
            }
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            return scaled;
        } catch (Exception e) {
            e.printStackTrace();
            errorListener.report(e, "Exception");
            return bitmap;
        }
    }

    /**
     * Opens the share sheet for one image. Free users send the message followed by the app's
     * store link; premium users send the image without the app's promotion.
     */
    public static void shareImage(Context context, Uri uri, String title, String message, boolean premium,
                                  MediaStoreSaver.MediaType mediaType, ErrorListener errorListener) {
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType(mediaType.mimeType);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
            if (!premium) {
                shareIntent.putExtra(Intent.EXTRA_TEXT, message
                        + "https://play.google.com/store/apps/details?id=" + context.getPackageName());
            }
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(shareIntent, title);
            if (!(context instanceof Activity)) {
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(chooser);
        } catch (Exception e) {
            e.printStackTrace();
            errorListener.report(e, "Exception");
        }
    }
}
