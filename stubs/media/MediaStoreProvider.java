// Stand-in for Android's media store provider (MediaProvider, authority "media"), which belongs to
// the device and which Robolectric doesn't have. For Robolectric runs only: tests and the launcher
// register it with Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
// It keeps MediaStore.Images rows in an in-memory SQLite database and each row's bytes in a file
// under the app's files dir (media_store/<_id>).
package media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MediaStoreProvider extends ContentProvider {
    public static final String AUTHORITY = "media";
    private static final String TABLE = "images";
    private static final int IMAGES = 1;
    private static final int IMAGE_ID = 2;
    private static final int THUMBNAILS = 3;
    private static final List<String> VOLUMES = Arrays.asList(MediaStore.VOLUME_EXTERNAL, MediaStore.VOLUME_EXTERNAL_PRIMARY);

    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SQLiteOpenHelper helper;
    private File dir;

    @Override
    public boolean onCreate() {
        // Only image collection, image item and image thumbnail paths are matched, so URIs for
        // audio, video, files or downloads throw IllegalArgumentException in this stub, whereas
        // Android's MediaProvider serves those collections as well.
        matcher.addURI(AUTHORITY, "*/images/media", IMAGES);
        matcher.addURI(AUTHORITY, "*/images/media/#", IMAGE_ID);
        matcher.addURI(AUTHORITY, "*/images/thumbnails", THUMBNAILS);
        // No name: the database lives in memory, so the files of an earlier store are stale.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " ("
                        + ImageColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + ImageColumns.DISPLAY_NAME + " TEXT, "
                        + ImageColumns.MIME_TYPE + " TEXT, "
                        + ImageColumns.RELATIVE_PATH + " TEXT, "
                        + ImageColumns.BUCKET_DISPLAY_NAME + " TEXT, "
                        + ImageColumns.DATA + " TEXT, "
                        + ImageColumns.DATE_ADDED + " INTEGER, "
                        + ImageColumns.DATE_MODIFIED + " INTEGER, "
                        + ImageColumns.IS_PENDING + " INTEGER DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        dir = new File(getContext().getFilesDir(), "media_store");
        File[] stale = dir.listFiles();
        if (stale != null) {
            for (File file : stale)
                file.delete();
        }
        dir.mkdirs();
        return true;
    }

    private int match(Uri uri) {
        int code = matcher.match(uri);
        // Only the external and external_primary volume names are accepted, so a URI on the
        // internal volume or on a named secondary volume throws here, unlike Android's
        // MediaProvider, which serves those volumes too.
        if (code == UriMatcher.NO_MATCH || !VOLUMES.contains(uri.getPathSegments().get(0)))
            throw new IllegalArgumentException("Unknown URI: " + uri);
        return code;
    }

    private File fileFor(long id) {
        return new File(dir, String.valueOf(id));
    }

    /**
     * Adds "_id = ?" for an item URI to the caller's selection.
     */
    private String where(Uri uri, String selection, List<String> args) {
        if (match(uri) != IMAGE_ID)
            return selection;
        args.add(0, uri.getLastPathSegment());
        return ImageColumns._ID + " = ?" + (selection == null || selection.isEmpty() ? "" : " AND (" + selection + ")");
    }

    private static List<String> argList(String[] selectionArgs) {
        return selectionArgs == null ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(selectionArgs));
    }

    /**
     * Pending rows are left out of collection queries, like the real provider; an item URI finds
     * its row either way.
     */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        // No thumbnails are kept: readers such as Glide then open the image itself.
        if (match(uri) == THUMBNAILS)
            return new MatrixCursor(projection != null ? projection : new String[0]);
        List<String> args = argList(selectionArgs);
        String where = where(uri, selection, args);
        if (match(uri) == IMAGES) {
            String pending = ImageColumns.IS_PENDING + " = 0";
            where = where == null || where.isEmpty() ? pending : pending + " AND (" + where + ")";
        }
        Cursor cursor = helper.getReadableDatabase().query(TABLE, projection, where,
                args.toArray(new String[0]), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues initialValues) {
        if (match(uri) != IMAGES)
            throw new IllegalArgumentException("Insert needs a collection URI: " + uri);
        ContentValues values = initialValues != null ? new ContentValues(initialValues) : new ContentValues();
        values.remove(ImageColumns._ID);
        long now = System.currentTimeMillis();
        String mime = values.getAsString(ImageColumns.MIME_TYPE);
        String name = values.getAsString(ImageColumns.DISPLAY_NAME);
        if (name == null) {
            name = "IMG_" + now + extensionFor(mime);
            values.put(ImageColumns.DISPLAY_NAME, name);
        }
        if (mime == null)
            values.put(ImageColumns.MIME_TYPE, mimeFor(name));
        String path = values.getAsString(ImageColumns.RELATIVE_PATH);
        putRelativePath(values, path == null ? "Pictures/" : path);
        if (!values.containsKey(ImageColumns.DATE_ADDED))
            values.put(ImageColumns.DATE_ADDED, now / 1000);
        if (!values.containsKey(ImageColumns.DATE_MODIFIED))
            values.put(ImageColumns.DATE_MODIFIED, now / 1000);
        if (!values.containsKey(ImageColumns.IS_PENDING))
            values.put(ImageColumns.IS_PENDING, 0);
        SQLiteDatabase db = helper.getWritableDatabase();
        long id = db.insertOrThrow(TABLE, null, values);
        File file = fileFor(id);
        try {
            file.createNewFile();
        } catch (IOException e) {
            db.delete(TABLE, ImageColumns._ID + " = ?", new String[]{String.valueOf(id)});
            throw new IllegalStateException("Can't create " + file, e);
        }
        ContentValues data = new ContentValues();
        data.put(ImageColumns.DATA, file.getPath());
        db.update(TABLE, data, ImageColumns._ID + " = ?", new String[]{String.valueOf(id)});
        Uri item = ContentUris.withAppendedId(uri, id);
        getContext().getContentResolver().notifyChange(item, null);
        return item;
    }

    /**
     * Keeps the relative path ending in "/" and derives the bucket (the folder's name) from it.
     */
    private static void putRelativePath(ContentValues values, String path) {
        if (!path.endsWith("/"))
            path = path + "/";
        values.put(ImageColumns.RELATIVE_PATH, path);
        String trimmed = path.substring(0, path.length() - 1);
        values.put(ImageColumns.BUCKET_DISPLAY_NAME, trimmed.substring(trimmed.lastIndexOf('/') + 1));
    }

    private static String mimeFor(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".png"))
            return "image/png";
        if (lower.endsWith(".webp"))
            return "image/webp";
        if (lower.endsWith(".gif"))
            return "image/gif";
        return "image/jpeg";
    }

    private static String extensionFor(String mime) {
        if ("image/png".equals(mime))
            return ".png";
        if ("image/webp".equals(mime))
            return ".webp";
        if ("image/gif".equals(mime))
            return ".gif";
        return ".jpg";
    }

    @Override
    public synchronized int update(Uri uri, ContentValues newValues, String selection, String[] selectionArgs) {
        ContentValues values = new ContentValues(newValues);
        values.remove(ImageColumns._ID);
        values.remove(ImageColumns.DATA);
        if (values.containsKey(ImageColumns.RELATIVE_PATH))
            putRelativePath(values, values.getAsString(ImageColumns.RELATIVE_PATH));
        if (values.size() == 0)
            return 0;
        List<String> args = argList(selectionArgs);
        String where = where(uri, selection, args);
        int count = helper.getWritableDatabase().update(TABLE, values, where, args.toArray(new String[0]));
        if (count > 0)
            getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> args = argList(selectionArgs);
        String where = where(uri, selection, args);
        String[] whereArgs = args.toArray(new String[0]);
        SQLiteDatabase db = helper.getWritableDatabase();
        try (Cursor rows = db.query(TABLE, new String[]{ImageColumns._ID}, where, whereArgs, null, null, null)) {
            while (rows.moveToNext())
                fileFor(rows.getLong(0)).delete();
        }
        int count = db.delete(TABLE, where, whereArgs);
        if (count > 0)
            getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public synchronized String getType(Uri uri) {
        if (match(uri) == IMAGES)
            return "vnd.android.cursor.dir/image";
        try (Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[]{ImageColumns.MIME_TYPE},
                ImageColumns._ID + " = ?", new String[]{uri.getLastPathSegment()}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /**
     * Modes as ParcelFileDescriptor.parseMode reads them: "r", "w", "wt", "wa", "rw", "rwt".
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (match(uri) != IMAGE_ID)
            throw new FileNotFoundException("Not an item URI: " + uri);
        long id = ContentUris.parseId(uri);
        synchronized (this) {
            try (Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[]{ImageColumns._ID},
                    ImageColumns._ID + " = ?", new String[]{String.valueOf(id)}, null, null, null)) {
                if (!cursor.moveToFirst())
                    throw new FileNotFoundException("No media item " + uri);
            }
        }
        return ParcelFileDescriptor.open(fileFor(id), ParcelFileDescriptor.parseMode(mode));
    }
}
