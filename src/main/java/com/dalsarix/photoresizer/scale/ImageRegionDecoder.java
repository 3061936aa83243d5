package com.dalsarix.photoresizer.scale;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;

import java.io.IOException;

/**
 * An interface for image decoding classes, allowing the default {@link android.graphics.BitmapRegionDecoder}
 * decoder to be replaced or overridden.
 */
public interface ImageRegionDecoder {

    /**
     * Initialise the decoder. Must return dimensions for the full size image.
     *
     * @param context the app's context.
     * @param uri     a URI pointing to the image.
     * @return the dimensions of the image.
     */
    Point init(Context context, Uri uri) throws PackageManager.NameNotFoundException, IOException;

    /**
     * Decode a region of the image with the given sample size.
     *
     * @param sRect      the region to decode.
     * @param sampleSize the sample size, which must be respected.
     * @return decoded bitmap of the region.
     */
    Bitmap decodeRegion(Rect sRect, int sampleSize);

    /**
     * Releases any resources held by the decoder once it is no longer used.
     */
    void recycle();

    /**
     * Determine whether the decoder has been initialised.
     *
     * @return true if ready to decode regions.
     */
    boolean isReady();
}
