/*
 * Shows a list of image file paths as RecyclerView rows, each with a thumbnail, its pixel
 * dimensions and its file size, plus buttons that lead to cropping, resizing or a share screen.
 * Each odd row is compared with the row before it to show how many bytes the resize saved. A
 * zoom-in/zoom-out animation plays once per position, tracked in a shared flag array. Crop taps
 * open a chain of dialogs (crop mode, then ratio, then a custom size or ratio form) that ends by
 * starting CropActivity with a ratio string, while resize taps go back to the hosting activity
 * through OnGetResizeImage. Crop and resize are refused with a wait dialog while
 * BatchResizeService is running, and opening the share screen may first show an interstitial ad.
 */
package com.dalsarix.photoresizer.adepter;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dalsarix.photoresizer.R;
import com.dalsarix.photoresizer.activity.CrashlyticsTracker;
import com.dalsarix.photoresizer.activity.CropActivity;
import com.dalsarix.photoresizer.activity.InterstitialAdsHelper;
import com.dalsarix.photoresizer.activity.ShareImageActivity;
import com.dalsarix.photoresizer.interfaces.OnGetResizeImage;
import com.dalsarix.photoresizer.service.BatchResizeService;
import com.dalsarix.photoresizer.view.CustomTextView;
import com.dalsarix.photoresizer.view.ExifUtils;
import com.dalsarix.photoresizer.view.HeaderTextView;
import com.dalsarix.photoresizer.view.ImageUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Adapter over a list of path strings. A position indexes both uriInfoList and showSaved, and
 * showSaved is sized from the list only once, at construction.
 */
public class RecyclerPhotoAdapter extends RecyclerView.Adapter<RecyclerPhotoAdapter.ViewHolder>{

    Context context;
    ArrayList<String> uriInfoList;
    /**
     * Preset labels for the dialogs. The last entry of each is the localized custom string, and in
     * ratioNameArr that entry sits at index 6, which showCropDialog relies on.
     */
    String [] cropOptionsArr,ratioNameArr,persentageDimnsArr,keepRatioArr,resizeWHArr;
    Animation zoomIn,zoomOut;
    AnimationSet animationSet;
    Typeface ttf;
    float screenWidth;
    OnGetResizeImage getResize;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    InterstitialAdsHelper mInterstitialAdsHelper = null;
    /**
     * One flag per position: true means the saved-size animation should still play for that row.
     * setSaveSize clears the flag after starting the animation, and updateItem sets it again.
     */
    boolean[] showSaved;
    /**
     * Returns true only when an active network exists and reports itself connected. It decides
     * whether an interstitial is attempted before opening the share screen.
     */
    private  boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    /**
     * The activity passed in must also implement OnGetResizeImage, because it is cast to that
     * interface for resize taps. An activity that does not implement it throws ClassCastException
     * here.
     */
    public RecyclerPhotoAdapter(Activity context, ArrayList<String> uri_arr_forresize,
                                InterstitialAdsHelper mInterstitialAdsHelper) {
        this.context=context;
        this.uriInfoList = uri_arr_forresize;
        showSaved = new boolean[uri_arr_forresize.size()];
        getResize = (OnGetResizeImage)context;

        cropOptionsArr=new String[]{context.getResources().getString(R.string.no_restriction),
                context.getResources().getString(R.string.aspect_ratio),
                context.getResources().getString(R.string.output_size)};

        // These ratio labels are passed unchanged to CropActivity as the "valueOfPosition" extra,
        // for example "3:4".
        ratioNameArr=new String[]{"1:1","2:3","3:4","4:3",
                "9:16","16:9",context.getResources().getString(R.string.custom)};

        persentageDimnsArr=new String[]{"25%","40%","50%","75%"
                ,context.getResources().getString(R.string.custom)};
        this.mInterstitialAdsHelper = mInterstitialAdsHelper;
        ttf = ImageUtils.getTextTypeface(context);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        editor = prefs.edit();

        // The screen width in pixels chooses between two preset lists. Widths of 720 or less get
        // the shorter lists, and wider screens get extra large sizes such as 2550 * 3300.
        DisplayMetrics metrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth=metrics.widthPixels;

        // Every row starts out eligible to play its saved-size animation once.
        for(int p=0;p<showSaved.length;p++) {
            showSaved[p] = true;
        }

        if(screenWidth<=720){
            keepRatioArr=new String[]{"128","256","512","720","851","1024",
                    "1080","1280",context.getResources().getString(R.string.custom)};
            resizeWHArr=new String[]{"1080 * 1080","851 * 315","1080 * 1920",
                    "1920 * 1080","1280 * 720","720 * 1280",
                    "1920 * 1024","1500 * 500",context.getResources().getString(R.string.custom)};

        }
        else {
            keepRatioArr=new String[]{"256","512","720","851","1024",
                    "1080","1280","1920","2550","1500",
                    context.getResources().getString(R.string.custom)};
            resizeWHArr=new String[]{"1080 * 1080","851 * 315","1080 * 1920",
                    "1920 * 1080","1280 * 720","720 * 1280","1920 * 1024",
                    "2550 * 3300","1500 * 500","3072 * 1920",
                    context.getResources().getString(R.string.custom)};
        }
        // Grows from zero to full size over 500 ms, pivoting on the view's top-left corner because
        // both pivots are 0 relative to the view itself.
        zoomIn = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        zoomIn.setFillAfter(false);
        zoomIn.setDuration(500);

        // Shrinks back to zero after a 1500 ms offset, so the combined timeline is grow 0–500 ms,
        // hold, shrink 1500–2000 ms. Because fillAfter is set, the label stays collapsed once the
        // set ends.
        zoomOut = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
        zoomOut.setFillAfter(true);
        zoomOut.setStartOffset(1500);
        zoomOut.setDuration(500);

        // A single AnimationSet instance is built here and started on txtsavesize views, both from
        // setSaveSize and from the txtSaved tap handler.
        animationSet= new AnimationSet(true);
        animationSet.addAnimation(zoomIn);
        animationSet.addAnimation(zoomOut);
        animationSet.setFillAfter(true);
    }

    @Override
    public int getItemCount() {
        return uriInfoList.size();
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
        final int pos = position;

        // Typefaces are applied on every bind, because a holder's views are inflated without them
        // in onCreateViewHolder.
        viewHolder.txt_size.setTypeface(ttf);
        viewHolder.txtsavesize.setTypeface(ttf);
        viewHolder.txtSaved.setTypeface(ttf);

        // Each entry is parsed as a Uri for Glide and for the size helpers, and its raw string is
        // also used directly as a file path below.
        final Uri uri = Uri.parse(uriInfoList.get(position));

        /**
         * here set resized images simply
         */
        Glide.with(context).load(uri.toString())
                .error(R.drawable.thump)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(viewHolder.imageView);


        // The File is built from the whole Uri string, so existence is checked on the raw entry
        // text. A missing file shows "---", and every click handler rechecks exists() before doing
        // anything.
        final File pictureFile = new File(uri.toString());
        if (!pictureFile.exists()) {
            viewHolder.txt_size.setText("---");
        } else {
            setImageSize(uri, viewHolder.txt_size);

            // An odd position is treated as the resized copy of the entry at position - 1, so
            // position 3 is compared with position 2. Position 0 never enters this branch, so the
            // index is never negative.
            if (position % 2 != 0) {
                final Uri oriUrl = Uri.parse(uriInfoList.get(position - 1));
                setSaveSize(oriUrl,uri, viewHolder.txtSaved,
                        viewHolder.txtsavesize,position);
            }
        }
        // Tapping the savings label replays the zoom animation on the detail text, whatever the
        // showSaved flag says.
        viewHolder.txtSaved.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewHolder.txtsavesize.startAnimation(animationSet);
            }
        });
        viewHolder.lay_crop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Crop is refused while a batch resize is running. The bounds check guards against
                // the list having shrunk since bind time, because pos was captured then.
                if (!isMyServiceRunning(BatchResizeService.class)) {
                    if (pictureFile.exists() && pos <= (uriInfoList.size()-1)) {
                        showCropDialog(context,pos,Uri.parse(uriInfoList.get(pos)),"cropOption");
                    }
                }else {
                    waitRunningDialog();
                }
            }
        });
        viewHolder.lay_resize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!isMyServiceRunning(BatchResizeService.class)) {
                    if (pictureFile.exists() && pos <= (uriInfoList.size() - 1)) {
                        // Resizing is handed to the hosting activity through the interface cast in
                        // the constructor.
                        getResize.getResize(pos, Uri.parse(uriInfoList.get(pos)));
                    }
                } else {
                    waitRunningDialog();
                }
            }
        });
        viewHolder.btnViewImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This handler has no service check, so viewing an image still works during batch
                // resizing.
                if(pictureFile.exists() && pos <=(uriInfoList.size()-1)) {
                    performItemClick(pos);
                }
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_layout_quotes, parent ,false);
        return new ViewHolder(view);
    }

    /**
     * Item ids are simply positions, so an id changes whenever entries shift.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returning the position makes every row its own view type, so RecyclerView only reuses a
     * holder for the same position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * Caches the row's views from row_layout_quotes once per inflated row.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        RelativeLayout lay_crop, lay_resize;
        TextView txt_size, txtsavesize, txtSaved;
        ImageButton btnViewImage;

        public ViewHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.imageView);
            lay_crop = view.findViewById(R.id.lay_crop);
            lay_resize = view.findViewById(R.id.lay_resize);
            txt_size = view.findViewById(R.id.txt_size);
            txtsavesize = view.findViewById(R.id.txtsavesize);
            txtSaved = view.findViewById(R.id.txtSaved);
            btnViewImage = view.findViewById(R.id.btnViewImage);
        }
    }

    /**
     * Resets the row's animation flag and rebinds it, so the saved-size animation plays again. pos
     * must be below the list size given to the constructor, because showSaved is never resized.
     */
    public void updateItem(int pos){
        showSaved[pos] = true;
        notifyItemChanged(pos);
    }
    /**
     * An interstitial is attempted only when the "isAdsDisabled" preference is false and a network
     * is connected. In that case the launch waits for the helper's callback; otherwise the share
     * screen opens directly.
     */
    private void performItemClick(final int pos) {
        if (!prefs.getBoolean("isAdsDisabled", false) && isNetworkAvailable(context)) {
            mInterstitialAdsHelper.showInterstitialAd(new InterstitialAdsHelper.ActionListener() {
                @Override
                public void performAction() {
                    launchActivity(pos);
                }
            });
        } else {
            launchActivity(pos);
        }
    }

    private void launchActivity(int pos) {
        Intent shareImag = new Intent(context, ShareImageActivity.class);
        shareImag.setData(Uri.parse(uriInfoList.get(pos)));
        context.startActivity(shareImag);
    }

    /**
     * Starts CropActivity with three extras: the ratio or "w:h" string as "valueOfPosition", the
     * list position as "positionIs", and "adjectsize", which is true only on the output-size path.
     * The intent is built on the adapter's context but started on the one passed in.
     */
    private void callActivity(Context context, int position, Uri uri, String ratio, boolean adjectsize){
        Intent crop_act = new Intent(this.context, CropActivity.class);
        crop_act.putExtra("valueOfPosition", ratio);
        crop_act.putExtra("positionIs", position);
        crop_act.putExtra("adjectsize", adjectsize);
        crop_act.setData(uri);
        context.startActivity(crop_act);
    }
    /**
     * Serves two modes, chosen by cropOption: "cropOption" lists the three crop choices, and any
     * other value lists ratios. Choosing Aspect Ratio calls this method again in ratio mode, so
     * one dialog replaces another in a chain.
     */
    private void showCropDialog(final Context context, final int position, final Uri uri, final String cropOption) {
        final Dialog dialog = new Dialog(context, android.R.style.Theme_DeviceDefault_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.crop_dialog);
        dialog.setCancelable(true);
        ListView listView = dialog.findViewById(R.id.listView);

        ArrayAdapter mAdapter;
        if (cropOption.equals("cropOption")) {
            HeaderTextView txt_header = dialog.findViewById(R.id.txt_header);
            txt_header.setText(context.getResources().getString(R.string.crop_title));
            mAdapter = new ArrayAdapter<String>(context, R.layout.item_dialog, R.id.txt_noRestriction, cropOptionsArr);
        } else {
            HeaderTextView txt_header = dialog.findViewById(R.id.txt_header);
            txt_header.setText(context.getResources().getString(R.string.ratio_title));
            mAdapter = new ArrayAdapter<String>(context, R.layout.item_dialog, R.id.txt_noRestriction, ratioNameArr);
        }

        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int itemPosition, long id) {
                if (cropOption.equals("cropOption")) {
                    // Index 0 is no restriction, 1 is aspect ratio and 2 is output size, following
                    // the order of cropOptionsArr.
                    if (itemPosition == 0) {
                        callActivity(context, position, uri, "NoRestriction", false);
                    } else if (itemPosition == 1) { // 1= Aspect Ratio
                        showCropDialog(context,position,uri,"ratioOption");
                    } else {
                        showImageOutputDialog(position,uri,"Size");
                    }
                } else {
                    // Index 6 is the custom entry of ratioNameArr. Indices 0 to 5 pass their
                    // label, such as "16:9", straight to CropActivity.
                    if (itemPosition != 6) { // ratio dialog from crop Dialog.
                        callActivity(context, position, uri, ratioNameArr[itemPosition], false);
                    } else { // itemPosition == 6
                        showImageOutputDialog(position, uri, "RatioSize");
                    }
                }
                // The dialog is dismissed after any choice, including when a follow-up dialog has
                // just been opened.
                dialog.dismiss();
            }
        });
        // The window animation is set before show(). The layout params from ImageUtils and the dim
        // flag are applied to the window after it is shown.
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_;
        dialog.show();
        dialog.getWindow().setAttributes(ImageUtils.getWindowLayoutparams(dialog));
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }
    /**
     * Collects two integers, either as an output size (mode "Size") or as a custom ratio (any
     * other mode). Only the "Size" mode checks them against the image's pixel dimensions; ratios
     * are accepted as typed.
     */
    private void showImageOutputDialog(final int position, final Uri uri, final String cropSize) {
        final Dialog dialog = new Dialog(context, android.R.style.Theme_DeviceDefault_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.cropsize_dialog);
        dialog.setCancelable(true);

        // A bounds-only decode: inJustDecodeBounds fills outWidth and outHeight without loading
        // pixels. If the file cannot be decoded, both are -1, so any positive size then fails the
        // check.
        Uri imageUri = Uri.parse(uriInfoList.get(position));//image size to check
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        String imagePath = imageUri.getPath().toString();
        File imgPath = new File(imagePath);
        BitmapFactory.decodeFile(imgPath.getAbsolutePath(), bmOptions);
        int original_width = bmOptions.outWidth;
        int original_height = bmOptions.outHeight;

        // For a rotation of 90 or 270, the stored width and height are swapped so the limits match
        // the image as displayed. For example, a 4000×3000 file rotated 90 allows at most 3000
        // wide and 4000 high.
        int rotationAngle = ExifUtils.getExifRotation((imgPath.getAbsolutePath()));
        if (rotationAngle != ExifInterface.ORIENTATION_UNDEFINED) {
            if (rotationAngle == 90 || rotationAngle == 270) {
                original_width = bmOptions.outHeight;
                original_height = bmOptions.outWidth;
            }
        }
        final EditText editWidth = dialog.findViewById(R.id.editWidth);
        final EditText editHeight = dialog.findViewById(R.id.editHeight);
        final CustomTextView txtError = dialog.findViewById(R.id.txtError);

        editWidth.setTypeface(ttf);
        editHeight.setTypeface(ttf);
        txtError.setTypeface(ttf);
        Button btnOK = dialog.findViewById(R.id.btn_ok);
        btnOK.setTypeface(ttf);

        if (cropSize.equals("Size")) {
            HeaderTextView txt_header = dialog.findViewById(R.id.txt_header);
            txt_header.setText(context.getResources().getString(R.string.crop_title1));

            editWidth.setHint(context.getResources().getString(R.string.txt_Width));
            editHeight.setHint(context.getResources().getString(R.string.txt_Height));
        } else {
            HeaderTextView txt_header = dialog.findViewById(R.id.txt_header);
            txt_header.setText(context.getResources().getString(R.string.ratio_title1));

            editWidth.setHint(context.getResources().getString(R.string.xRatio1));
            editHeight.setHint(context.getResources().getString(R.string.yRatio1));
        }
        // Any edit to either field hides the previous error message.
        editWidth.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                txtError.setVisibility(View.GONE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        editHeight.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                txtError.setVisibility(View.GONE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Final copies, so the click handler can read the rotation-adjusted limits.
        final int TempOriginal_width = original_width;
        final int TempOriginal_height = original_height;
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Both fields must be non-empty. Width is checked before height, so only the
                    // first failure is shown: with limits 3000×4000, an input of 3500×5000 reports
                    // only the width limit of 3000.
                    if (!editWidth.getText().toString().equals("") && !editHeight.getText().toString().equals("")) {

                        final int widthIs = Integer.parseInt(editWidth.getText().toString());
                        final int heightIs = Integer.parseInt(editHeight.getText().toString());

                        if (cropSize.equals("Size")) {
                            if (widthIs > TempOriginal_width) {
                                txtError.setVisibility(View.VISIBLE);
                                if (cropSize.equals("Size")) {
                                    String errorIs = context.getResources().getString(R.string.error_size1) + " " + TempOriginal_width;
                                    txtError.setText(errorIs);
                                }
                            } else if (heightIs > TempOriginal_height) {
                                txtError.setVisibility(View.VISIBLE);
                                if (cropSize.equals("Size")) {
                                    String errorIs = context.getResources().getString(R.string.error_size2) + " " + TempOriginal_height;
                                    txtError.setText(errorIs);
                                }
                            } else {
                                txtError.setVisibility(View.GONE);

                                // The values are joined as "width:height", so 800 and 600 give
                                // "800:600". Ratios use the same format, and CropActivity tells
                                // the two apart by the adjectsize flag.
                                String sizeRatioIs = String.valueOf(widthIs) + ":" + String.valueOf(heightIs);
                                if (cropSize.equals("Size")) {
                                    callActivity(context, position, uri, sizeRatioIs, true);
                                }else{
                                    callActivity(context, position, uri, sizeRatioIs, false);
                                }
                                dialog.dismiss();
                            }
                        }
                        else {
                            txtError.setVisibility(View.GONE);

                            String sizeRatioIs = String.valueOf(widthIs) + ":" + String.valueOf(heightIs);
                            if (cropSize.equals("Size")) {
                                callActivity(context, position, uri, sizeRatioIs, true);
                            }else{
                                callActivity(context, position, uri, sizeRatioIs, false);
                            }
                            dialog.dismiss();
                        }
                    } else {
                        // When a field is empty, the message names width if width is empty, and
                        // height otherwise. Its wording depends on whether the mode is size or
                        // ratio.
                        if (editWidth.getText().toString().equals("")) {
                            txtError.setVisibility(View.VISIBLE);
                            if (cropSize.equals("Size"))
                                txtError.setText(context.getResources().getString(R.string.emptyWidth));
                            else
                                txtError.setText(context.getResources().getString(R.string.emptyXRatio_hint));
                        } else {
                            txtError.setVisibility(View.VISIBLE);
                            if (cropSize.equals("Size"))
                                txtError.setText(context.getResources().getString(R.string.emptyHeight));
                            else
                                txtError.setText(context.getResources().getString(R.string.emptyYratio_hint));
                        }
                    }
                } catch (NumberFormatException e) {
                    // A NumberFormatException, such as input too large for an int, is reported,
                    // and the dialog stays open without an error message.
                    e.printStackTrace();
                    CrashlyticsTracker.report(e, "Exception");
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                    CrashlyticsTracker.report(e, "Exception");
                }
            }
        });
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_;
        dialog.show();
        dialog.getWindow().setAttributes(ImageUtils.getWindowLayoutparams(dialog));
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    /**
     * Writes "W*Hpx" plus an approximate file size. For example, 2,500,000 bytes shows
     * "(~2.38MB)", 1,500 bytes shows "(~1.46KB)", and 1,024 bytes or less shows the dimensions
     * only. Any exception is reported and leaves the label unchanged.
     */
    private void setImageSize(Uri uri, TextView size) {
        try {
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            bmOptions.inJustDecodeBounds = true;
            String imagePath = uri.getPath().toString();
            File imgPath = new File(imagePath);
            BitmapFactory.decodeFile(imgPath.getAbsolutePath(), bmOptions);
            int original_height = bmOptions.outHeight;
            int original_width = bmOptions.outWidth;
            // Applies the same 90/270 swap as showImageOutputDialog, so the label matches the
            // displayed orientation.
            int rotationAngle = ExifUtils.getExifRotation((imgPath.getAbsolutePath()));
            if (rotationAngle != ExifInterface.ORIENTATION_UNDEFINED) {
                if (rotationAngle == 90 || rotationAngle == 270) {
                    original_height = bmOptions.outWidth;
                    original_width = bmOptions.outHeight;
                }
            }
            long fileSize = imgPath.length();
            if (fileSize > 1048576) {
                size.setText(original_width + "*" + original_height + "px (~" + new DecimalFormat("##.##").format((float) fileSize / 1048576) + "MB)");
            } else if (fileSize > 1024) {
                size.setText(original_width + "*" + original_height + "px (~" + new DecimalFormat("##.##").format((float) fileSize / 1024) + "KB)");
            } else {
                size.setText(original_width + "*" + original_height + "px");
            }
        } catch (Exception e) {
            e.printStackTrace();
            CrashlyticsTracker.report(e, "Exception");
        }
    }
    /**
     * Compares the byte lengths of the original and resized files, and shows both the percentage
     * saved and the absolute saving.
     */
    private void setSaveSize(Uri original, Uri resized, TextView save, TextView saveSize, int pos) {
        try {
            String imagePath_one = original.getPath().toString();
            File imgPath_one = new File(imagePath_one);

            String imagePath_two = resized.getPath().toString();
            File imgPath_two = new File(imagePath_two);

            long sizeOfOrg = imgPath_one.length();
            long sizeOfResize = imgPath_two.length();
            long dif = sizeOfOrg - sizeOfResize;
            // An integer percentage: an original of 2,000,000 bytes and a resized file of 500,000
            // give dif 1,500,000 and 75, shown as "75% saved" with "~1.43MB". If the original has
            // zero length, this division throws, and the catch below reports it.
            long percentage = (dif * 100) / sizeOfOrg;

            // A saving is shown only when it lies strictly between 0 and 100 percent. A resized
            // file that is equal or larger, or one that is empty (which gives 100), hides both
            // labels.
            if (percentage > 0 && percentage < 100) {
                String percent = new DecimalFormat("##.##").format(percentage);
                save.setText(percent + "% " + context.getResources().getString(R.string.saved));
                if (dif > 1048576) {
                    String text = context.getResources().getString(R.string.tinyText) + " " +
                            percent + "% (" + context.getResources().getString(R.string.saved) + " ~" +
                            new DecimalFormat("##.##").format((float) dif / 1048576) + "MB)";
                    saveSize.setText(text);
                } else {
                    String text = context.getResources().getString(R.string.tinyText) + " " +
                            percent + "% (" + context.getResources().getString(R.string.saved) + " ~" +
                            new DecimalFormat("##.##").format((float) dif / 1024) + "KB)";
                    saveSize.setText(text);
                }

                save.setVisibility(View.VISIBLE);
                saveSize.setVisibility(View.VISIBLE);
                // The animation plays once per position until updateItem resets the flag, so
                // rebinding while scrolling does not replay it.
                if (showSaved[pos]) {
                    saveSize.startAnimation(animationSet);
                    showSaved[pos] = false;
                }
            }
            else {
                save.setVisibility(View.GONE);
                saveSize.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            CrashlyticsTracker.report(e, "Exception");
        }
    }
    /**
     * Matches by fully qualified class name against every running service that ActivityManager
     * reports. The MAX_VALUE limit asks for all entries.
     */
    public boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    /**
     * An informational dialog shown instead of crop or resize while the batch service is running.
     * Its OK button only dismisses it.
     */
    private void waitRunningDialog(){
        final Dialog dialog = new Dialog(context, android.R.style.Theme_DeviceDefault_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.running_dialog);
        dialog.setCancelable(true);

        HeaderTextView txt_header = dialog.findViewById(R.id.txt_header);
        txt_header.setText(context.getResources().getString(R.string.backendprocess_title));

        CustomTextView txtDes = dialog.findViewById(R.id.txtDes);
        txtDes.setText(context.getResources().getString(R.string.waitDes));

        Button btnOK = dialog.findViewById(R.id.btn_ok);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation_;
        dialog.show();
        dialog.getWindow().setAttributes(ImageUtils.getWindowLayoutparams(dialog));
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }
}
