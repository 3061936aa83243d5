// Stand-in for the older media picker library's fragment (used by ImagePickerActivity): the
// media store's albums, then the images of the album opened. Picks go through the host's
// addUri / removeUri / containsUri; back steps out of an album.
package picker;

import android.app.Fragment;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dalsarix.photoresizer.activity.ImagePickerActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Builds its whole view in code, reads the media store once per view creation into an
 * insertion-ordered map from album name to image URIs, and swaps one RecyclerView between a
 * two-column album grid and a three-column image grid; picks live only in the host activity, so
 * under any other host nothing shows as picked and taps on images do nothing.
 */
public class PickerFragment extends Fragment {

    /** The images of the open album; the host redraws a dropped pick through unselect. */
    public final MediaGridAdapter adapter = new MediaGridAdapter(new MediaGridAdapter.Selection() {
        @Override
        public boolean isSelected(Uri uri) {
            return host() != null && host().containsUri(uri);
        }

        @Override
        public void toggle(Uri uri) {
            ImagePickerActivity host = host();
            if (host == null)
                return;
            if (host.containsUri(uri))
                host.removeUri(uri);
            else
                host.addUri(uri);
        }
    }, 1f, 6, Color.parseColor("#3F51B5"), ImageView.ScaleType.CENTER_CROP);

    private final Map<String, List<Uri>> albums = new LinkedHashMap<>();
    private RecyclerView list;
    private TextView emptyText;
    private String openAlbum;

    private ImagePickerActivity host() {
        return getActivity() instanceof ImagePickerActivity ? (ImagePickerActivity) getActivity() : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        emptyText = new TextView(getActivity());
        emptyText.setText("No photos");
        emptyText.setVisibility(View.GONE);
        root.addView(emptyText);
        list = new RecyclerView(getActivity());
        root.addView(list, new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        loadAlbums();
        showAlbums();
        return root;
    }

    /**
     * Groups the media store's images by album (bucket), newest first.
     */
    private void loadAlbums() {
        albums.clear();
        String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
        try (Cursor cursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                String album = cursor.isNull(1) ? "" : cursor.getString(1);
                if (!albums.containsKey(album))
                    albums.put(album, new ArrayList<Uri>());
                albums.get(album).add(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0)));
            }
        } catch (RuntimeException e) {
            albums.clear();
        }
        emptyText.setVisibility(albums.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void showAlbums() {
        openAlbum = null;
        list.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        list.setAdapter(new AlbumAdapter(new ArrayList<>(albums.keySet())));
    }

    private void openAlbum(String album) {
        openAlbum = album;
        list.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        list.setAdapter(adapter);
        adapter.setItems(albums.get(album));
    }

    public boolean canNavigateBack() {
        return openAlbum != null;
    }

    public void navigateBack() {
        showAlbums();
    }

    private class AlbumAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<String> names;

        AlbumAdapter(List<String> names) {
            this.names = names;
        }

        @Override
        public int getItemCount() {
            return names.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LinearLayout cell = new LinearLayout(parent.getContext());
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setPadding(6, 6, 6, 6);
            cell.setLayoutParams(new RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            MediaGridAdapter.RatioFrame frame = new MediaGridAdapter.RatioFrame(parent.getContext(), 1f);
            ImageView cover = new ImageView(parent.getContext());
            cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            frame.addView(cover, new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            cell.addView(frame, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            cell.addView(new TextView(parent.getContext()));
            return new RecyclerView.ViewHolder(cell) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final String name = names.get(position);
            LinearLayout cell = (LinearLayout) holder.itemView;
            ImageView cover = (ImageView) ((ViewGroup) cell.getChildAt(0)).getChildAt(0);
            Glide.with(cover.getContext()).load(albums.get(name).get(0)).into(cover);
            ((TextView) cell.getChildAt(1)).setText(name + " (" + albums.get(name).size() + ")");
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAlbum(name);
                }
            });
        }
    }
}
