// Stand-in for the media picker library: a small working picker over the media store. It lists
// the images of the configured extensions (MediaStore.Images, newest first), a tap toggles an
// image, and the done control hands the picked URIs to the listener.
package picker;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Locale;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class MediaPicker {

    /** onError code: the media store could not be read (no permission, no provider ...). */
    public static final int ERROR_QUERY = 1;

    public interface Listener {
        void onImagesPicked(ArrayList<Uri> uris);

        void onPreviewImage(Uri uri, boolean isCameraImage);

        void onPickerShown();

        void onCancel();

        void onLoading();

        void onProgress(int progress);

        void onError(int errorCode);
    }

    private final MediaPickerConfig config;
    private final Context context;
    private final ArrayList<Uri> picked = new ArrayList<>();
    private LinearLayout root;
    private TextView titleText;
    private TextView emptyText;
    private MediaGridAdapter adapter;
    private boolean loaded;

    MediaPicker(MediaPickerConfig config) {
        this.config = config;
        this.context = config.context;
    }

    /**
     * Builds the picker's view: a header with the title, the count and the done control, and the
     * image grid.
     */
    public void initialize() {
        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setBackgroundColor(config.headerColor);
        titleText = new TextView(context);
        titleText.setTextColor(config.headerTextColor);
        titleText.setTextSize(config.headerTextSize);
        titleText.setPadding(24, 16, 24, 16);
        header.addView(titleText, new LinearLayout.LayoutParams(0, -2, 1f));
        Button done = new Button(context);
        done.setText("Done");
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                config.listener.onImagesPicked(new ArrayList<>(picked));
            }
        });
        header.addView(done, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        root.addView(header, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        emptyText = new TextView(context);
        emptyText.setText("No photos");
        emptyText.setGravity(Gravity.CENTER);
        emptyText.setVisibility(View.GONE);
        root.addView(emptyText, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        ImageView.ScaleType scaleType = config.placeholderStyle != null
                ? config.placeholderStyle.getScaleType() : ImageView.ScaleType.CENTER_CROP;
        adapter = new MediaGridAdapter(new MediaGridAdapter.Selection() {
            @Override
            public boolean isSelected(Uri uri) {
                return picked.contains(uri);
            }

            @Override
            public void toggle(Uri uri) {
                if (picked.remove(uri)) {
                    updateTitle();
                    return;
                }
                picked.add(uri);
                updateTitle();
            }
        }, config.imageRatio.height / config.imageRatio.width, config.gridSpacing, config.selectionColor, scaleType);
        RecyclerView grid = new RecyclerView(context);
        grid.setLayoutManager(new GridLayoutManager(context, config.imageColumns));
        grid.setAdapter(adapter);
        root.addView(grid, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        updateTitle();
    }

    public View getView() {
        return root;
    }

    /**
     * Shows the picker; the media store is read on the first show (reload reads it again).
     */
    public void show() {
        root.setVisibility(View.VISIBLE);
        if (!loaded)
            reload();
        config.listener.onPickerShown();
    }

    /**
     * Reads the media store again. Picks that are no longer there are dropped.
     */
    public void reload() {
        config.listener.onLoading();
        ArrayList<Uri> uris = new ArrayList<>();
        String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME};
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC, " + MediaStore.Images.Media._ID + " DESC")) {
            if (cursor == null) {
                config.listener.onError(ERROR_QUERY);
                return;
            }
            while (cursor.moveToNext()) {
                if (hasExtension(cursor.getString(1)))
                    uris.add(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0)));
            }
        } catch (RuntimeException e) {
            config.listener.onError(ERROR_QUERY);
            return;
        }
        loaded = true;
        picked.retainAll(uris);
        adapter.setItems(uris);
        emptyText.setVisibility(uris.isEmpty() ? View.VISIBLE : View.GONE);
        updateTitle();
    }

    private boolean hasExtension(String name) {
        if (name == null)
            return false;
        String lower = name.toLowerCase(Locale.ROOT);
        for (String extension : config.fileExtensions) {
            if (lower.endsWith("." + extension.toLowerCase(Locale.ROOT)))
                return true;
        }
        return false;
    }

    private void updateTitle() {
        titleText.setText(picked.isEmpty() ? "Select photos" : picked.size() + " selected");
    }
}
