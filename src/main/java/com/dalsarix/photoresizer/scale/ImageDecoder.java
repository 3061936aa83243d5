package com.dalsarix.photoresizer.scale;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.IOException;

/**
 * An interface for image decoding classes, allowing the default {@link android.graphics.BitmapFactory}
 * decoder to be replaced with a custom decoder.
 */
public interface ImageDecoder {

    /**
     * Decode an image.
     *
     * @param context the context shared with the activity.
     * @param uri     a URI representing the image.
     * @return the decoded bitmap.
     */
    Bitmap decode(Context context, Uri uri) throws PackageManager.NameNotFoundException, IOException;
}
