package utils;

import android.content.Context;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

import logging.ErrorListener;

/**
 * Reads the EXIF orientation of an image.
 */
public class ExifHelper {

    /**
     * The clockwise rotation (0, 90, 180 or 270) that shows the image upright. An unreadable
     * image or one without EXIF gives 0.
     */
    public static int getRotation(Context context, Uri uri, ErrorListener errorListener) {
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return 0;
            }
            return new ExifInterface(in).getRotationDegrees();
        } catch (Exception e) {
            e.printStackTrace();
            errorListener.report(e, "Exception");
            return 0;
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * The orientation for SubsamplingScaleImageView.setOrientation, whose constants
     * ORIENTATION_0/90/180/270 are these same degrees.
     */
    public static int getOrientation(Context context, Uri uri, ErrorListener errorListener) {
        return getRotation(context, uri, errorListener);
    }

    public static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
