package utils;

import android.app.Activity;
import android.app.RecoverableSecurityException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import logging.ErrorListener;

/**
 * Saves, replaces, lists and deletes the app's images in the media store, under
 * Pictures/&lt;folder&gt;/.
 */
public class MediaStoreSaver {

    /** Request code of the system's delete confirmation; see handleActivityResult. */
    public static final int DELETE_REQUEST_CODE = 3301;

    private static Context pendingContext;
    private static Uri pendingDeleteUri;
    private static DeleteListener pendingDeleteListener;

    /** The media collections the app works with. */
    public enum MediaType {
        IMAGE(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*", MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);

        public final Uri contentUri;
        public final String mimeType;
        final String bucketColumn;

        MediaType(Uri contentUri, String mimeType, String bucketColumn) {
            this.contentUri = contentUri;
            this.mimeType = mimeType;
            this.bucketColumn = bucketColumn;
        }
    }

    /** Orders of queryImages. */
    public enum SortOrder {
        /** Newest first; images added in the same second by the newest row first. */
        DATE_DESC(MediaStore.MediaColumns.DATE_ADDED + " DESC, " + MediaStore.MediaColumns._ID + " DESC");

        final String sql;

        SortOrder(String sql) {
            this.sql = sql;
        }
    }

    /** The outcome of saveImage: uri is the new image, or null when saving failed. */
    public static class SaveResult {
        public final Uri uri;

        SaveResult(Uri uri) {
            this.uri = uri;
        }
    }

    /** Called when an image is deleted after the user confirmed it in the system dialog. */
    public interface DeleteListener {
        void onDeleted(Uri uri);
    }

    /**
     * Saves the bitmap as a new image named fileName in Pictures/folderName. The format follows
     * the extension (png, webp, else JPEG). A failed save leaves no row behind.
     */
    public static SaveResult saveImage(Context context, Bitmap bitmap, String fileName, String folderName,
                                       ErrorListener errorListener) {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = null;
        try {
            long now = System.currentTimeMillis() / 1000;
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeTypeOf(fileName));
            values.put(MediaStore.MediaColumns.DATE_ADDED, now);
            values.put(MediaStore.MediaColumns.DATE_MODIFIED, now);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath(folderName));
                // Other apps don't see the image until it is written.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            } else {
                File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folderName);
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Cannot create " + dir);
                }
                values.put(MediaStore.MediaColumns.DATA, new File(dir, fileName).getAbsolutePath());
            }
            uri = resolver.insert(MediaType.IMAGE.contentUri, values);
            if (uri == null) {
                throw new IOException("Media store refused " + fileName);
            }
            writeBitmap(resolver, uri, bitmap, fileName, "w");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues done = new ContentValues();
                done.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(uri, done, null, null);
            }
            return new SaveResult(uri);
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
            errorListener.report(e, "Exception");
            if (uri != null) {
                try {
                    resolver.delete(uri, null, null);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            return new SaveResult(null);
        }
    }

    /**
     * Overwrites the image at uri with the bitmap, in the format of its name (or MIME type).
     * Returns uri, or null when writing failed.
     */
    public static Uri replaceImage(Context context, Bitmap bitmap, Uri uri, ErrorListener errorListener) {
        try {
            ContentResolver resolver = context.getContentResolver();
            String name = getFileInfo(context, uri, MediaType.IMAGE, errorListener)[0];
            if (name == null) {
                String mimeType = AdsHelper.getMimeType(context, uri, errorListener);
                name = mimeType != null ? "." + mimeType.substring(mimeType.lastIndexOf("/") + 1) : ".jpg";
            }
            writeBitmap(resolver, uri, bitmap, name, "wt");
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000);
            resolver.update(uri, values, null, null);
            return uri;
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
            errorListener.report(e, "Exception");
            return null;
        }
    }

    /**
     * {display name, folder}: the folder is the last segment of the image's relative path
     * ("Pictures/Photo Resizer/" gives "Photo Resizer"), or its bucket before Android 10. An
     * entry is null when unknown.
     */
    public static String[] getFileInfo(Context context, Uri uri, MediaType mediaType, ErrorListener errorListener) {
        String[] info = new String[2];
        boolean relative = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        String folderColumn = relative ? MediaStore.MediaColumns.RELATIVE_PATH : mediaType.bucketColumn;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.MediaColumns.DISPLAY_NAME, folderColumn}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                info[0] = cursor.getString(0);
                String folder = cursor.getString(1);
                if (folder != null && relative) {
                    while (folder.endsWith("/")) {
                        folder = folder.substring(0, folder.length() - 1);
                    }
                    folder = folder.substring(folder.lastIndexOf("/") + 1);
                }
                info[1] = folder;
            }
        } catch (Exception e) {
            e.printStackTrace();
            errorListener.report(e, "Exception");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return info;
    }

    /**
     * A new empty file of that name in the app's files directory (served by the FileProvider),
     * replacing an older one. Null when it can't be created.
     */
    public static File createFile(Context context, String fileName, ErrorListener errorListener) {
        try {
            File file = new File(context.getFilesDir(), fileName);
            if (file.exists() && !file.delete()) {
                throw new IOException("Cannot replace " + file);
            }
            if (!file.createNewFile()) {
                throw new IOException("Cannot create " + file);
            }
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            errorListener.report(e, "Exception");
            return null;
        }
    }

    /**
     * The URIs of the images in Pictures/folderName whose name ends in one of the extensions
     * (compared as given), in the given order. Runs a query: call it off the main thread.
     */
    public static List<Uri> queryImages(Context context, String folderName, String[] extensions, SortOrder sortOrder,
                                        ErrorListener errorListener) {
        List<Uri> images = new ArrayList<>();
        String selection;
        String[] selectionArgs;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            selection = MediaStore.MediaColumns.RELATIVE_PATH + " = ?";
            selectionArgs = new String[]{relativePath(folderName)};
        } else {
            selection = MediaType.IMAGE.bucketColumn + " = ?";
            selectionArgs = new String[]{folderName};
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MediaType.IMAGE.contentUri,
                    new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME},
                    selection, selectionArgs, sortOrder.sql);
            while (cursor != null && cursor.moveToNext()) {
                String name = cursor.getString(1);
                String extension = name != null ? name.substring(name.lastIndexOf(".") + 1) : "";
                for (String wanted : extensions) {
                    if (wanted.equals(extension)) {
                        images.add(ContentUris.withAppendedId(MediaType.IMAGE.contentUri, cursor.getLong(0)));
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            errorListener.report(e, "Exception");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return images;
    }

    /**
     * Deletes the image and returns true when it is gone. When Android first asks the user to
     * confirm (an image of another app, Android 10+), the system dialog is started for
     * DELETE_REQUEST_CODE, false is returned, and once the activity passes the result to
     * handleActivityResult the image is deleted and listener.onDeleted is called.
     */
    public static boolean deleteImage(Activity activity, Uri uri, DeleteListener listener, ErrorListener errorListener) {
        try {
            return activity.getContentResolver().delete(uri, null, null) > 0;
        } catch (SecurityException e) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && e instanceof RecoverableSecurityException) {
                pendingContext = activity.getApplicationContext();
                pendingDeleteUri = uri;
                pendingDeleteListener = listener;
                try {
                    IntentSender sender = ((RecoverableSecurityException) e).getUserAction().getActionIntent().getIntentSender();
                    activity.startIntentSenderForResult(sender, DELETE_REQUEST_CODE, null, 0, 0, 0);
                } catch (IntentSender.SendIntentException ex) {
                    ex.printStackTrace();
                    errorListener.report(ex, "Exception");
                    clearPendingDelete();
                }
            } else {
                e.printStackTrace();
                errorListener.report(e, "Exception");
            }
        } catch (Exception e) {
            e.printStackTrace();
            errorListener.report(e, "Exception");
        }
        return false;
    }

    /**
     * Finishes a delete the user confirmed (see deleteImage). Other request codes are ignored.
     */
    public static void handleActivityResult(int requestCode, int resultCode, Intent data, ErrorListener errorListener) {
        if (requestCode != DELETE_REQUEST_CODE || pendingDeleteUri == null) {
            return;
        }
        Context context = pendingContext;
        Uri uri = pendingDeleteUri;
        DeleteListener listener = pendingDeleteListener;
        clearPendingDelete();
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        try {
            // Access is granted now; on Android 11+ the system may already have deleted it.
            context.getContentResolver().delete(uri, null, null);
            if (listener != null) {
                listener.onDeleted(uri);
            }
        } catch (Exception e) {
            e.printStackTrace();
            errorListener.report(e, "Exception");
        }
    }

    private static void clearPendingDelete() {
        pendingContext = null;
        pendingDeleteUri = null;
        pendingDeleteListener = null;
    }

    private static String relativePath(String folderName) {
        return Environment.DIRECTORY_PICTURES + "/" + folderName + "/";
    }

    private static String extensionOf(String fileName) {
        return fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase(java.util.Locale.ROOT);
    }

    private static String mimeTypeOf(String fileName) {
        String extension = extensionOf(fileName);
        if (extension.equals("png")) {
            return "image/png";
        } else if (extension.equals("webp")) {
            return "image/webp";
        }
        return "image/jpeg";
    }

    @SuppressWarnings("deprecation")
    private static void writeBitmap(ContentResolver resolver, Uri uri, Bitmap bitmap, String fileName, String mode)
            throws IOException {
        String extension = extensionOf(fileName);
        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
        if (extension.equals("png")) {
            format = Bitmap.CompressFormat.PNG;
        } else if (extension.equals("webp")) {
            format = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? Bitmap.CompressFormat.WEBP_LOSSY : Bitmap.CompressFormat.WEBP;
        }
        OutputStream out = resolver.openOutputStream(uri, mode);
        if (out == null) {
            throw new IOException("Cannot open " + uri);
        }
        try {
            if (!bitmap.compress(format, 90, out)) {
                throw new IOException("Cannot encode " + fileName);
            }
        } finally {
            out.close();
        }
    }
}
