/*
 * Shows the images in the output folder named by the "folderPath" preference as a two-column grid,
 * loading them off the main thread. onCreate sets up the window, the optional banner, the click
 * handlers and the grid, then starts LoadImagesTask. That task's doInBackground calls loadImages,
 * and onPostExecute passes the list to showResults, which either attaches an ImageAdapter or
 * reveals the empty view. The adapter is handed resultLauncher, and a RESULT_OK coming back
 * through it makes onResultReturned refresh the grid. onDestroy dismisses the task's dialog,
 * cancels a pending or running task, clears Glide's caches and drops the view references.
 */
package com.dalsarix.photoresizer.activity;

import ads.AdBanner;

import utils.DimensionUtils;
import utils.MediaStoreSaver;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapters.ImageAdapter;

import com.bumptech.glide.Glide;
import com.dalsarix.photoresizer.view.CustomTextView;

import java.util.ArrayList;
import java.util.List;

import res.ColorRes;
import res.IdRes;
import res.LayoutRes;
import res.StringRes;

import dialogs.DialogHelper;

import adconfig.AdPlacement;

import utils.DialogLayoutUtils;

public class SavedHistoryActivity extends AppCompatActivity {

    RelativeLayout emptyView;
    RecyclerView recyclerView;
    TextView titleView;
    ImageAdapter adapter;
    /**
     * Kept so onDestroy can reach the progress dialog and cancel the task; set back to null once
     * it is cancelled.
     */
    LoadImagesTask loadTask = null;
    /**
     * Screen width minus paddingDp converted to pixels, e.g. 1080 px at density 3.0 gives 1080 -
     * 45 = 1035.
     */
    int columnWidth;
    int paddingDp = 15;
    SharedPreferences prefs;
    private PhotoResizerApplication app;
    private AdBanner bannerAd = null;
    private ActivityResultLauncher resultLauncher;

    /**
     * Runs on the task's background thread. The folder name is the last path segment of the
     * "folderPath" preference, or "Photo Resizer" when the preference is absent or empty. For
     * example "/storage/emulated/0/Pictures/MyOut" yields "MyOut", a value without a slash is used
     * as it is, and "a/b/" yields "b" because String.split drops trailing empty strings. The media
     * store is then queried for images in that folder, newest first.
     */
    private List loadImages() {
        String folderPath = prefs.getString("folderPath", null);
        String folderName = "Photo Resizer";
        if (folderPath != null || !prefs.getString("folderPath", "").equals("")) {
            folderPath = prefs.getString("folderPath", "");
            if (folderPath != null && !folderPath.equals("")) {
                if (folderPath.contains("/")) {
                    String[] parts = folderPath.split("/");
                    folderName = parts[parts.length - 1];
                } else {
                    folderName = folderPath;
                }
            }
        }
        return MediaStoreSaver.queryImages(this, folderName, new String[]{"png", "jpg", "jpeg", "PNG", "JPG", "JPEG"},
                MediaStoreSaver.SortOrder.DATE_DESC, new FirebaseReporter());
    }

    /**
     * Pads the view by the system bar insets only when both the top and bottom insets are
     * positive; otherwise the 24dp/16dp padding from onCreate stays. The insets are returned
     * unconsumed, so child views still receive them.
     */
    private static WindowInsetsCompat applySystemInsets(View v, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        if (bars.top > 0 && bars.bottom > 0) {
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        }
        return insets;
    }

    /**
     * Only RESULT_OK refreshes, and only after showResults has built the adapter; it stays null
     * when the folder had no images.
     */
    private void onResultReturned(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            if (adapter != null)
                adapter.refresh();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Works on a copy of the base configuration with fontScale forced to 1.0, so the system
        // font-size setting does not enlarge this screen's text.
        android.content.res.Configuration config = new android.content.res.Configuration(base.getResources().getConfiguration());
        config.fontScale = 1.0f;
        applyOverrideConfiguration(config);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from plain startActivityForResult calls go to MediaStoreSaver; results for
        // resultLauncher arrive in onResultReturned instead.
        MediaStoreSaver.handleActivityResult(requestCode, resultCode, data, new FirebaseReporter());
    }

    @Override
    public void onBackPressed() {
        // Finishes without setting a result, so the caller receives RESULT_CANCELED.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        android.view.Window window = getWindow();
        window.setNavigationBarColor(ContextCompat.getColor(this,ColorRes.h));
        // On API 35 and above the window draws edge to edge with dark bar icons. Older versions
        // get no title bar and fullscreen instead, and requestWindowFeature has to run before
        // setContentView.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowCompat.setDecorFitsSystemWindows(window, false);
            window.setStatusBarColor(ContextCompat.getColor(this, ColorRes.h));
            WindowInsetsControllerCompat ic = new WindowInsetsControllerCompat(
                    window, window.getDecorView());
            ic.setAppearanceLightStatusBars(true);
            ic.setAppearanceLightNavigationBars(true);
        }else {
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(LayoutRes.e);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            View content = findViewById(IdRes.u0);
            // Starting padding for edge-to-edge layout; applySystemInsets replaces it once real
            // bar insets with a non-zero top and bottom arrive.
            content.setPadding(0, DimensionUtils.dpToPx(this, 24.0F), 0, DimensionUtils.dpToPx(this, 16.0F));
            ViewCompat.setOnApplyWindowInsetsListener(content, SavedHistoryActivity::applySystemInsets);
            ViewCompat.requestApplyInsets(content);
        }
        if (getApplication() instanceof PhotoResizerApplication) {
            app = (PhotoResizerApplication) getApplication();
        }
        // Registration has to happen while the activity is being created, before it starts, so it
        // is done here in onCreate.
        resultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onResultReturned);
        if (app != null) {
            // Placement id falls back to 0 when the config has no entry; no banner is requested
            // when the application is not a PhotoResizerApplication.
            int placementId = app.adConfig.getInt(AdPlacement.SAVED_HISTORY_ACTIVITY_BOTTOM_BANNER, 0);
            bannerAd = app.adManager.showBanner(findViewById(IdRes.c), placementId, false);
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        columnWidth = DialogLayoutUtils.getScreenSize(this).getWidth() - DimensionUtils.dpToPx(this, paddingDp);
        emptyView = findViewById(IdRes.P0);
        findViewById(IdRes.h).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(IdRes.m).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only this click returns RESULT_OK; back and the IdRes.h click finish with the
                // default cancelled result.
                setResult(RESULT_OK);
                finish();
            }
        });
        recyclerView = findViewById(IdRes.N0);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        recyclerView.setHasFixedSize(true);
        loadTask = new LoadImagesTask();
        // The argument is not read by doInBackground. The non-cancelable dialog from onPreExecute
        // blocks the screen until showResults dismisses it.
        loadTask.execute("");
        // Unlike loadImages there is no default name here: an empty preference shows "(  )", and
        // "/x/MyOut" shows "( MyOut )".
        String value = prefs.getString("folderPath", "");
        if (value != null && !value.equals("") && value.contains("/")) {
            String[] parts = value.split("/");
            value = parts[parts.length - 1];
        }
        CustomTextView folderTxt = findViewById(IdRes.f1);
        folderTxt.setText("( " + value + " )");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (bannerAd != null)
            bannerAd.destroy();
        try {
            // Disk cache has to be cleared off the main thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Glide.get(SavedHistoryActivity.this).clearDiskCache();
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        new FirebaseReporter().report(e, "Exception");
                    }
                }
            }).start();
            // Glide's memory cache is cleared on the main thread, which is where onDestroy runs.
            Glide.get(SavedHistoryActivity.this).clearMemory();
            titleView = null;
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so showResults
            // never touches the views nulled below, nor dismisses its dialog: that is done here.
            if (loadTask != null) {
                loadTask.progressDialog.dismiss();
            }
            // cancel(true) also interrupts the worker thread if loadImages is already running; a
            // finished task is left alone.
            if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.PENDING) {
                loadTask.cancel(true);
                loadTask = null;
            }
            if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
                loadTask.cancel(true);
                loadTask = null;
            }
            emptyView = null;
            recyclerView = null;
            adapter = null;
        } catch (OutOfMemoryError err) {
            err.printStackTrace();
            new FirebaseReporter().report(err, "Exception");
        } catch (Exception e) {
            e.printStackTrace();
            new FirebaseReporter().report(e, "Exception");
        }
        // Placed outside the try so the helper's dialog is dismissed even when the cleanup above
        // throws.
        DialogHelper.dismiss();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (bannerAd != null)
            bannerAd.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // --- Handle ads ---
        if (app != null && app.isPremium()) {
            // Premium user → dispose banner if exists
            if (bannerAd != null) {
                bannerAd.remove();
                bannerAd = null;
            }
        } else {
            // Free user → resume banner if available
            if (bannerAd != null) {
                bannerAd.resume();
            }
        }
    }

    /**
     * Inner class, so it reads the activity's prefs and views directly. images starts as an empty
     * list, so if loadImages throws, showResults still finds a list and shows the empty view.
     */
    public class LoadImagesTask extends AsyncTask {
        List images = new ArrayList<>();
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(SavedHistoryActivity.this);
            progressDialog.setMessage(getResources().getString(StringRes.Z));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                images = loadImages();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The returned string only travels to showResults, which does not branch on its value.
            return "yes";
        }

        @Override
        protected void onPostExecute(Object result) {
            showResults((String) result);
        }

        /**
         * Runs on the UI thread. The dialog is dismissed first so it closes even when building the
         * adapter throws; any such exception falls back to the empty view and is reported.
         */
        protected void showResults(String result) {
            progressDialog.dismiss();
            try {
                if (images.size() != 0) {
                    emptyView.setVisibility(View.GONE);
                    adapter = new ImageAdapter(SavedHistoryActivity.this, images, app, resultLauncher);
                    // Must be set before the adapter is attached to the RecyclerView; RecyclerView
                    // rejects the change once the adapter has observers.
                    adapter.setHasStableIds(true);
                    recyclerView.setAdapter(adapter);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
                emptyView.setVisibility(View.VISIBLE);
                new FirebaseReporter().report(e, "Exception");
            }
        }
    }
}
