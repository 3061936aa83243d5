/*
 * Creates sample images for tests through the application's content resolver. add inserts a
 * MediaStore row with the name, MIME type and relative path, then writes a solid-colour bitmap
 * into that row's stream, encoded to match the extension. size reads back only the encoded
 * dimensions. registerMediaStore must run first in each test, so that the "media" authority
 * resolves to MediaStoreProvider.
 */
package com.dalsarix.photoresizer;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;

import media.MediaStoreProvider;

/**
 * Test helper: registers the media store stand-in and puts real images into it.
 */
public final class TestImages {
    private TestImages() {
    }

    public static void registerMediaStore() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    /** Adds a width x height image, encoded as the name's extension says, under Pictures/folder. */
    public static Uri add(String name, String folder, int width, int height) throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Only a ".png" suffix selects PNG; any other name, ".jpeg" included, is stored and
        // encoded as JPEG.
        boolean png = name.endsWith(".png");
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, png ? "image/png" : "image/jpeg");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/" + folder + "/");
        // The row is inserted first, and the returned uri is then opened for writing the pixels.
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 80, 40));
        try (OutputStream out = resolver.openOutputStream(uri, "w")) {
            // Quality 90 only affects JPEG; PNG is lossless and ignores it.
            bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        return uri;
    }

    /** The decoded size of the image behind uri, as {width, height}. */
    public static int[] size(Uri uri) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode allocates no pixels and returns null; the size arrives in outWidth
        // and outHeight, and outWidth is -1 if the bytes could not be decoded.
        options.inJustDecodeBounds = true;
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        return new int[]{options.outWidth, options.outHeight};
    }
}
