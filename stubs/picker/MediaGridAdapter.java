// Part of the stand-in for the media picker library: the grid of media store images shared by
// MediaPicker and PickerFragment. A tap toggles the image; who holds the selection is up to the
// owner (Selection).
package picker;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class MediaGridAdapter extends RecyclerView.Adapter<MediaGridAdapter.Holder> {

    public interface Selection {
        boolean isSelected(Uri uri);

        void toggle(Uri uri);
    }

    private final List<Uri> uris = new ArrayList<>();
    private final Selection selection;
    private final float heightRatio;
    private final int spacing;
    private final int selectionColor;
    private final ImageView.ScaleType scaleType;

    MediaGridAdapter(Selection selection, float heightRatio, int spacing, int selectionColor, ImageView.ScaleType scaleType) {
        this.selection = selection;
        this.heightRatio = heightRatio;
        this.spacing = spacing;
        this.selectionColor = selectionColor;
        this.scaleType = scaleType;
    }

    void setItems(List<Uri> items) {
        uris.clear();
        uris.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Redraws the image as not picked, after its owner dropped it from the selection.
     */
    public void unselect(Uri uri) {
        int position = uris.indexOf(uri);
        if (position >= 0)
            notifyItemChanged(position);
    }

    @Override
    public int getItemCount() {
        return uris.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        RatioFrame cell = new RatioFrame(context, heightRatio);
        cell.setPadding(spacing / 2, spacing / 2, spacing / 2, spacing / 2);
        ImageView image = new ImageView(context);
        image.setScaleType(scaleType);
        cell.addView(image, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        TextView check = new TextView(context);
        check.setText("\u2713");
        check.setTextColor(Color.WHITE);
        check.setTextSize(18);
        check.setGravity(Gravity.CENTER);
        cell.addView(check, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP | Gravity.END));
        return new Holder(cell, image, check);
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        final Uri uri = uris.get(position);
        boolean picked = selection.isSelected(uri);
        holder.itemView.setBackgroundColor(picked ? selectionColor : Color.TRANSPARENT);
        holder.image.setAlpha(picked ? 0.6f : 1f);
        holder.check.setVisibility(picked ? View.VISIBLE : View.GONE);
        holder.itemView.setContentDescription(uri.toString());
        Glide.with(holder.image.getContext()).load(uri).into(holder.image);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selection.toggle(uri);
                int index = uris.indexOf(uri);
                if (index >= 0)
                    notifyItemChanged(index);
            }
        });
    }

    public static class Holder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView check;

        Holder(View itemView, ImageView image, TextView check) {
            super(itemView);
            this.image = image;
            this.check = check;
        }
    }

    /**
     * A cell whose height follows its width by the grid's aspect ratio.
     */
    static class RatioFrame extends FrameLayout {
        private final float heightRatio;

        RatioFrame(Context context, float heightRatio) {
            super(context);
            this.heightRatio = heightRatio;
            setLayoutParams(new RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = Math.round(width * heightRatio);
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }
}
