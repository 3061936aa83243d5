package com.dalsarix.photoresizer.adepter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dalsarix.photoresizer.R;
import com.dalsarix.photoresizer.activity.CrashlyticsTracker;
import com.dalsarix.photoresizer.activity.InterstitialAdsHelper;
import com.dalsarix.photoresizer.activity.ShareImageActivity;
import com.dalsarix.photoresizer.view.CustomTextView;
import com.dalsarix.photoresizer.view.ExifUtils;
import com.dalsarix.photoresizer.view.ImageUtils;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Adapter for a list of saved image paths. Each row shows a thumbnail, the pixel dimensions and
 * the file size, plus an options menu for open and delete.
 */
public class RecyclerSavePhotoAdapter extends RecyclerView.Adapter<RecyclerSavePhotoAdapter.ViewHolder> {
    Context context;
    ArrayList<String> uriInfoList;
    InterstitialAdsHelper mInterstitialAdsHelper = null;
    SharedPreferences prefs;
    Typeface ttf;

    public RecyclerSavePhotoAdapter(Activity context,
                                    ArrayList<String> uriInfoList,
                                    InterstitialAdsHelper mInterstitialAdsHelper) {
        super();
        this.context = context;
        this.uriInfoList = uriInfoList;
        this.mInterstitialAdsHelper = mInterstitialAdsHelper;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        ttf = ImageUtils.getTextTypeface(context);
    }

    @Override
    public int getItemCount() {
        return uriInfoList.size();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Always hide the resize panel and reset the button on every bind, so no row keeps a state
        // set elsewhere.
        holder.txt_size.setTypeface(ttf);
        holder.lay_Resize.setVisibility(View.GONE);
        holder.btnViewImage.setBackgroundResource(R.drawable.options);
        Uri uri = Uri.parse(uriInfoList.get(position));
        // Disk and memory caching are both off, so every bind loads the current file contents
        // instead of a cached copy.
        Glide.with(context)
                .load(uri.toString())
                .error(R.drawable.thump)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(holder.viewImage);
        File file = new File(uri.toString());
        // When no file exists at the stored string, the size label shows "---" and the bitmap
        // header is never read.
        if (!file.exists()) {
            holder.txt_size.setText("---");
        } else {
            setImageSize(uri, holder.txt_size);
        }
        // These listeners capture the bound position. They stay correct after a delete only
        // because removeAt rebinds the following rows.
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
        // The interstitial is shown only when ads are not disabled in preferences and a network is
        // connected. Otherwise the viewer opens at once.
        if (!prefs.getBoolean("isAdsDisabled", false) && isNetworkAvailable(context)) {
            mInterstitialAdsHelper.showInterstitialAd(new InterstitialAdsHelper.ActionListener() {
                @Override
                public void performAction() {
                    launchActivity(position);
                }
            });
        } else {
            launchActivity(position);
        }
    }

    private void launchActivity(int position) {
        Intent intent = new Intent(context, ShareImageActivity.class);
        intent.setData(Uri.parse(uriInfoList.get(position)));
        context.startActivity(intent);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_layout_quotes, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView viewImage;
        RelativeLayout lay_Resize;
        TextView txt_size;
        ImageButton btnViewImage;

        public ViewHolder(View view) {
            super(view);
            this.viewImage = (ImageView) view.findViewById(R.id.imageView);
            this.lay_Resize = (RelativeLayout) view.findViewById(R.id.lay_Resize);
            this.txt_size = (TextView) view.findViewById(R.id.txt_size);
            this.btnViewImage = (ImageButton) view.findViewById(R.id.btnViewImage);
        }

    }

    private void setImageSize(Uri uri, TextView txt_size) {
        try {

            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            // Only the header is decoded, so the dimensions are known without allocating the
            // pixels.
            bmOptions.inJustDecodeBounds = true;
            File file = new File(uri.getPath().toString());
            BitmapFactory.decodeFile(file.getAbsolutePath(), bmOptions);

            // The names are swapped on purpose. The label prints bitHeight*bitWidth, which gives
            // outWidth*outHeight. An EXIF rotation of 90 or 270 swaps them, so a 4000x3000 file
            // rotated 90 reads 3000*4000.
            int bitWidth = bmOptions.outHeight;
            int bitHeight = bmOptions.outWidth;
            int rotate = ExifUtils.getExifRotation(file.getAbsolutePath());
            if (rotate != 0) {
                if (rotate == 90 || rotate == 270) {
                    bitWidth = bmOptions.outWidth;
                    bitHeight = bmOptions.outHeight;
                }

            }
            long calculatesize = file.length();

            // Anything over 1048576 bytes is shown in MB, with up to two decimals: 2621440 bytes
            // gives "~2.5MB". Over 1024 bytes is shown in KB: 1536 gives "~1.5KB". Smaller files
            // get no size suffix.
            if (calculatesize > 1048576) {
                DecimalFormat df = new DecimalFormat("##.##");
                String strmbsize = df.format(calculatesize / 1048576f);
                txt_size.setText(bitHeight + "*" + bitWidth + "px (~" + strmbsize + "MB)");
            } else if (calculatesize > 1024) {
                DecimalFormat df = new DecimalFormat("##.##");
                String strKbsize = df.format(calculatesize / 1024f);
                txt_size.setText(bitHeight + "*" + bitWidth + "px (~" + strKbsize + "KB)");
            } else {
                txt_size.setText(bitHeight + "*" + bitWidth + "px");
            }
        } catch (Exception e) {
            e.printStackTrace();
            CrashlyticsTracker.report(e, "Exception");
        }
    }

    private void showOptionsDialog(final int position) {

        final Dialog dialog = new Dialog(context);
        // requestFeature must come before setContentView, or the window rejects it.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.options_dialog);

        CustomTextView txt_open = (CustomTextView) dialog.findViewById(R.id.open);
        txt_open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performItemClick(position);
                dialog.dismiss();
            }
        });
        CustomTextView txt_delete = (CustomTextView) dialog.findViewById(R.id.delete);
        txt_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row is removed only when deleteFile reports success, so the list and the
                // disk stay in step.
                if (deleteFile(Uri.parse(uriInfoList.get(position)))) {
                    removeAt(position);
                }
                dialog.dismiss();
            }
        });
        CustomTextView txt_cancel = (CustomTextView) dialog.findViewById(R.id.cancel);
        txt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_;
        dialog.show();
    }

    private boolean deleteFile(Uri uri) {
        boolean deleted = false;
        try {
            File file = new File(uri.getPath());
            // Up to three attempts: the plain path, the canonical path (resolving links), and
            // finally the app's private file of the same name. The result comes from the last
            // attempt made.
            deleted = file.delete();
            if (file.exists()) {
                try {
                    deleted = file.getCanonicalFile().delete();
                } catch (IOException e) {
                    e.printStackTrace();
                    CrashlyticsTracker.report(e, "Exception");
                }
                if (file.exists())
                    deleted = context.getApplicationContext().deleteFile(file.getName());
            }
            // The media scanner is notified so that galleries drop the deleted file.
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        } catch (Exception e) {
            // If an exception occurs, a toast is shown, and the result is whatever the last
            // completed delete attempt returned.
            Toast.makeText(context, context.getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
            CrashlyticsTracker.report(e, "Exception");
        }
        return deleted;
    }

    public void removeAt(int position) {
        uriInfoList.remove(position);
        notifyItemRemoved(position);
        // Rebind every row from the removed index to the end, so their click listeners pick up the
        // shifted positions.
        notifyItemRangeChanged(position, uriInfoList.size());
    }

    private boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position gets its own view type, so a holder is never reused for a different row.
        return position;
    }
}
