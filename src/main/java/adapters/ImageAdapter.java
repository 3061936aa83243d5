/*
 * Shows a list of image content URIs as rows, each with an uncached thumbnail, a label of pixel
 * size and file size, and an options button. Tapping a thumbnail or choosing open goes through
 * performItemClick, which may show an interstitial ad first and then opens ShareImageActivity for
 * that URI. Because the ad callback reports no position, the chosen position is stored in a field
 * and read back in onAdDismissed. Deleting goes through MediaStoreSaver and removes the row either
 * at once or later through its listener. Both paths use removeAt, which shrinks the shared URI
 * list and notifies the RecyclerView.
 */
package adapters;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.recyclerview.widget.RecyclerView;

import ads.AdCallback;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dalsarix.photoresizer.R;
import com.dalsarix.photoresizer.activity.FirebaseReporter;
import com.dalsarix.photoresizer.activity.PhotoResizerApplication;
import com.dalsarix.photoresizer.activity.PremiumActivity;
import com.dalsarix.photoresizer.activity.ShareImageActivity;
import com.dalsarix.photoresizer.view.CustomTextView;

import java.text.DecimalFormat;
import java.util.List;

import adconfig.AdPlacement;
import dialogs.DialogHelper;
import utils.AdsHelper;
import utils.ExifHelper;
import utils.MediaStoreSaver;

/**
 * Adapter for a list of saved media store images. Each row shows a thumbnail, the pixel
 * dimensions and the file size, plus an options menu for open and delete.
 */
public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ViewHolder> implements AdCallback {
    /**
     * Always an Activity, since the constructor takes one; performItemClick and deleteFile cast it
     * back to Activity.
     */
    Context context;
    /**
     * Held as passed in, not copied, so removeAt also shrinks the caller's list.
     */
    List<Uri> uriInfoList;
    /**
     * May be null; performItemClick then skips the ad and opens the image directly.
     */
    private final PhotoResizerApplication app;
    private final ActivityResultLauncher resultLauncher;
    // The ad callback carries no position, so the one to open is kept here for onAdDismissed.
    private int position;
    SharedPreferences prefs;
    Typeface ttf;

    public ImageAdapter(Activity context,
                        List<Uri> uriInfoList,
                        PhotoResizerApplication app,
                        ActivityResultLauncher resultLauncher) {
        super();
        this.context = context;
        this.uriInfoList = uriInfoList;
        this.app = app;
        this.resultLauncher = resultLauncher;
        // Read only for the "isAdsDisabled" flag, which defaults to false.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Loaded once here and applied to every bound row's size label.
        ttf = DialogHelper.getTypeface(context);
    }

    /**
     * Rebinds every row, e.g. after the premium screen returned.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return uriInfoList.size();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Rows are recycled, so each bind resets the font, the hidden resize layout and the button
        // background.
        holder.txt_size.setTypeface(ttf);
        holder.lay_Resize.setVisibility(View.GONE);
        holder.btnViewImage.setBackgroundResource(R.drawable.options);
        Uri uri = uriInfoList.get(position);
        // Both Glide caches are off, so the URI is decoded afresh on each bind; a failed load
        // shows the thump drawable.
        Glide.with(context)
                .load(uri.toString())
                .error(R.drawable.thump)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(holder.viewImage);
        // A null first entry means no file info was found; the label then shows "---" and the size
        // lookup is skipped.
        String[] fileInfo = MediaStoreSaver.getFileInfo(context, uri, MediaStoreSaver.MediaType.IMAGE, new FirebaseReporter());
        if (fileInfo[0] == null) {
            holder.txt_size.setText("---");
        } else {
            setImageSize(uri, holder.txt_size);
        }
        // The listeners capture the bound position; removeAt rebinds the rows after a removal so
        // these values move with the list.
        holder.btnViewImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOptionsDialog(position);
            }
        });
        holder.viewImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performItemClick(position);
            }
        });
    }

    private void performItemClick(final int position) {
        // Stored first because onAdDismissed, called after the ad closes, needs it.
        this.position = position;
        // The ad is shown only with an application, ads not disabled and a connected network;
        // otherwise the image opens at once. A missing ad id defaults to 0.
        if (app != null && !prefs.getBoolean("isAdsDisabled", false) && isNetworkAvailable(context)) {
            int interstitialAdId = app.adConfig.getInt(AdPlacement.RECYCLER_SAVE_PHOTO_ADAPTER_INTERSTITIAL, 0);
            app.adManager.showInterstitial((Activity) context, interstitialAdId, this);
        } else {
            launchActivity(position);
        }
    }

    @Override
    public void onAdDismissed() {
        launchActivity(position);
    }

    @Override
    public void openPremium() {
        // The premium screen's result goes back through the caller's launcher, which can then call
        // refresh.
        resultLauncher.launch(new Intent(context, PremiumActivity.class));
    }

    private void launchActivity(int position) {
        Intent intent = new Intent(context, ShareImageActivity.class);
        // ShareImageActivity receives the image as the intent's data URI.
        intent.setData(uriInfoList.get(position));
        context.startActivity(intent);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_layout_quotes, parent, false);
        return new ViewHolder(view);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView viewImage;
        RelativeLayout lay_Resize;
        TextView txt_size;
        ImageButton btnViewImage;

        public ViewHolder(View view) {
            super(view);
            this.viewImage = view.findViewById(R.id.imageView);
            this.lay_Resize = view.findViewById(R.id.lay_Resize);
            this.txt_size = view.findViewById(R.id.txt_size);
            this.btnViewImage = view.findViewById(R.id.btnViewImage);
        }

    }

    private void setImageSize(Uri uri, TextView txt_size) {
        try {
            BitmapFactory.Options bmOptions = AdsHelper.getBitmapOptions(context, uri, new FirebaseReporter());

            // The label prints bitWidth*bitHeight, which gives
            // outWidth*outHeight. An EXIF rotation of 90 or 270 swaps them, so a 4000x3000 file
            // rotated 90 reads 3000*4000.
            int bitHeight = bmOptions.outHeight;
            int bitWidth = bmOptions.outWidth;
            int rotate = ExifHelper.getRotation(context, uri, new FirebaseReporter());
            if (rotate != 0) {
                if (rotate == 90 || rotate == 270) {
                    bitHeight = bmOptions.outWidth;
                    bitWidth = bmOptions.outHeight;
                }

            }
            // The byte length comes from the content resolver, and the descriptor is closed at
            // once. If it is null, or its length is unknown (-1), the size is at most 1024 and
            // only the pixel size is shown.
            AssetFileDescriptor descriptor = context.getContentResolver().openAssetFileDescriptor(uri, "r");
            long fileSize = descriptor != null ? descriptor.getLength() : 0;
            if (descriptor != null) {
                descriptor.close();
            }

            // Binary units are used: 2621440 bytes is over 1048576 and reads "~2.5MB", while 1536
            // bytes reads "~1.5KB". The "##.##" pattern keeps at most two decimals.
            if (fileSize > 1048576) {
                DecimalFormat df = new DecimalFormat("##.##");
                String strmbsize = df.format(fileSize / 1048576f);
                txt_size.setText(bitWidth + "*" + bitHeight + "px (~" + strmbsize + "MB)");
            } else if (fileSize > 1024) {
                DecimalFormat df = new DecimalFormat("##.##");
                String strKbsize = df.format(fileSize / 1024f);
                txt_size.setText(bitWidth + "*" + bitHeight + "px (~" + strKbsize + "KB)");
            } else {
                txt_size.setText(bitWidth + "*" + bitHeight + "px");
            }
        } catch (Exception e) {
            // On any exception the label is left unwritten and the error is reported.
            e.printStackTrace();
            new FirebaseReporter().report(e, "Exception");
        }
    }

    private void showOptionsDialog(final int position) {

        final Dialog dialog = new Dialog(context);
        // The title feature must be requested before setContentView adds content to the window.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.options_dialog);

        CustomTextView txt_open = dialog.findViewById(R.id.open);
        txt_open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open goes through performItemClick, so the same ad rules apply as for a
                // thumbnail tap.
                performItemClick(position);
                dialog.dismiss();
            }
        });
        CustomTextView txt_delete = dialog.findViewById(R.id.delete);
        txt_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row is removed only when deleteFile reports success, so the list and the
                // media store stay in step.
                if (deleteFile(uriInfoList.get(position))) {
                    removeAt(position);
                }
                dialog.dismiss();
            }
        });
        CustomTextView txt_cancel = dialog.findViewById(R.id.cancel);
        txt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Set before show() so the open animation uses this style.
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_;
        dialog.show();
    }

    private boolean deleteFile(Uri uri) {
        // Where Android asks the user to confirm first, false comes back now and the row goes
        // once the activity hands the answer to MediaStoreSaver.handleActivityResult.
        return MediaStoreSaver.deleteImage((Activity) context, uri, new MediaStoreSaver.DeleteListener() {
            @Override
            public void onDeleted(Uri deleted) {
                // Looked up by URI, not by position, because the list may have changed before the
                // user answered; -1 means the row is already gone.
                int index = uriInfoList.indexOf(deleted);
                if (index >= 0) {
                    removeAt(index);
                }
            }
        }, new FirebaseReporter());
    }

    public void removeAt(int position) {
        uriInfoList.remove(position);
        // notifyItemRemoved animates the removal; the range change makes the later rows rebind, so
        // their click listeners get their new positions.
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, uriInfoList.size());
    }

    private boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which counts as offline.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so a row's id changes when an earlier row is removed.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so the RecyclerView pools holders per position
        // rather than sharing them between rows.
        return position;
    }
}
