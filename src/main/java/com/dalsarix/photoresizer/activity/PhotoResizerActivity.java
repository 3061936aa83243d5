/*
 * Runs a photo resizing screen around one shared list, imageUris, in which each picked image at an
 * even index is followed by a slot at the next odd index for its resized copy. Single images are
 * resized or cropped on AsyncTasks or threads, saved through MediaStoreSaver, and on failure
 * retried at 80% of the last size up to five times. Batch runs are stored as a Gson-serialized
 * ResizeSession under "MyObject", run by BatchResizeService, and tracked through
 * "myBroadcastProgress" broadcasts that fill the odd slots. Tasks, dialogs and the receiver all
 * read and change shared fields. Finished copies can be zipped and shared.
 */
package com.dalsarix.photoresizer.activity;

import ads.AdBanner;

import utils.AdsHelper;
import utils.DimensionUtils;
import utils.ExifHelper;
import utils.MediaStoreSaver;
import utils.PermissionHelper;

import adapters.PhotoAdapter;

import adconfig.AdPlacement;

import utils.DialogLayoutUtils;

import dialogs.DialogHelper;

import listeners.CropListener;
import listeners.PickListener;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.gson.Gson;
import com.dalsarix.photoresizer.service.BatchResizeService;
import com.dalsarix.photoresizer.view.CustomTextView;
import com.dalsarix.photoresizer.view.HeaderTextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import res.AnimRes;
import res.ColorRes;
import res.DrawableRes;
import res.IdRes;
import res.LayoutRes;
import res.StringRes;
import res.StyleRes;

/**
 * Handles clicks for every header, layout, tab and feedback view wired in initViews, and receives
 * the adapter's image-selection and crop callbacks; onCreate stores the instance in
 * currentInstance so it can be reached as a CropListener without a direct reference.
 */
public class PhotoResizerActivity extends AppCompatActivity implements View.OnClickListener, CropListener, PickListener {
    /**
     * Registered in onCreate, before the activity starts, as the Activity Result API requires;
     * results are routed to onPermissionsResult.
     */
    private ActivityResultLauncher<String[]> permissionLauncher;
    private ActivityResultLauncher<String> notificationPermissionLauncher;
    private ActivityResultLauncher<Intent> pickerLauncher;
    /**
     * False until the first permission dialog is shown; it is passed to showPermissionDialog and
     * then set to true, so later dialogs know an earlier request was already made.
     */
    private boolean permissionRequested;
    /**
     * pendingUri, pendingImageIndex and pendingIsSingle hold the target of the resize dialog
     * across a permission request, so onPermissionsResult can reopen the dialog for the same
     * image; a batch run stores index 0, a null Uri and false.
     */
    private Uri pendingUri;
    private int pendingImageIndex;
    private boolean pendingIsSingle;
    private ReviewManager reviewManager;
    private ReviewInfo reviewInfo;
    /**
     * Time of the last accepted click, in SystemClock.elapsedRealtime milliseconds, used by
     * isClickAllowed.
     */
    private long lastClickTime;
    /**
     * The images handed over in the starting intent; LoadImagesTask reads only this list to build
     * imageUris.
     */
    ArrayList selectedUris = new ArrayList();
    /**
     * Source images sit at even indexes, each followed by the slot for its resized copy at the
     * next odd index (null until a copy exists). Three picked images give six entries: slots 1, 3
     * and 5 hold the copies.
     */
    ArrayList imageUris = new ArrayList();
    /**
     * Parallel to imageUris: true at each source entry and false at each copy slot; it is saved as
     * the session's selections for the batch run.
     */
    ArrayList modifiedFlags = new ArrayList();
    public static CropListener currentInstance;
    /**
     * Written by ZipShareTask on its worker thread and read in its onPostExecute to build the
     * share Uri.
     */
    private File zipFile;
    PhotoAdapter photoAdapter;
    RecyclerView photoList;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    LoadImagesTask loadTask;
    ResizeTask resizeTask;
    /**
     * Number of shrink-and-retry attempts for the current image; reset to 0 on a new selection, a
     * new crop and after giving up at maxRetries.
     */
    int retryCount = 0;
    /**
     * The odd slot currently being written. The save, retry and status-dialog code all read it, so
     * a new save overwrites it for every later retry.
     */
    int imageIndex;
    /**
     * Grid scroll position saved before a save or resize and restored after it succeeds, so the
     * grid stays where the user was.
     */
    private Parcelable listScrollState;
    String[] emptyArray = {};
    /**
     * screenHeight excludes bottomBarHeight, converted from dp; initViews uses half of it as the
     * feedback panel's height.
     */
    float screenWidth;
    float screenHeight;
    /**
     * Target size of currentBitmap. Each retry multiplies both by scalePercent / 100 with integer
     * division, so 1000 x 750 becomes 800 x 600, then 640 x 480.
     */
    int imageWidth;
    int imageHeight;
    boolean isRestoredSession = false;
    /**
     * The bitmap being saved, kept so retries can scale it down again; recycled when a new image
     * is selected and in onDestroy.
     */
    Bitmap currentBitmap = null;
    /**
     * Set by loadScaledBitmap when a decode threw and a smaller size was tried; ResizeTask then
     * shows the "viewModified" dialog and clears it.
     */
    boolean bitmapScaled = false;
    /**
     * One field shared by LoadImagesTask, ResizeTask and saveBitmapAsync; each creates a new
     * dialog and overwrites this reference.
     */
    ProgressDialog progressDialog = null;
    // Set while saveBitmapAsync's worker runs, whose dialog's dismissal hands back its outcome.
    boolean isSaving = false;
    /**
     * Pixel size the single-image resize submits; updated by the dialog listeners and by the
     * helper posted on the width field.
     */
    int resizedWidth;
    int resizedHeight;
    /**
     * Pixel size of the selected image after EXIF rotation; aspectRatio is height divided by
     * width.
     */
    float originalWidth;
    float originalHeight;
    float aspectRatio;
    /**
     * Dialog modes: percentages or pixels, ratio kept or not, and, for batch pixel input with the
     * ratio kept, whether the width (true) or the height is the value entered while the other is
     * derived.
     */
    boolean isPercentMode = true;
    boolean isRatioLocked = true;
    boolean useWidthFirst;
    boolean isSecondaryMode;
    Typeface typeface;
    LinearLayout feedbackLayout;
    LinearLayout optionsLayout;
    /**
     * Index 0 is the percentage tab, 1 the keep-width/height tab and 2 the crop tab, in all three
     * arrays.
     */
    View[] tabBackgrounds = new View[3];
    RelativeLayout[] tabLayouts = new RelativeLayout[3];
    TextView[] tabTexts = new TextView[3];
    private ZipShareTask zipTask;
    ProgressBar progressBar;
    TextView progressText;
    RelativeLayout progressLayout;
    RelativeLayout zipProgressLayout;
    RelativeLayout doneLayout;
    RelativeLayout resultLayout;
    RelativeLayout idleLayout;
    RelativeLayout tutorialLayout;
    TextView percentText;
    /**
     * Id of the notification cancelled once a batch run is shown as finished.
     */
    int notificationId = 1101;
    private Animation slideInAnimation;
    private Animation slideOutAnimation;
    private PhotoResizerApplication app;
    /**
     * Both the default percentage shown in the resize dialog and the shrink factor of each retry.
     */
    int scalePercent = 80;
    /**
     * Most digits allowed in the size fields: 3 for percentages (up to 999) and 4 for pixels (up
     * to 9999).
     */
    int percentMaxLength = 3;
    int pixelMaxLength = 4;
    /**
     * Smallest side in pixels that the pixel-mode checks in the resize dialog accept.
     */
    int minSize = 10;
    int maxRetries = 5;
    /**
     * Height in dp taken off the screen height, for the bar under the content.
     */
    int bottomBarHeight = 50;
    private AdBanner bannerAd = null;

    ///////////ACTIVITY LIFE CYCLE METHODS
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From Android 15 (API 35) the window is drawn edge to edge with light bar icons; below
        // it, requestWindowFeature must run before setContentView, which is why the window setup
        // comes first.
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, ColorRes.background_main));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            getWindow().setStatusBarColor(ContextCompat.getColor(this, ColorRes.background_main));
            WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
            insetsController.setAppearanceLightStatusBars(true);
            insetsController.setAppearanceLightNavigationBars(true);
        } else {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(LayoutRes.photo_resizer_activity);
        // Starts with 24 dp top and 16 dp bottom padding; applyWindowInsets replaces it with the
        // real system-bar insets once both are known.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            View root = findViewById(IdRes.photo_resizer_activity_root_layout);
            root.setPadding(0, DimensionUtils.dpToPx(this, 24), 0, DimensionUtils.dpToPx(this, 16));
            ViewCompat.setOnApplyWindowInsetsListener(root, PhotoResizerActivity::applyWindowInsets);
            ViewCompat.requestApplyInsets(root);
        }
        // app stays null when the application object is of another class; the ad code below and
        // showExitDialog are then skipped.
        if (getApplication() instanceof PhotoResizerApplication){
            this.app = (PhotoResizerApplication) getApplication();
        }

        // Result of the picker started from PhotoAdapter, which receives this launcher; handled by
        // onPickerResult.
        pickerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> onPickerResult(result));

        if (app != null){
            // Placement id falls back to 0 when the ad config has no entry.
            int placementId = app.adConfig.getInt(AdPlacement.PHOTO_RESIZER_ACTIVITY_TOP_BANNER,0);
            bannerAd = this.app.adManager.showBanner(findViewById(IdRes.banner_container_top),placementId, true);
        }
        permissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                permissions -> onPermissionsResult(permissions));
        notificationPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                granted -> onNotificationPermissionResult(granted));

        // Registered on the application context, so onDestroy unregisters from that same context.
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out; the service's progress
        // arrives in progressReceiver.
        ContextCompat.registerReceiver(getApplicationContext(), progressReceiver,
                new IntentFilter("myBroadcastProgress"), ContextCompat.RECEIVER_NOT_EXPORTED);
        // One editor is kept and reused; every write below uses commit, which writes
        // synchronously.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        editor = prefs.edit();
        currentInstance = this;
        Size size = DialogLayoutUtils.getScreenSize(this);
        screenWidth = size.getWidth();
        screenHeight = size.getHeight() - DimensionUtils.dpToPx(this, bottomBarHeight);
        typeface = DialogHelper.getTypeface(this);
        // Must follow the prefs and screenHeight assignments, since initViews reads the tutorial
        // flag and sizes the feedback panel from screenHeight.
        initViews();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // "main" means a fresh set of images in "arrayListUri"; any other value, or none,
            // restores the saved batch session instead.
            String way = extras.getString("way");
            if (way != null && way.equals("main")) {
                selectedUris = extras.getParcelableArrayList("arrayListUri");
                // A null or empty list shows a toast and closes the screen, since there is nothing
                // to show.
                if (selectedUris != null && selectedUris.size() != 0) {
                    loadTask = new LoadImagesTask();
                    loadTask.execute();
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(StringRes.image_choose_failed), Toast.LENGTH_SHORT).show();
                    finish();
                }
            } else {
                // restore from session
                Gson gson = new Gson();
                // The session saved by startBatchResize (and the batch run) is read back from the
                // "MyObject" preference.
                String json = prefs.getString("MyObject", "");
                ResizeSession restore = gson.fromJson(json, ResizeSession.class);
                // Only COMPLETED and RUNNING sessions are restored; any other status leaves the
                // screen empty.
                if (restore.getProcessStatus().equals(ResizeSession.ProcessStatus.COMPLETED) ||
                        restore.getProcessStatus().equals(ResizeSession.ProcessStatus.RUNNING)) {
                    imageUris = restore.getUris();
                    modifiedFlags = restore.getSelections();
                    // COMPLETED is written back as VIEW and RUNNING stays RUNNING, so a finished
                    // run is restored once: a later restore that finds VIEW takes neither branch.
                    ResizeSession saveObject = new ResizeSession();
                    if (restore.getProcessStatus().equals(ResizeSession.ProcessStatus.COMPLETED)) {
                        saveObject.setProcessStatus(ResizeSession.ProcessStatus.VIEW);
                    } else {
                        saveObject.setProcessStatus(restore.getProcessStatus());
                    }
                    saveObject.addUris(restore.getUris());
                    saveObject.setSelections(restore.getSelections());
                    saveObject.setResizeProfile(restore.getResizeProfile());
                    saveObject.setValueResize(restore.getValueResize());
                    String jsonSave = gson.toJson(saveObject);
                    editor.putString("MyObject", jsonSave);
                    editor.commit();
                    progressLayout.setVisibility(View.GONE);
                    doneLayout.setVisibility(View.VISIBLE);
                    // The batch notification is cancelled because this screen now shows the
                    // result.
                    NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
                    notificationManager.cancel(notificationId);
                    if (imageUris.size() != 0) {
                        photoAdapter = new PhotoAdapter(this, imageUris, app,pickerLauncher);
                        photoAdapter.setHasStableIds(true);
                        photoList.setAdapter(photoAdapter);
                    }
                    // With the service stopped the results are final and the share layout is
                    // shown; while it still runs the idle layout with exit and stop stays up and
                    // progressReceiver takes over.
                    if (!isServiceRunning(BatchResizeService.class)) {
                        // The "viewModified" dialog is shown once if any selection flag in the
                        // session is false.
                        for (int q = 0; q < restore.getSelections().size(); q++) {
                            if (!restore.getSelections().get(q)) {
                                showStatusDialog("viewModified", "");
                                break;
                            }
                        }
                        idleLayout.setVisibility(View.GONE);
                        resultLayout.setVisibility(View.VISIBLE);
                    } else {
                        idleLayout.setVisibility(View.VISIBLE);
                        resultLayout.setVisibility(View.GONE);
                    }
                    // Marks the screen as reopened from a saved session, so the exit dialog
                    // returns to MainActivity instead of just finishing.
                    isRestoredSession = true;
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // For a premium user the banner is removed and the field cleared, so later pauses and the
        // destroy step skip it.
        if (app != null && app.isPremium()){
            if ( bannerAd != null){
                bannerAd.remove();
                bannerAd = null;
            }
        }
        else{
            if (bannerAd != null){
                bannerAd.resume();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The progress dialog is dismissed when the activity pauses so its window is not left
        // attached to it, unless a save's worker still has to dismiss it with its outcome.
        if (progressDialog != null && !isSaving) {
            progressDialog.dismiss();
        }
        // The banner is paused with the activity and resumed in onResume.
        if (bannerAd != null){
            bannerAd.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bannerAd != null){
            bannerAd.destroy();
        }
        try {
            // Unregistered from the application context it was registered on; a failure is
            // reported, not thrown, so the rest of the cleanup still runs.
            getApplicationContext().unregisterReceiver(progressReceiver);
        } catch (Exception eR) {
            eR.printStackTrace();
            new FirebaseReporter().report(eR, "Exception");
        }
        try {
            // Glide's clearDiskCache must not run on the main thread, so it runs on its own
            // thread, while clearMemory below must run on the main thread.
            new Thread(
                    new Runnable() {

                        @Override
                        public void run() {
                            try {
                                Glide.get(PhotoResizerActivity.this).clearDiskCache();
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                new FirebaseReporter().report(e, "Exception");
                            }
                        }
                    }
            ).start();
            Glide.get(this).clearMemory();
            // Lists, views and the zip task are dropped from this activity's fields.
            selectedUris = null;
            imageUris = null;
            modifiedFlags = null;
            photoList = null;
            photoAdapter = null;
            listScrollState = null;
            emptyArray = null;
            progressBar = null;
            progressText = null;
            progressLayout = null;
            zipProgressLayout = null;
            doneLayout = null;
            resultLayout = null;
            idleLayout = null;
            zipTask = null;
            percentText = null;
            // The decoded bitmap's pixel memory is released right away rather than waiting for
            // collection.
            if (currentBitmap != null) {
                currentBitmap.recycle();
                currentBitmap = null;
            }
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (OutOfMemoryError | Exception e) {
            e.printStackTrace();
            new FirebaseReporter().report(e, "Exception");
        }
        // Clears DialogHelper's cache, which is also cleared after each save and on a new
        // selection.
        DialogHelper.clearCache();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open feedback panel; only when it is hidden does it offer the exit
        // dialog, and never while the activity is already finishing.
        if (feedbackLayout.getVisibility() == View.VISIBLE) {
            feedbackLayout.startAnimation(slideOutAnimation);
            feedbackLayout.setVisibility(View.GONE);
        } else if (!isFinishing()) {
            showExitDialog();
        }
    }

    ///////////CALLBACK METHODS
    @Override
    public void onImageSelected(int position, Uri uri) {
        // A new selection starts with a fresh retry count and frees the previous bitmap before a
        // new one is decoded.
        retryCount = 0;
        if (currentBitmap != null) {
            currentBitmap.recycle();
            currentBitmap = null;
        }
        DialogHelper.clearCache();
        try {
            PermissionHelper.PermissionType type = PermissionHelper.PermissionType.IMAGE;
            // The target is stored before any permission request, so onPermissionsResult can open
            // the dialog for this same image.
            pendingImageIndex = position;
            pendingUri = uri;
            pendingIsSingle = true;
            // With permission the dialog opens at once; when the system asks for a rationale an
            // explanatory dialog is shown; otherwise the permission is requested directly and
            // onPermissionsResult continues.
            if (PermissionHelper.hasPermission(this, type)) {
                showResizeOptionsForPending();
            } else if (PermissionHelper.shouldShowRationale(this, type)) {
                PermissionHelper.showPermissionDialog(this, getResources().getString(StringRes.app_name),
                        permissionRequested, type, permissionLauncher);
                permissionRequested = true;
            } else {
                PermissionHelper.requestPermissions(permissionLauncher, type);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onImageCropped(Bitmap bitmap, int position) {
        retryCount = 0;
        // Scroll position is saved before saving, so the save's success path can restore it.
        listScrollState = photoList.getLayoutManager().onSaveInstanceState();
        currentBitmap = bitmap;
        imageWidth = bitmap.getWidth();
        imageHeight = bitmap.getHeight();
        // The crop is always stored in the odd copy slot: a position of 4 (a source image) saves
        // to 5, and 5 (the copy itself) saves to 5.
        if ((position % 2) == 0) {
            imageIndex = position + 1;
            saveBitmapAsync(currentBitmap, imageIndex);
        } else {
            imageIndex = position;
            saveBitmapAsync(currentBitmap, imageIndex);
        }
    }

    /**
     * Called by zipImages on the zip worker thread; publishProgress delivers the percentage to
     * onProgressUpdate on the main thread. zipTask must be set, so it only works while a
     * ZipShareTask runs.
     */
    public void updateZipProgress(int progress, ArrayList uris) {
        zipTask.publishZipProgress(progress, uris);
    }

    ///////////INSETS & RESULT METHODS
    private static WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        if (bars.top > 0 && bars.bottom > 0) {
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        }
        return insets;
    }

    /**
     * Only a RESULT_OK return tells the adapter to continue; a cancelled picker is ignored.
     */
    private void onPickerResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            if (photoAdapter != null) {
                photoAdapter.onAdDismissed();
            }
        }
    }

    /**
     * Permission is rechecked through PermissionHelper instead of reading the result map; if it is
     * still missing the explanatory dialog is shown again.
     */
    private void onPermissionsResult(Map<String, Boolean> permissions) {
        PermissionHelper.PermissionType type = PermissionHelper.PermissionType.IMAGE;
        if (PermissionHelper.hasPermission(this, type)) {
            try {
                showResizeOptionsForPending();
            } catch (Exception e) {
                e.printStackTrace();
                new FirebaseReporter().report(e, "Exception");
            }
        } else {
            PermissionHelper.showPermissionDialog(this, getResources().getString(StringRes.app_name),
                    permissionRequested, type, permissionLauncher);
            permissionRequested = true;
        }
    }

    /**
     * Only when the permission was granted and the batch service is still running is the service
     * started again with "Notification" set to true; the app closes in either case.
     */
    private void onNotificationPermissionResult(boolean granted) {
        if (granted && isServiceRunning(BatchResizeService.class)) {
            Intent notificationIntent = new Intent(this, BatchResizeService.class);
            notificationIntent.putExtra("Notification", true);
            startService(notificationIntent);
        }
        closeAllActivities();
    }

    ///////////REVIEW METHODS
    private void launchReviewFlow() {
        // Does nothing until onReviewInfoReceived has stored a successful ReviewInfo.
        if (reviewInfo != null) {
            reviewManager.launchReviewFlow(this, reviewInfo).addOnCompleteListener(PhotoResizerActivity::onReviewFlowComplete);
        }
    }

    /**
     * The review flow's completion carries no result to act on, so the listener does nothing.
     */
    private static void onReviewFlowComplete(Task<Void> task) {
    }

    private void closeAllActivities() {
        // Finishes this activity and every activity below it with the same affinity in the task.
        finishAffinity();
    }

    ///////////RESIZE & SAVE METHODS
    private void requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (API 33); on older
        // versions nothing is asked and the app closes at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        } else {
            closeAllActivities();
        }
    }

    /**
     * Shrinks the current bitmap by scalePercent and tries again, up to maxRetries times, then
     * shows the "Error" dialog and resets the count. "Crop" resaves through saveBitmapAsync; any
     * other action reruns ResizeTask with a null Uri, which reuses currentBitmap at imageIndex. If
     * scaling itself throws, the method calls itself, so the failure still uses up one retry.
     */
    private void retryWithSmallerScale(String actionType) {
        if (retryCount < maxRetries) {
            try {
                retryCount++;
                imageWidth = imageWidth * scalePercent / 100;
                imageHeight = imageHeight * scalePercent / 100;
                currentBitmap = Bitmap.createScaledBitmap(currentBitmap, imageWidth, imageHeight, false);
                if (actionType.equals("Crop")) {
                    saveBitmapAsync(currentBitmap, imageIndex);
                } else {
                    resizeTask = new ResizeTask(imageIndex, null, imageWidth, imageHeight);
                    resizeTask.execute();
                }
            } catch (Exception | Error e) {
                retryWithSmallerScale(actionType);
            }
        } else {
            retryCount = 0;
            showStatusDialog("Error", "");
        }
    }

    private void startBatchResize(String profile, String valueStr) {
        // One progress step per source image: six list entries give a maximum of 3 and the text
        // "0/3".
        progressBar.setMax(imageUris.size() / 2);
        progressBar.setProgress(0);
        progressText.setText("0/" + imageUris.size() / 2);
        progressLayout.setVisibility(View.VISIBLE);
        doneLayout.setVisibility(View.GONE);
        idleLayout.setVisibility(View.VISIBLE);
        resultLayout.setVisibility(View.GONE);
        // The session, with status START, the paired list, the flags and the chosen profile and
        // value, is written synchronously before the service starts.
        ResizeSession session = new ResizeSession();
        session.setProcessStatus(ResizeSession.ProcessStatus.START);
        session.addUris(imageUris);
        session.setSelections(modifiedFlags);
        session.setResizeProfile(profile);
        session.setValueResize(valueStr);
        Gson gson = new Gson();
        String json = gson.toJson(session);
        editor.putString("MyObject", json);
        editor.commit();
        // Scroll position is saved so progress updates can be shown without losing the user's
        // place.
        listScrollState = photoList.getLayoutManager().onSaveInstanceState();
        Intent resizeIntent = new Intent(this, BatchResizeService.class);
        startService(resizeIntent);
    }

    /**
     * Saves the bitmap into slot imageId on a worker thread; the outcome is handled in the
     * dialog's dismiss listener on the main thread, which either refreshes the grid or shrinks the
     * bitmap and calls this method again.
     */
    private void saveBitmapAsync(Bitmap bitmapToSave, int imageId) {
        // A one-element array lets the worker thread pass its result to the dismiss listener
        // through a final variable.
        final boolean[] success = {false};
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(StringRes.save_data));
        progressDialog.setCancelable(false);
        // Set before show so onPause does not dismiss this dialog while the worker still has to
        // dismiss it with the outcome.
        isSaving = true;
        progressDialog.show();
        new Thread(
                new Runnable() {
                    private boolean needsNewFile;
                    private boolean usePng;

                    @Override
                    public void run() {
                        try {
                            // An empty slot has no copy to replace, so a new file is always
                            // created.
                            if (imageUris.get(imageId) == null) {
                                needsNewFile = true;
                            } else {
                                // nameInfo holds the existing copy's display name and folder.
                                String[] nameInfo = MediaStoreSaver.getFileInfo(PhotoResizerActivity.this,
                                        (Uri) imageUris.get(imageId), MediaStoreSaver.MediaType.IMAGE, new FirebaseReporter());
                                String existName = nameInfo[0];
                                String existFolder = nameInfo[1];
                                String savedFolder = prefs.getString("folderPath", "");
                                // A stored folder may be a path; only its last segment is
                                // compared, so "Pictures/Resized" becomes "Resized".
                                if (savedFolder != null && !savedFolder.equals("") && savedFolder.contains("/")) {
                                    String[] p = savedFolder.split("/");
                                    savedFolder = p[p.length - 1];
                                }
                                String savedType = prefs.getString("imageType", "");
                                String originalPath = AdsHelper.getMimeType(PhotoResizerActivity.this, (Uri) imageUris.get(imageId), new FirebaseReporter());
                                // The extension is the part of the MIME type after "/":
                                // "image/jpeg" gives "jpeg"; an unknown type counts as "png".
                                String originalExt = originalPath != null ? originalPath.substring(originalPath.lastIndexOf("/") + 1) : "png";
                                // The existing copy is replaced in place unless a folder other
                                // than its own is set, or a format other than its own and other
                                // than "original" is chosen; then a new file is written.
                                if ((savedFolder != null && !savedFolder.equals("") && !savedFolder.equals(existFolder)) ||
                                        (savedType != null && !savedType.equals("") && !savedType.equals(originalExt) && !savedType.equals("original"))) {
                                    needsNewFile = true;
                                }
                            }
                            if (needsNewFile) {
                                String folderPath = prefs.getString("folderPath", "");
                                if (folderPath != null && !folderPath.equals("")) {
                                    if (folderPath.contains("/")) {
                                        String[] p = folderPath.split("/");
                                        folderPath = p[p.length - 1];
                                    }
                                } else {
                                    // With no folder set, new files go to "Photo Resizer".
                                    folderPath = "Photo Resizer";
                                }
                                String filePart = "Resizer_" + System.currentTimeMillis();
                                String extension = prefs.getString("imageType", "");
                                // imageId is an odd slot, so imageId - 1 is its source image,
                                // whose MIME type gives the default extension.
                                String prevPath = AdsHelper.getMimeType(PhotoResizerActivity.this, (Uri) imageUris.get(imageId - 1), new FirebaseReporter());
                                String ext = prevPath != null ? prevPath.substring(prevPath.lastIndexOf("/") + 1) : "png";
                                ext = "." + ext;
                                // A "jpg" or "png" preference overrides the source's extension;
                                // "original" or none keeps it.
                                if (extension != null && extension.equals("jpg")) {
                                    ext = ".jpg";
                                } else if (extension != null && extension.equals("png")) {
                                    ext = ".png";
                                }
                                // The name is the timestamp followed by the slot, for example
                                // "Resizer_<millis>5.jpeg".
                                String finalFileName = filePart + imageId + ext;
                                if (ext.equals(".png")) {
                                    usePng = true;
                                }
                                if (usePng) {
                                    MediaStoreSaver.SaveResult saved = MediaStoreSaver.saveImage(PhotoResizerActivity.this, bitmapToSave, finalFileName, folderPath, new FirebaseReporter());
                                    success[0] = (saved.uri != null);
                                    if (success[0]) {
                                        imageUris.set(imageId, saved.uri);
                                    }
                                } else {
                                    // Any format other than PNG is first drawn over an opaque
                                    // white canvas, so transparent areas are saved as white; the
                                    // temporary copy is recycled after saving.
                                    Bitmap white = Bitmap.createBitmap(bitmapToSave.getWidth(), bitmapToSave.getHeight(), bitmapToSave.getConfig());
                                    Canvas canvas = new Canvas(white);
                                    canvas.drawColor(0xFFFFFFFF);
                                    canvas.drawBitmap(bitmapToSave, 0, 0, null);
                                    MediaStoreSaver.SaveResult saved = MediaStoreSaver.saveImage(PhotoResizerActivity.this, white, finalFileName, folderPath, new FirebaseReporter());
                                    success[0] = (saved.uri != null);
                                    if (success[0]) {
                                        imageUris.set(imageId, saved.uri);
                                    }
                                    white.recycle();
                                }
                            } else {
                                // Overwrites the existing copy; the returned Uri, which may
                                // differ, is stored in the slot.
                                Uri updated = MediaStoreSaver.replaceImage(PhotoResizerActivity.this,
                                        bitmapToSave, (Uri) imageUris.get(imageId), new FirebaseReporter());
                                success[0] = (updated != null);
                                if (success[0]) {
                                    imageUris.set(imageId, updated);
                                }
                            }
                        } catch (Exception | OutOfMemoryError e) {
                            e.printStackTrace();
                            new FirebaseReporter().report(e, "Exception");
                        }
                        // Dismissing the dialog runs the listener below, so the outcome is handled
                        // only once the work has ended.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                }
        ).start();
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Cleared first, so onPause may again dismiss whatever dialog is shown next.
                isSaving = false;
                DialogHelper.clearCache();
                // On success the copy's tile is reset in the adapter and the saved scroll position
                // is restored.
                if (success[0]) {
                    if (imageUris.size() != 0) {
                        if (photoAdapter != null) {
                            photoAdapter.resetAnimationState(imageId);
                        }
                        photoList.getLayoutManager().onRestoreInstanceState(listScrollState);
                    }
                } else {
                    // On failure the bitmap is shrunk to 80% and saved again: 2000 x 1500 becomes
                    // 1600 x 1200. After maxRetries failures the count resets and the "Error"
                    // dialog is shown.
                    if (retryCount < maxRetries) {
                        try {
                            imageWidth = imageWidth * scalePercent / 100;
                            imageHeight = imageHeight * scalePercent / 100;
                            currentBitmap = Bitmap.createScaledBitmap(currentBitmap, imageWidth, imageHeight, false);
                            retryCount++;
                            saveBitmapAsync(currentBitmap, imageIndex);
                        } catch (Exception | Error e) {
                            // If scaling itself fails, retryWithSmallerScale keeps shrinking under
                            // the same retry limit.
                            retryWithSmallerScale("Crop");
                        }
                    } else {
                        retryCount = 0;
                        showStatusDialog("Error", "");
                    }
                }
            }
        });
    }

    /**
     * Synchronous version of the same decision, used from ResizeTask's worker thread: returns true
     * only when MediaStoreSaver hands back a Uri, which is then stored in slot imageId.
     */
    private boolean saveBitmap(Bitmap bitmapToSave, int imageId) {
        try {
            boolean sameLocation = false;
            boolean usePng = false;
            if (imageUris.get(imageId) != null) {
                String[] nameInfo = MediaStoreSaver.getFileInfo(this, (Uri) imageUris.get(imageId), MediaStoreSaver.MediaType.IMAGE, new FirebaseReporter());
                String existName = nameInfo[0];
                String existFolder = nameInfo[1];
                String savedFolder = prefs.getString("folderPath", "");
                if (savedFolder != null && !savedFolder.equals("") && savedFolder.contains("/")) {
                    String[] p = savedFolder.split("/");
                    savedFolder = p[p.length - 1];
                }
                String savedType = prefs.getString("imageType", "");
                String originalPath = AdsHelper.getMimeType(this, (Uri) imageUris.get(imageId), new FirebaseReporter());
                String originalExt = originalPath != null ? originalPath.substring(originalPath.lastIndexOf("/") + 1) : "png";
                // The copy is replaced in place only when no other folder is set (or it matches
                // the copy's folder) and no other format is set (empty, the same extension, or
                // "original"); this is the exact opposite of the new-file test in saveBitmapAsync.
                if ((savedFolder == null || savedFolder.equals("") ||
                        savedFolder.equals(existFolder)) &&
                        (savedType == null || savedType.equals("") ||
                                savedType.equals(originalExt) || savedType.equals("original"))) {
                    sameLocation = true;
                }
            }
            if (sameLocation) {
                Uri updated = MediaStoreSaver.replaceImage(this,
                        bitmapToSave, (Uri) imageUris.get(imageId), new FirebaseReporter());
                boolean success = (updated != null);
                if (success) {
                    imageUris.set(imageId, updated);
                }
                return success;
            } else {
                // New files go to the last segment of the stored folder, or to "Photo Resizer"
                // when none is set.
                String folderPath = prefs.getString("folderPath", "");
                if (folderPath != null && !folderPath.equals("")) {
                    if (folderPath.contains("/")) {
                        String[] p = folderPath.split("/");
                        folderPath = p[p.length - 1];
                    }
                } else {
                    folderPath = "Photo Resizer";
                }
                String filePart = "Resizer_" + System.currentTimeMillis();
                String extension = prefs.getString("imageType", "");
                // The source at imageId - 1 supplies the default extension, overridden by a "jpg"
                // or "png" preference.
                String prevPath = AdsHelper.getMimeType(this, (Uri) imageUris.get(imageId - 1), new FirebaseReporter());
                String ext = prevPath != null ? prevPath.substring(prevPath.lastIndexOf("/") + 1) : "png";
                ext = "." + ext;
                if (extension != null && extension.equals("jpg")) {
                    ext = ".jpg";
                } else if (extension != null && extension.equals("png")) {
                    ext = ".png";
                }
                String finalFileName = filePart + imageId + ext;
                if (ext.equals(".png")) {
                    usePng = true;
                }
                if (usePng) {
                    MediaStoreSaver.SaveResult saved = MediaStoreSaver.saveImage(this, bitmapToSave, finalFileName, folderPath, new FirebaseReporter());
                    boolean success = (saved.uri != null);
                    if (success) {
                        imageUris.set(imageId, saved.uri);
                    }
                    return success;
                } else {
                    // Formats other than PNG are flattened onto white before saving, and the
                    // temporary bitmap is recycled.
                    Bitmap white = Bitmap.createBitmap(bitmapToSave.getWidth(), bitmapToSave.getHeight(), bitmapToSave.getConfig());
                    Canvas canvas = new Canvas(white);
                    canvas.drawColor(0xFFFFFFFF);
                    canvas.drawBitmap(bitmapToSave, 0, 0, null);
                    MediaStoreSaver.SaveResult saved = MediaStoreSaver.saveImage(this, white, finalFileName, folderPath, new FirebaseReporter());
                    boolean success = (saved.uri != null);
                    if (success) {
                        imageUris.set(imageId, saved.uri);
                    }
                    white.recycle();
                    return success;
                }
            }
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
            new FirebaseReporter().report(e, "Exception");
        }
        // Reached only after an exception or out-of-memory error, which is reported and treated as
        // a failed save.
        return false;
    }

    /**
     * Builds the paired list from selectedUris and then attaches the grid adapter.
     */
    public class LoadImagesTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            // Uses the shared progressDialog field, so a later task's dialog replaces this
            // reference.
            progressDialog = new ProgressDialog(PhotoResizerActivity.this);
            progressDialog.setMessage(getResources().getString(StringRes.save_data));
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // Each source image is followed by a slot for its resized copy
            for (int i = 0; i < selectedUris.size(); i++) {
                // Two picks a and b give [a, null, b, null] with flags [true, false, true, false].
                imageUris.add((Uri) selectedUris.get(i));
                modifiedFlags.add(true);
                imageUris.add(null);
                modifiedFlags.add(false);
            }
            return "yes";
        }

        @Override
        protected void onPostExecute(String unused) {
            // If the screen closed while the list was built, the dialog and adapter are skipped,
            // since its views may already be gone.
            if (!isFinishing() && !isDestroyed()) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (imageUris.size() != 0) {
                    photoAdapter = new PhotoAdapter(PhotoResizerActivity.this, imageUris, app, pickerLauncher);
                    photoList.setAdapter(photoAdapter);
                }
            }
        }
    }

    /**
     * Opens a mail app with the feedback address and an encoded subject and body. Request code
     * 2299 makes onActivityResult hide the feedback panel on return; without a mail app only a
     * toast is shown.
     */
    private void sendFeedbackEmail() {
        String uriText =
                "mailto:" + getResources().getString(StringRes.developer_feedback_mail) +
                        "?cc=" + "" +
                        "&subject=" + Uri.encode(getResources().getString(StringRes.app_name) + " V2.5 17") +
                        "&body=" + Uri.encode(getResources().getString(StringRes.description_feedback));
        Intent emailInt = new Intent(Intent.ACTION_SENDTO);
        emailInt.setData(Uri.parse(uriText));
        try {
            startActivityForResult(emailInt, 2299);
        } catch (ActivityNotFoundException anfe) {
            Toast.makeText(PhotoResizerActivity.this,
                    getResources().getString(StringRes.no_email_app_found),
                    Toast.LENGTH_SHORT).show();
            new FirebaseReporter().report(anfe, "Exception");
        }
    }

    /**
     * Decodes at the larger target side, and each time the decode throws an Error (such as running
     * out of memory) it retries about 10% smaller (1200, then roughly 1080, 960 and so on) and
     * sets bitmapScaled. Returns null if every attempt fails.
     */
    private Bitmap loadScaledBitmap(Uri uri, float targetWidth, float targetHeight) {
        Bitmap scaledBitmap = null;
        try {
            float baseSize = Math.max(targetWidth, targetHeight);
            for (float f = 1.0f; f > 0.1f; f -= 0.1f) {
                int scaledSize = (int) (baseSize * f);
                try {
                    scaledBitmap = AdsHelper.decodeSampledBitmap(this, uri, scaledSize, new FirebaseReporter());
                    break;
                } catch (Error e) {
                    e.printStackTrace();
                    bitmapScaled = true;
                }
            }
        } catch (Error | Exception ex) {
            ex.printStackTrace();
            new FirebaseReporter().report(ex, "Exception");
        }
        return scaledBitmap;
    }

    /**
     * Matches by class name against the services the ActivityManager lists as running.
     */
    public boolean isServiceRunning(Class<?> cls) {
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo runningServiceInfo : activityManager.getRunningServices(Integer.MAX_VALUE)) {
            if (cls.getName().equals(runningServiceInfo.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Applies one digit limit to both fields and shows it, for example "(" + min + " 3 " +
     * dig_length + ")".
     */
    private void limitInputLength(int maxLength, EditText input1, EditText input2, TextView textLength) {
        InputFilter[] filters = {new InputFilter.LengthFilter(maxLength)};
        input1.setFilters(filters);
        input2.setFilters(filters);
        textLength.setText("(".concat(getResources().getString(StringRes.min)).concat(" ").concat(String.valueOf(maxLength)+" ").concat(getResources().getString(StringRes.dig_length)).concat(")"));
    }

    /**
     * The font scale is fixed at 1.0, so the system font size setting does not change this
     * screen's layout.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        Configuration configSystem = new Configuration(newBase.getResources().getConfiguration());
        configSystem.fontScale = 1.0f;
        applyOverrideConfiguration(configSystem);
    }

    ///////////UI METHODS
    private void initViews() {
        // Tutorial
        tutorialLayout = findViewById(IdRes.tutorial_layout);
        // The tutorial overlay stays until the settings button is first clicked, which stores
        // "isViewTutorial".
        if (!prefs.getBoolean("isViewTutorial", false)) {
            tutorialLayout.setVisibility(View.VISIBLE);
        } else {
            tutorialLayout.setVisibility(View.GONE);
        }
        // An empty click handler and a touch handler that consumes every event keep touches from
        // reaching views under the overlay.
        tutorialLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        tutorialLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        // Header buttons
        findViewById(IdRes.btnBack).setOnClickListener(this);
        findViewById(IdRes.btn_settings).setOnClickListener(this);
        // layouts
        doneLayout = findViewById(IdRes.layout_done);
        resultLayout = findViewById(IdRes.layout_result);
        idleLayout = findViewById(IdRes.layout_idle);
        doneLayout.setOnClickListener(this);
        resultLayout.setOnClickListener(this);
        idleLayout.setOnClickListener(this);
        progressLayout = findViewById(IdRes.layout_progress);
        zipProgressLayout = findViewById(IdRes.layout_zip_progress);
        progressBar = findViewById(IdRes.progressBar);
        progressText = findViewById(IdRes.progressText);
        percentText = findViewById(IdRes.percentText);
        photoList = findViewById(IdRes.img_list);
        // Two columns put each source image beside its copy: even indexes on the left and odd
        // slots on the right.
        photoList.setLayoutManager(new GridLayoutManager(this, 2));
        photoList.setHasFixedSize(true);
        findViewById(IdRes.keep_width_height_tab_group).setOnClickListener(this);
        findViewById(IdRes.percentage_tab_group).setOnClickListener(this);
        findViewById(IdRes.crop_tab_group).setOnClickListener(this);
        findViewById(IdRes.keep_width_height_tab_callback).setOnClickListener(this);
        findViewById(IdRes.percentage_tab_callback).setOnClickListener(this);
        findViewById(IdRes.crop_tab_callback).setOnClickListener(this);
        findViewById(IdRes.btnFeedBackLater).setOnClickListener(this);
        findViewById(IdRes.btnFeedBackNeverAgain).setOnClickListener(this);
        findViewById(IdRes.btnFeedBackDone).setOnClickListener(this);
        // tabs
        tabBackgrounds[0] = findViewById(IdRes.percentage_tab_background);
        tabBackgrounds[1] = findViewById(IdRes.keep_width_height_tab_background);
        tabBackgrounds[2] = findViewById(IdRes.crop_tab_background);
        tabTexts[0] = findViewById(IdRes.percentage_tab_text);
        tabTexts[1] = findViewById(IdRes.keep_width_height_tab_text);
        tabTexts[2] = findViewById(IdRes.crop_tab_text);
        tabLayouts[0] = findViewById(IdRes.percentage_tab_layout);
        tabLayouts[1] = findViewById(IdRes.keep_width_height_tab_layout);
        tabLayouts[2] = findViewById(IdRes.crop_tab_layout);
        // feedback
        feedbackLayout = findViewById(IdRes.layout_feedback);
        optionsLayout = findViewById(IdRes.resize_options_layout);
        // The feedback panel takes half the usable screen height computed in onCreate.
        feedbackLayout.getLayoutParams().height = (int) screenHeight / 2;
        feedbackLayout.requestLayout();
        findViewById(IdRes.backgroundOverlay).setOnClickListener(this);

        ((TextView) findViewById(IdRes.setting_text)).setTypeface(typeface);
        ((TextView) findViewById(IdRes.percentage_text)).setTypeface(typeface);
        ((TextView) findViewById(IdRes.keep_width_height_text)).setTypeface(typeface);
        ((TextView) findViewById(IdRes.resize_history_text)).setTypeface(typeface);
        ((TextView) findViewById(IdRes.feedback_tab_text)).setTypeface(typeface);
        ((TextView) findViewById(IdRes.result_home_text)).setTypeface(typeface);
        ((TextView) findViewById(IdRes.result_share_text)).setTypeface(typeface);
        ((TextView) findViewById(IdRes.idle_exit_text)).setTypeface(typeface);
        ((TextView) findViewById(IdRes.idle_stop_text)).setTypeface(typeface);
        ((TextView) findViewById(IdRes.feedback_quit_text)).setTypeface(typeface);
        ((TextView) findViewById(IdRes.keep_width_height_tab_text)).setTypeface(typeface);
        ((TextView) findViewById(IdRes.percentage_tab_text)).setTypeface(typeface);
        ((TextView) findViewById(IdRes.crop_tab_text)).setTypeface(typeface);
        ((TextView) findViewById(IdRes.feedback_quit_text2)).setTypeface(typeface);
        ((TextView) findViewById(IdRes.feedback_quit_text3)).setTypeface(typeface);
        ((TextView) findViewById(IdRes.feedback_quit_text4)).setTypeface(typeface);
        ((TextView) findViewById(IdRes.keep_width_height_callback_description)).setTypeface(typeface);
        ((TextView) findViewById(IdRes.keep_width_height_callback_title)).setTypeface(typeface);
        ((TextView) findViewById(IdRes.keep_width_height_callback_latest_version_status)).setTypeface(typeface);
        ((TextView) findViewById(IdRes.keep_width_height_callback_check_box_text)).setTypeface(typeface);
        ((TextView) findViewById(IdRes.percentage_callback_description)).setTypeface(typeface);
        ((TextView) findViewById(IdRes.percentage_callback_title)).setTypeface(typeface);
        ((TextView) findViewById(IdRes.text_condition)).setTypeface(typeface);
        percentText.setTypeface(typeface);
        progressText.setTypeface(typeface);
        // animations
        slideInAnimation = AnimationUtils.loadAnimation(this, AnimRes.slide_in_up);
        slideOutAnimation = AnimationUtils.loadAnimation(this, AnimRes.slide_out_down);
    }

    private void onReviewInfoReceived(Task<ReviewInfo> task) {
        // Only a successful request stores the ReviewInfo and starts the review flow; a failure
        // does nothing.
        if (task.isSuccessful()) {
            reviewInfo = task.getResult();
            launchReviewFlow();
        }
    }

    /////////// CALL BACK METHODS
    public void highlightTab(int selectedTab) {
        for (int i = 0; i < tabTexts.length; i++) {
            if (tabTexts[i].getId() == selectedTab) {
                tabTexts[i].setTextColor(ContextCompat.getColor(this, ColorRes.green_1));
            } else {
                tabTexts[i].setTextColor(ContextCompat.getColor(this, ColorRes.green_5));
            }
        }
    }

    /**
     * Shows only the layout whose id matches and hides the other two.
     */
    public void showTabLayout(int selectedLayout) {
        for (int i = 0; i < tabLayouts.length; i++) {
            if (tabLayouts[i].getId() == selectedLayout) {
                tabLayouts[i].setVisibility(View.VISIBLE);
            } else {
                tabLayouts[i].setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 2299 is used both for the feedback mail and for the store page, so returning from either
        // hides the feedback panel.
        if (requestCode == 2299) {
            feedbackLayout.setVisibility(View.GONE);
        }
    }

    //////////CLICK METHODS
    private boolean isClickAllowed() {
        // Rejects any click within 1500 ms of the last accepted one; rejected clicks do not move
        // the window forward.
        long currentTime = SystemClock.elapsedRealtime();
        if (currentTime - lastClickTime < 1500) {
            return false;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        return true;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Every button, including back, goes through the debounce.
        if (isClickAllowed()) {
            if (id == IdRes.btnBack) {
                onBackPressed();
            } else if (id == IdRes.btn_settings) {
                // The first settings click marks the tutorial as seen and hides its overlay.
                if (!prefs.getBoolean("isViewTutorial", false)) {
                    editor.putBoolean("isViewTutorial", true);
                    editor.commit();
                    tutorialLayout.setVisibility(View.GONE);
                }
                // Output settings cannot change while a batch service is running, since it uses
                // them.
                if (!isServiceRunning(BatchResizeService.class)) {
                    showSettingsDialog();
                } else {
                    showStatusDialog("wait", "");
                }
            } else if (id == IdRes.layout_done) {
                if (!isServiceRunning(BatchResizeService.class)) {
                    try {
                        PermissionHelper.PermissionType doneType = PermissionHelper.PermissionType.IMAGE;
                        // A batch run has no single image: index 0, a null Uri and isSingle false.
                        pendingImageIndex = 0;
                        pendingUri = null;
                        pendingIsSingle = false;
                        if (PermissionHelper.hasPermission(this, doneType)) {
                            showResizeOptionsForPending();
                        } else if (PermissionHelper.shouldShowRationale(this, doneType)) {
                            PermissionHelper.showPermissionDialog(this, getResources().getString(StringRes.app_name),
                                    permissionRequested, doneType, permissionLauncher);
                            permissionRequested = true;
                        } else {
                            PermissionHelper.requestPermissions(permissionLauncher, doneType);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(StringRes.wait), Toast.LENGTH_SHORT).show();
                }
            } else if (id == IdRes.layout_result) {
                if (!isServiceRunning(BatchResizeService.class)) {
                    zipTask = new ZipShareTask();
                    // Run on the thread pool so it does not wait behind other AsyncTasks on the
                    // default serial executor.
                    zipTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    showStatusDialog("wait", "");
                }
            } else if (id == IdRes.layout_idle) {
                PermissionHelper.PermissionType idleType = PermissionHelper.PermissionType.NOTIFICATION;
                // Exit needs notification permission first, presumably so the running service can
                // show progress; with it the app closes at once, otherwise a rationale dialog or
                // the system request comes first.
                if (PermissionHelper.hasPermission(this, idleType)) {
                    closeAllActivities();
                } else if (PermissionHelper.shouldShowRationale(this, idleType)) {
                    showNotificationDialog();
                } else {
                    requestNotificationPermission();
                }
            } else if ((id == IdRes.btnFeedBackLater) || (id == IdRes.btnFeedBackNeverAgain)) {
                // "Later" and "Never again" both stop the panel from being offered again and open
                // the feedback mail.
                editor.putBoolean("feedBack", true);
                editor.commit();
                sendFeedbackEmail();
            } else if (id == IdRes.btnFeedBackDone) {
                editor.putBoolean("feedBack", true);
                editor.commit();
                // The store page is opened with request code 2299 so the panel hides on return.
                String appUrl = "https://play.google.com/store/apps/details?id=" + getPackageName();
                Intent rateIntent = new Intent(Intent.ACTION_VIEW);
                rateIntent.setData(Uri.parse(appUrl));
                startActivityForResult(rateIntent, 2299);
            } else if ((id == IdRes.percentage_tab_group) || (id == IdRes.percentage_tab_callback)) {
                // Each tab picks its own background drawables for all three tab views, so the
                // selected tab's shape matches its position.
                optionsLayout.setVisibility(View.GONE);
                tabBackgrounds[0].setBackgroundResource(DrawableRes.tabs_background_selected);
                tabBackgrounds[1].setBackgroundResource(DrawableRes.tabs_background_unselected);
                tabBackgrounds[2].setBackgroundResource(DrawableRes.tabs_background_selected_partial);
                highlightTab(IdRes.percentage_tab_text);
                showTabLayout(IdRes.percentage_tab_layout);
            } else if ((id == IdRes.keep_width_height_tab_group) || (id == IdRes.keep_width_height_tab_callback)) {
                optionsLayout.setVisibility(View.GONE);
                tabBackgrounds[0].setBackgroundResource(DrawableRes.tabs_background_unselected_first);
                tabBackgrounds[1].setBackgroundResource(DrawableRes.tabs_background_selected_middle);
                tabBackgrounds[2].setBackgroundResource(DrawableRes.tabs_background_selected_partial);
                highlightTab(IdRes.keep_width_height_tab_text);
                showTabLayout(IdRes.keep_width_height_tab_layout);
            } else if ((id == IdRes.crop_tab_group) || (id == IdRes.crop_tab_callback)) {
                optionsLayout.setVisibility(View.GONE);
                tabBackgrounds[0].setBackgroundResource(DrawableRes.tabs_background_unselected_first);
                tabBackgrounds[1].setBackgroundResource(DrawableRes.tabs_background_unselected);
                tabBackgrounds[2].setBackgroundResource(DrawableRes.tabs_background_selected_last);
                highlightTab(IdRes.crop_tab_text);
                showTabLayout(IdRes.crop_tab_layout);
            } else if (id == IdRes.backgroundOverlay) {
                // Tapping outside the feedback panel slides it closed.
                feedbackLayout.startAnimation(slideOutAnimation);
                feedbackLayout.setVisibility(View.GONE);
            }
        }
    }

    //////////DIALOG METHODS
    private void showResizeOptionsForPending() {
        showResizeOptionsDialog(pendingImageIndex, pendingUri, pendingIsSingle);
    }

    /**
     * Builds the resize dialog. For a single image it reads the image's size and EXIF rotation to
     * show pixel results of the percentages; for a batch only the percentages or sizes are
     * entered. OK starts a ResizeTask or a batch run.
     */
    private void showResizeOptionsDialog(int index, Uri uri, boolean isSingle) {
        android.app.Dialog dialog = new android.app.Dialog(this, android.R.style.Theme_DeviceDefault_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(LayoutRes.resize_options_dialog);
        dialog.setCancelable(true);

        EditText widthField = dialog.findViewById(IdRes.width);
        EditText heightField = dialog.findViewById(IdRes.height);
        TextView labelW = dialog.findViewById(IdRes.labelSize1);
        TextView labelH = dialog.findViewById(IdRes.labelSize2);
        TextView msgTv = dialog.findViewById(IdRes.text_msg_options_dialog);
        TextView condTv = dialog.findViewById(IdRes.text_condition);
        CheckBox keepChk = dialog.findViewById(IdRes.keep_aspect);
        RadioGroup rg = dialog.findViewById(IdRes.rg);
        Button okBtn = dialog.findViewById(IdRes.okBtn);

        if (isSingle) {
            // Only the stored width and height in the returned options are used here.
            BitmapFactory.Options opts = AdsHelper.getBitmapOptions(this, uri, new FirebaseReporter());
            if (opts != null) {
                originalWidth = opts.outWidth;
                originalHeight = opts.outHeight;
            }
            int rotation = ExifHelper.getRotation(this, uri, new FirebaseReporter());
            // A rotation of 90 or 270 swaps the sides: a 4000 x 3000 image rotated 90 degrees
            // counts as 3000 wide and 4000 high.
            if (rotation != 0 && (rotation == 90 || rotation == 270)) {
                originalHeight = opts.outWidth;
                originalWidth = opts.outHeight;
            }
            // Height over width, so 3000 wide by 4000 high gives 1.333.
            aspectRatio = originalHeight / originalWidth;
            labelW.setVisibility(View.VISIBLE);
            labelH.setVisibility(View.VISIBLE);
            // The labels start at the 80% result: 3000 x 4000 shows 2400 and 3200.
            resizedWidth = (int) (originalWidth * scalePercent / 100.0f);
            resizedHeight = (int) (originalHeight * scalePercent / 100.0f);
            labelW.setText(String.valueOf(resizedWidth));
            labelH.setText(String.valueOf(resizedHeight));
        } else {
            labelW.setVisibility(View.GONE);
            labelH.setVisibility(View.GONE);
        }

        // Every opening resets the dialog to 80% in percent mode with the ratio kept and width
        // first.
        widthField.setText(String.valueOf(scalePercent));
        isPercentMode = true;
        isRatioLocked = true;
        useWidthFirst = true;
        isSecondaryMode = false;
        keepChk.setChecked(true);
        // When isPercentMode is true the fields hold percentages limited to 3 digits (up to 999).
        // rb2 switches them to 4-digit dimensions (up to 9999).
        limitInputLength(percentMaxLength, widthField, heightField, condTv);

        widthField.setTypeface(typeface);
        heightField.setTypeface(typeface);
        ((RadioButton) dialog.findViewById(IdRes.rb1)).setTypeface(typeface);
        ((RadioButton) dialog.findViewById(IdRes.rb2)).setTypeface(typeface);
        heightField.setTypeface(typeface);
        keepChk.setTypeface(typeface);

        // When the ratio lock is turned on, the fields are made to agree again; turning it off
        // leaves the values and, for a batch in pixels, restores both plain hints.
        keepChk.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                boolean checked = ((CheckBox)v).isChecked();
                if (checked) {
                    isRatioLocked = true;
                    if (isSingle) {
                        if (!widthField.getText().toString().isEmpty() || !heightField.getText().toString().isEmpty()) {
                            int num1 = 0, num2 = 0;
                            if (widthField.getText().toString().isEmpty()) {
                                num2 = Integer.parseInt(heightField.getText().toString());
                            } else if (heightField.getText().toString().isEmpty()) {
                                num1 = Integer.parseInt(widthField.getText().toString());
                            } else {
                                num1 = Integer.parseInt(widthField.getText().toString());
                                num2 = Integer.parseInt(heightField.getText().toString());
                            }
                            // In percent mode the larger percentage is copied to the other field:
                            // width 50 and height 30 set height to 50 and resizedHeight to 50% of
                            // the original height. An empty field counts as 0.
                            if (num1 >= num2) {
                                if (isPercentMode) {
                                    resizedHeight = (int) (originalHeight * num1 / 100.0f);
                                    heightField.setText(String.valueOf(num1));
                                    labelH.setText(String.valueOf(resizedHeight));
                                } else {
                                    // In pixel mode the other side follows aspectRatio: a width of
                                    // 1000 with a ratio of 0.75 puts 750 in the height field.
                                    resizedHeight = (int) (resizedWidth * aspectRatio);
                                    heightField.setText(String.valueOf((int) (num1 * aspectRatio)));
                                }
                            } else {
                                if (isPercentMode) {
                                    resizedWidth = (int) (originalWidth * num2 / 100.0f);
                                    widthField.setText(String.valueOf(num2));
                                    labelW.setText(String.valueOf(resizedWidth));
                                } else {
                                    resizedWidth = (int) (resizedHeight / aspectRatio);
                                    widthField.setText(String.valueOf((int) (num2 / aspectRatio)));
                                }
                            }
                        }
                    } else {
                        if (isPercentMode) {
                            if (!widthField.getText().toString().isEmpty() || !heightField.getText().toString().isEmpty()) {
                                int num1 = 0, num2 = 0;
                                if (widthField.getText().toString().isEmpty()) {
                                    num2 = Integer.parseInt(heightField.getText().toString());
                                } else if (heightField.getText().toString().isEmpty()) {
                                    num1 = Integer.parseInt(widthField.getText().toString());
                                } else {
                                    num1 = Integer.parseInt(widthField.getText().toString());
                                    num2 = Integer.parseInt(heightField.getText().toString());
                                }
                                // A batch in percent mode only copies the larger percentage, since
                                // there are no pixel sizes to show.
                                if (num1 >= num2) {
                                    heightField.setText(String.valueOf(num1));
                                } else {
                                    widthField.setText(String.valueOf(num2));
                                }
                            }
                        } else {
                            // A batch in pixels clears the field that will be derived from each
                            // image's ratio and hints "use_aspect" in it.
                            if (useWidthFirst) {
                                widthField.setHint(getResources().getString(StringRes.width));
                                heightField.setHint(getResources().getString(StringRes.use_aspect));
                                heightField.setText("");
                            } else {
                                heightField.setHint(getResources().getString(StringRes.height));
                                widthField.setHint(getResources().getString(StringRes.use_aspect));
                                widthField.setText("");
                            }
                        }
                    }
                } else {
                    isRatioLocked = false;
                    if (!isSingle) {
                        if (!isPercentMode) {
                            widthField.setHint(getResources().getString(StringRes.width));
                            heightField.setHint(getResources().getString(StringRes.height));
                        }
                    }
                }
            }
        });

        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(RadioGroup group, int checkedId) {
                // rb1 switches to 3-digit percentages and refills both fields with 80; for a
                // single image the labels show the 80% pixel size again.
                if (checkedId == IdRes.rb1) {
                    isPercentMode = true;
                    limitInputLength(percentMaxLength, widthField, heightField, condTv);
                    if (isSingle) {
                        labelW.setVisibility(View.VISIBLE);
                        labelH.setVisibility(View.VISIBLE);
                        resizedWidth = (int) (originalWidth * scalePercent / 100.0f);
                        resizedHeight = (int) (originalHeight * scalePercent / 100.0f);
                        labelW.setText(String.valueOf(resizedWidth));
                        labelH.setText(String.valueOf(resizedHeight));
                    }
                    widthField.setHint(getResources().getString(StringRes.percentage_size1));
                    heightField.setHint(getResources().getString(StringRes.percentage_size2));
                    widthField.setText(String.valueOf(scalePercent));
                    heightField.setText(String.valueOf(scalePercent));
                } else if (checkedId == IdRes.rb2) {
                    isPercentMode = false;
                    limitInputLength(pixelMaxLength, widthField, heightField, condTv);
                    if (isSingle) {
                        widthField.setHint(getResources().getString(StringRes.width));
                        heightField.setHint(getResources().getString(StringRes.height));
                        labelW.setVisibility(View.GONE);
                        labelH.setVisibility(View.GONE);
                        widthField.setText(String.valueOf((int) originalWidth));
                        heightField.setText(String.valueOf((int) originalHeight));
                    } else {
                        if (isRatioLocked) {
                            if (useWidthFirst) {
                                widthField.setHint(getResources().getString(StringRes.width));
                                heightField.setHint(getResources().getString(StringRes.use_aspect));
                                heightField.setText("");widthField.setText("");
                                msgTv.setVisibility(View.VISIBLE);
                                msgTv.setText(getResources().getString(StringRes.please_add_width));
                            } else {
                                heightField.setHint(getResources().getString(StringRes.height));
                                widthField.setHint(getResources().getString(StringRes.use_aspect));
                                widthField.setText("");heightField.setText("");
                                msgTv.setVisibility(View.VISIBLE);
                                msgTv.setText(getResources().getString(StringRes.please_add_height));
                            }
                        } else {
                            widthField.setHint(getResources().getString(StringRes.width));
                            heightField.setHint(getResources().getString(StringRes.height));
                            heightField.setText("");widthField.setText("");
                            msgTv.setVisibility(View.VISIBLE);
                            msgTv.setText(getResources().getString(StringRes.please_add_width));
                        }
                    }
                }
            }
        });

        // View.post on a field that is not yet attached runs once it is attached, so the input
        // helper starts after dialog.show().
        widthField.post(new InputSetup(this, heightField, widthField, isSingle, msgTv, labelW, labelH));

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // A single image needs both fields filled; percentages must be positive, while
                // pixel mode needs resizedWidth and resizedHeight of at least minSize. The
                // computed pixel size, not the field text, goes to ResizeTask.
                if (isSingle) {
                    if (widthField.getText().toString().isEmpty()) {
                        msgTv.setVisibility(View.VISIBLE);
                        if (isPercentMode) {
                            msgTv.setText(getResources().getString(StringRes.input_size_width));
                        } else {
                            msgTv.setText(getResources().getString(StringRes.please_add_width));
                        }
                    } else if (heightField.getText().toString().isEmpty()) {
                        msgTv.setVisibility(View.VISIBLE);
                        if (isPercentMode) {
                            msgTv.setText(getResources().getString(StringRes.input_size_height));
                        } else {
                            msgTv.setText(getResources().getString(StringRes.please_add_height));
                        }
                    } else {
                        if (isPercentMode) {
                            int w = Integer.parseInt(widthField.getText().toString());
                            int h = Integer.parseInt(heightField.getText().toString());
                            if (w > 0 && h > 0) {
                                listScrollState = photoList.getLayoutManager().onSaveInstanceState();
                                resizeTask = new ResizeTask(index, uri, resizedWidth, resizedHeight);
                                resizeTask.execute();
                                dialog.dismiss();
                            } else {
                                msgTv.setVisibility(View.VISIBLE);
                                msgTv.setText(getResources().getString(StringRes.please_add_valid_input));
                            }
                        } else {
                            if (resizedWidth >= minSize && resizedHeight >= minSize) {
                                listScrollState = photoList.getLayoutManager().onSaveInstanceState();
                                resizeTask = new ResizeTask(index, uri, resizedWidth, resizedHeight);
                                resizeTask.execute();
                                dialog.dismiss();
                            } else {
                                msgTv.setVisibility(View.VISIBLE);
                                msgTv.setText(getResources().getString(StringRes.size_too_small));
                            }
                        }
                    }
                } else {
                    // A batch sends a profile and a value string to the service: "percentage" with
                    // "80 * 80", or "keepWidthHeight" with "500 * auto", "auto * 400" or "500 *
                    // 400" according to the ratio lock and which side is entered.
                    if (isPercentMode) {
                        if (widthField.getText().toString().isEmpty()) {
                            msgTv.setVisibility(View.VISIBLE);
                            msgTv.setText(getResources().getString(StringRes.input_size_width));
                        } else if (heightField.getText().toString().isEmpty()) {
                            msgTv.setVisibility(View.VISIBLE);
                            msgTv.setText(getResources().getString(StringRes.input_size_height));
                        } else {
                            int w = Integer.parseInt(widthField.getText().toString());
                            int h = Integer.parseInt(heightField.getText().toString());
                            if (w > 0 && h > 0) {
                                startBatchResize("percentage", widthField.getText().toString() + " * " + heightField.getText().toString());
                                dialog.dismiss();
                            } else {
                                msgTv.setVisibility(View.VISIBLE);
                                msgTv.setText(getResources().getString(StringRes.please_add_valid_input));
                            }
                        }
                    } else {
                        if (isRatioLocked) {
                            if (useWidthFirst) {
                                if (widthField.getText().toString().isEmpty()) {
                                    msgTv.setVisibility(View.VISIBLE);
                                    msgTv.setText(getResources().getString(StringRes.please_add_width));
                                } else {
                                    int w = Integer.parseInt(widthField.getText().toString());
                                    if (w >= minSize) {
                                        startBatchResize("keepWidthHeight", widthField.getText().toString() + " * " + "auto");
                                        dialog.dismiss();
                                    } else {
                                        msgTv.setVisibility(View.VISIBLE);
                                        msgTv.setText(getResources().getString(StringRes.size_too_small));
                                    }
                                }
                            } else {
                                if (heightField.getText().toString().isEmpty()) {
                                    msgTv.setVisibility(View.VISIBLE);
                                    msgTv.setText(getResources().getString(StringRes.please_add_height));
                                } else {
                                    int h = Integer.parseInt(heightField.getText().toString());
                                    if (h >= minSize) {
                                        startBatchResize("keepWidthHeight", "auto" + " * " + heightField.getText().toString());
                                        dialog.dismiss();
                                    } else {
                                        msgTv.setVisibility(View.VISIBLE);
                                        msgTv.setText(getResources().getString(StringRes.size_too_small));
                                    }
                                }
                            }
                        } else {
                            if (widthField.getText().toString().isEmpty()) {
                                msgTv.setVisibility(View.VISIBLE);
                                msgTv.setText(getResources().getString(StringRes.please_add_width));
                            } else if (heightField.getText().toString().isEmpty()) {
                                msgTv.setVisibility(View.VISIBLE);
                                msgTv.setText(getResources().getString(StringRes.please_add_height));
                            } else {
                                int w = Integer.parseInt(widthField.getText().toString());
                                int h = Integer.parseInt(heightField.getText().toString());
                                if (w >= minSize && h >= minSize) {
                                    startBatchResize("keepWidthHeight", widthField.getText().toString() + " * " + heightField.getText().toString());
                                    dialog.dismiss();
                                } else {
                                    msgTv.setVisibility(View.VISIBLE);
                                    msgTv.setText(getResources().getString(StringRes.size_too_small));
                                }
                            }
                        }
                    }
                }
            }
        });

        // The animation is set before show, while the layout params are applied after show so they
        // act on the shown window.
        dialog.getWindow().getAttributes().windowAnimations = StyleRes.dialog_animation_fade;
        dialog.show();
        dialog.getWindow().setAttributes(DialogLayoutUtils.getDialogLayoutParams(dialog));
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    /**
     * Shows one of several fixed messages chosen by message_type; any type not listed, such as
     * "empty", shows the empty-list message. Only "BestSize" does more on OK: it shrinks
     * currentBitmap to 80% and saves it again.
     */
    private void showStatusDialog(String message_type, String callback_action) {
        android.app.Dialog responseDialog = new android.app.Dialog(this, android.R.style.Theme_DeviceDefault_Dialog);
        responseDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        responseDialog.setContentView(LayoutRes.confirm_checkbox_message_dialog);
        responseDialog.setCancelable(true);
        switch (message_type) {
            case "wait":
                ((CustomTextView) responseDialog.findViewById(IdRes.text_msg)).setText(getResources().getString(StringRes.in_progres) + " " + getResources().getString(StringRes.please_wait));
                ((Button) responseDialog.findViewById(IdRes.okBtn)).setText(getResources().getString(StringRes.button_ok));
                break;
            case "viewModified":
                ((HeaderTextView) responseDialog.findViewById(IdRes.resize_status_dialog_title)).setText(getResources().getString(StringRes.result_added_view));
                ((CustomTextView) responseDialog.findViewById(IdRes.text_msg)).setText(getResources().getString(StringRes.result_view_modified_message));
                ((Button) responseDialog.findViewById(IdRes.okBtn)).setText(getResources().getString(StringRes.button_ok));
                break;
            case "BestSize":
                ((HeaderTextView) responseDialog.findViewById(IdRes.resize_status_dialog_title)).setText(getResources().getString(StringRes.failed_to_resize));
                ((CustomTextView) responseDialog.findViewById(IdRes.text_msg)).setText(getResources().getString(StringRes.best_size));
                ((Button) responseDialog.findViewById(IdRes.okBtn)).setText(getResources().getString(StringRes.retry));
                break;
            case "Error":
                ((HeaderTextView) responseDialog.findViewById(IdRes.resize_status_dialog_title)).setText(getResources().getString(StringRes.failed_to_resize));
                ((CustomTextView) responseDialog.findViewById(IdRes.text_msg)).setText(getResources().getString(StringRes.failed_to_save));
                ((Button) responseDialog.findViewById(IdRes.okBtn)).setText(getResources().getString(StringRes.button_ok));
                break;
            default:
                ((HeaderTextView) responseDialog.findViewById(IdRes.resize_status_dialog_title)).setText(getResources().getString(StringRes.list_is_empty));
                ((CustomTextView) responseDialog.findViewById(IdRes.text_msg)).setText(getResources().getString(StringRes.no_data_found));
                ((Button) responseDialog.findViewById(IdRes.okBtn)).setText(getResources().getString(StringRes.button_ok));
        }
        ((Button) responseDialog.findViewById(IdRes.okBtn)).setTypeface(DialogHelper.getTypeface(this));
        responseDialog.findViewById(IdRes.okBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (message_type.equals("BestSize")) {
                    try {
                        imageWidth = imageWidth * scalePercent / 100;
                        imageHeight = imageHeight * scalePercent / 100;
                        currentBitmap = Bitmap.createScaledBitmap(currentBitmap, imageWidth, imageHeight, false);
                        retryCount++;
                        // "crop" resaves through saveBitmapAsync; any other action reruns
                        // ResizeTask with a null Uri on currentBitmap at imageIndex.
                        if (callback_action.equals("crop")) {
                            saveBitmapAsync(currentBitmap, imageIndex);
                        } else {
                            resizeTask = new ResizeTask(imageIndex, null, imageWidth, imageHeight);
                            resizeTask.execute();
                        }
                    } catch (Exception | Error e) {
                        retryCount = 0;
                        showStatusDialog("Error", "");
                    }
                }
                responseDialog.dismiss();
            }
        });
        responseDialog.getWindow().getAttributes().windowAnimations = StyleRes.dialog_animation_fade;
        responseDialog.show();
        responseDialog.getWindow().setAttributes(DialogLayoutUtils.getDialogLayoutParams(responseDialog));
        responseDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    private void showFolderDialog() {
        android.app.Dialog folderDialog = new android.app.Dialog(this, android.R.style.Theme_DeviceDefault_Dialog);
        folderDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        folderDialog.setContentView(LayoutRes.result_folder_dialog);
        folderDialog.setCancelable(true);
        EditText folderEdit = folderDialog.findViewById(IdRes.edit_folder);
        folderEdit.setTypeface(DialogHelper.getTypeface(this));
        folderEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) { }
            // Any edit hides the last error message.
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                folderDialog.findViewById(IdRes.text_msg_options_dialog).setVisibility(View.GONE);
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });
        ((Button) folderDialog.findViewById(IdRes.FolderDialogCancel)).setTypeface(DialogHelper.getTypeface(this));
        folderDialog.findViewById(IdRes.FolderDialogCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                folderDialog.dismiss();
            }
        });
        ((Button) folderDialog.findViewById(IdRes.FolderDialogOk)).setTypeface(DialogHelper.getTypeface(this));
        folderDialog.findViewById(IdRes.FolderDialogOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String fName = folderEdit.getText().toString().trim();
                // Matches any character other than ASCII letters, digits and spaces.
                Pattern pattern = Pattern.compile("[^A-Za-z0-9 ]");
                Matcher matcher = pattern.matcher(fName);
                // Accepts a trimmed name of 1 to 100 characters made only of letters, digits and
                // spaces, and stores it as "folderPath"; otherwise it shows the matching error and
                // keeps the dialog open.
                if (fName.equals("")) {
                    ((CustomTextView) folderDialog.findViewById(IdRes.text_msg_options_dialog)).setText(getResources().getString(StringRes.folder_name_length_error));
                    folderDialog.findViewById(IdRes.text_msg_options_dialog).setVisibility(View.VISIBLE);
                } else {
                    if (fName.length() > 100) {
                        ((CustomTextView) folderDialog.findViewById(IdRes.text_msg_options_dialog)).setText(getResources().getString(StringRes.folder_name_big));
                        folderDialog.findViewById(IdRes.text_msg_options_dialog).setVisibility(View.VISIBLE);
                    } else {
                        if (matcher.find()) {
                            ((CustomTextView) folderDialog.findViewById(IdRes.text_msg_options_dialog)).setText(getResources().getString(StringRes.folder_name_error));
                            folderDialog.findViewById(IdRes.text_msg_options_dialog).setVisibility(View.VISIBLE);
                        } else {
                            editor.putString("folderPath", fName);
                            editor.commit();
                            folderDialog.dismiss();
                        }
                    }
                }
            }
        });
        folderDialog.getWindow().getAttributes().windowAnimations = StyleRes.dialog_animation_fade;
        folderDialog.show();
        folderDialog.getWindow().setAttributes(DialogLayoutUtils.getDialogLayoutParams(folderDialog));
        folderDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    private void showSettingsDialog() {
        android.app.Dialog settingsDialog = new android.app.Dialog(this, android.R.style.Theme_DeviceDefault_Dialog);
        settingsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        settingsDialog.setContentView(LayoutRes.result_format_dialog);
        settingsDialog.setCancelable(true);
        RadioButton originalRadio = settingsDialog.findViewById(IdRes.original_type_radio_button);
        RadioButton jpgRadio = settingsDialog.findViewById(IdRes.jpg_type_radio_button);
        RadioButton pngRadio = settingsDialog.findViewById(IdRes.png_type_radio_button);
        TextView folderText = (CustomTextView) settingsDialog.findViewById(IdRes.folder_text);
        originalRadio.setTypeface(DialogHelper.getTypeface(this));
        jpgRadio.setTypeface(DialogHelper.getTypeface(this));
        pngRadio.setTypeface(DialogHelper.getTypeface(this));
        // Shows only the last segment when the stored folder is a path, the same segment the save
        // code uses.
        String appFolder = prefs.getString("folderPath", "");
        if (appFolder != null && !appFolder.equals("") && appFolder.contains("/")) {
            String[] subStrings = appFolder.split("/");
            appFolder = subStrings[subStrings.length - 1];
        }
        folderText.setText(appFolder);
        // "jpg" and "png" check their buttons; an unset value or "original" checks the original
        // button.
        if (prefs.getString("imageType", "").equals("jpg")) {
            originalRadio.setChecked(false);
            jpgRadio.setChecked(true);
            pngRadio.setChecked(false);
        } else if (prefs.getString("imageType", "").equals("png")) {
            originalRadio.setChecked(false);
            jpgRadio.setChecked(false);
            pngRadio.setChecked(true);
        } else {
            originalRadio.setChecked(true);
            jpgRadio.setChecked(false);
            pngRadio.setChecked(false);
        }
        // Each choice is committed at once and closes the dialog, so there is no separate confirm
        // button.
        originalRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.putString("imageType", "original");
                editor.commit();
                settingsDialog.dismiss();
            }
        });
        jpgRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.putString("imageType", "jpg");
                editor.commit();
                settingsDialog.dismiss();
            }
        });
        pngRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.putString("imageType", "png");
                editor.commit();
                settingsDialog.dismiss();
            }
        });
        settingsDialog.findViewById(IdRes.btn_edit_folder_name).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The folder dialog is opened from here and this dialog closes.
                showFolderDialog();
                settingsDialog.dismiss();
            }
        });
        settingsDialog.getWindow().getAttributes().windowAnimations = StyleRes.dialog_animation_fade;
        settingsDialog.show();
        settingsDialog.getWindow().setAttributes(DialogLayoutUtils.getDialogLayoutParams(settingsDialog));
        settingsDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    private void showNotificationDialog() {
        Dialog notificationDialog = new Dialog(this, StyleRes.DialogThemeTransparent);
        notificationDialog.setContentView(LayoutRes.notification_permission_dialog);
        // Not cancelable, so the only way on is Continue, which asks for the permission.
        notificationDialog.setCancelable(false);
        TextView description = notificationDialog.findViewById(IdRes.txt_notification_permission);
        ((TextView) notificationDialog.findViewById(IdRes.notification_permission_title)).setText(getResources().getString(StringRes.setting_is_required));
        description.setText(getResources().getString(StringRes.description_setting_is_required));
        notificationDialog.findViewById(IdRes.btn_continue_permission).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notificationDialog.dismiss();
                requestNotificationPermission();
            }
        });
        notificationDialog.show();
    }

    /**
     * Collects the finished copies, writes them into one zip file with percentage progress, and
     * opens a share chooser for it; with no copies, or after a failure, it shows the "empty"
     * status dialog.
     */
    private class ZipShareTask extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
            try {
                // The label starts at 0% and the share button is replaced by the progress layout
                // until onPostExecute.
                percentText.setText(getResources().getString(StringRes.save_progress)+"0%");
            } catch (Exception e) {
                e.printStackTrace();
                new FirebaseReporter().report(e, "Exception");
            }
            zipProgressLayout.setVisibility(View.VISIBLE);
            resultLayout.setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                ArrayList zipUris = new ArrayList();
                // Only odd slots that already hold a copy are zipped; source images and empty
                // slots are skipped.
                for (int k = 0; k < imageUris.size(); k++) {
                    if (k % 2 != 0) {
                        if (imageUris.get(k) != null) {
                            zipUris.add((Uri) imageUris.get(k));
                        }
                    }
                }
                if (zipUris.size() <= 0) {
                    return false;
                }
                // If createFile returns null, zipping is skipped and the task still returns true;
                // onPostExecute then shares nothing because zipFile is null.
                zipFile = MediaStoreSaver.createFile(PhotoResizerActivity.this, "Photo Resizer.zip", new FirebaseReporter());
                // A failed archive is not shared; onPostExecute shows the same dialog as for none.
                if (zipFile != null && zipUris.size() > 0 && !zipImages(zipFile, zipUris)) {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                new FirebaseReporter().report(e, "Exception");
                return false;
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            try {
                // The percentage comes from publishZipProgress; the layouts are set again with
                // each update.
                percentText.setText(getResources().getString(StringRes.save_progress)+Integer.toString(progress[0]) + "%");
                zipProgressLayout.setVisibility(View.VISIBLE);
                resultLayout.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
                new FirebaseReporter().report(e, "Exception");
            }
        }

        @Override
        protected void onPostExecute(Boolean isZipped) {
            if (isZipped) {
                percentText.setText(getResources().getString(StringRes.save_progress)+"100%");
                zipProgressLayout.setVisibility(View.GONE);
                resultLayout.setVisibility(View.VISIBLE);
                try {
                    // Shares only a zip file that exists.
                    if (zipFile != null && zipFile.exists()) {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("application/zip");
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(StringRes.app_name));
                        String shareBody = getResources().getString(StringRes.resized_by_app_is) + " " + getResources().getString(StringRes.app_name) + ". " + getResources().getString(StringRes.you_can_download) + "\n\n";
                        shareBody += ("https://play.google.com/store/apps/details?id=" + getPackageName());
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                        // FileProvider gives a content Uri under the package name plus ".provider"
                        // instead of a file path.
                        Uri uri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", zipFile);
                        // Read and write access is granted to each app that can take the share
                        // intent, so whichever one is chosen can open the file.
                        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
                        for (ResolveInfo resolveInfo : resInfoList) {
                            String packageName = resolveInfo.activityInfo.packageName;
                            grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        startActivity(Intent.createChooser(shareIntent, getResources().getString(StringRes.share).toString()));
                    }
                } catch (Exception | Error e) {
                    new FirebaseReporter().report(e, "Exception");
                }
            } else {
                zipProgressLayout.setVisibility(View.GONE);
                resultLayout.setVisibility(View.VISIBLE);
                showStatusDialog("empty", "");
            }
        }

        public void publishZipProgress(int count, ArrayList uris) {
            // Integer percentage of entries started: 3 of 4 gives 75, 1 of 3 gives 33.
            publishProgress(100 * count / uris.size());
        }
    }


    /**
     * Writes each Uri's content as an entry named by its display name into file, copying in
     * 2048-byte blocks. Returns true only when every entry was written and the archive closed; any
     * exception or out-of-memory error returns false.
     */
    public boolean zipImages(File file, ArrayList uris) {
        BufferedInputStream originin = null;
        ZipOutputStream out = null;
        try {
            FileOutputStream dest = new FileOutputStream(file);
            out = new ZipOutputStream(new BufferedOutputStream(dest));
            final int BUFFER = 2048;
            byte data[] = new byte[BUFFER];
            int i = 0;
            while (i < uris.size()) {
                Uri uri = (Uri) uris.get(i);
                i++;
                // Progress is published when an entry is started, so the first image already
                // reports 1 of n.
                updateZipProgress(i, uris);
                String[] nameInfo = MediaStoreSaver.getFileInfo(PhotoResizerActivity.this,
                        uri, MediaStoreSaver.MediaType.IMAGE, new FirebaseReporter());
                InputStream imgin = getContentResolver().openInputStream(uri);
                originin = new BufferedInputStream(imgin, BUFFER);
                ZipEntry entry = new ZipEntry(nameInfo[0]);
                out.putNextEntry(entry);
                int count;
                while ((count = originin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
                originin.close();
            }
            // Closing the ZipOutputStream writes the archive's closing data; the file is
            // incomplete without it.
            out.close();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            new FirebaseReporter().report(ex, "Exception");
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            new FirebaseReporter().report(e, "Exception");
        } finally {
            // After a failure the current image and the archive are still open.
            ExifHelper.closeQuietly(originin);
            ExifHelper.closeQuietly(out);
        }
        return false;
    }

    /**
     * Produces one resized copy on a worker thread and stores it through saveBitmap. With a Uri it
     * decodes and scales the source image; with a null Uri it is a retry that saves the existing
     * currentBitmap at the given slot.
     */
    private class ResizeTask extends AsyncTask<String, String, Boolean> {
        int position;
        Uri sourceUri;
        /**
         * The constructor writes the activity's imageWidth and imageHeight, which later retries
         * shrink from.
         */
        public ResizeTask(int pos, Uri uri, int width, int height) {
            imageWidth = width;
            imageHeight = height;
            position = pos;
            sourceUri = uri;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(PhotoResizerActivity.this);
            progressDialog.setMessage(getResources().getString(StringRes.save_data));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean success = false;
            try {
                if (sourceUri != null) {
                    // The copy goes to the odd slot: 2 becomes 3, and 3 stays 3.
                    if ((position % 2) == 0) {
                        imageIndex = position + 1;
                    } else {
                        imageIndex = position;
                    }
                    Bitmap scaledSrc = loadScaledBitmap(sourceUri, imageWidth, imageHeight);
                    // The decoded bitmap, which may be sampled smaller, is stretched to exactly
                    // the target size without filtering.
                    scaledSrc = Bitmap.createScaledBitmap(scaledSrc, imageWidth, imageHeight, false);
                    if (scaledSrc != null) {
                        currentBitmap = scaledSrc;
                        success = saveBitmap(currentBitmap, imageIndex);
                    }
                } else {
                    // Retry path: currentBitmap was already shrunk by the caller and is saved into
                    // slot position.
                    if (currentBitmap != null) {
                        imageIndex = position;
                        success = saveBitmap(currentBitmap, imageIndex);
                    }
                }
            } catch (Exception | Error e) {
                e.printStackTrace();
                new FirebaseReporter().report(e, "Error while saving image.");
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean isResized) {
            super.onPostExecute(isResized);
            // Dismissed only if still shown, since onPause may already have closed it.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            DialogHelper.clearCache();
            if (isResized) {
                if (imageUris.size() != 0) {
                    if (photoAdapter != null) {
                        photoAdapter.resetAnimationState(imageIndex);
                    }
                    photoList.getLayoutManager().onRestoreInstanceState(listScrollState);
                }
                // Tells the user the image was decoded at a reduced size.
                if (bitmapScaled) {
                    bitmapScaled = false;
                    showStatusDialog("viewModified", "");
                }
            } else {
                // A failed resize shrinks currentBitmap and tries again under the same retry
                // limit.
                retryWithSmallerScale("Resize");
            }
        }
    }

    /**
     * Offers to keep going or to leave, with a native ad for users who are not premium.
     */
    public void showExitDialog() {
        Dialog exitDialog = new Dialog(PhotoResizerActivity.this, StyleRes.DialogThemeTransparent);
        exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        exitDialog.setContentView(LayoutRes.result_exit_dialog);
        exitDialog.setCancelable(true);
        if (app != null && !app.isPremium()) {
            try {
                int placementId = app.adConfig.getInt(AdPlacement.PHOTO_RESIZER_ACTIVITY_NATIVE,0);
                app.adManager.showNative(
                        (FrameLayout) exitDialog.findViewById(IdRes.adContainer),placementId, true);
            } catch (Exception e) {
                e.printStackTrace();
                new FirebaseReporter().report(e, "Exception");
            }
        }
        Button continueButton = exitDialog.findViewById(IdRes.btnContinue);
        continueButton.setTypeface(DialogHelper.getTypeface(this));
        continueButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                exitDialog.dismiss();
            }
        });
        Button exitButton = exitDialog.findViewById(IdRes.btnQuit);
        exitButton.setTypeface(DialogHelper.getTypeface(this));
        exitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A screen reopened from a saved session returns to MainActivity, with CLEAR_TOP
                // and SINGLE_TOP reusing an existing instance; otherwise it just finishes.
                if (isRestoredSession) {
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    finish();
                }
                exitDialog.dismiss();
            }
        });
        exitDialog.getWindow().getAttributes().windowAnimations = StyleRes.dialog_animation_fade;
        exitDialog.show();
        exitDialog.getWindow().setAttributes(DialogLayoutUtils.getDialogLayoutParams(exitDialog));
        exitDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    /////////BROADCAST RECEIVERS
    private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    Uri addedUri = bundle.getParcelable("addedUri");
                    int progress = bundle.getInt("progress");
                    int maxProgress = bundle.getInt("max");
                    progressBar.setMax(maxProgress);
                    progressBar.setProgress(progress);
                    progressText.setText(progress + "/" + maxProgress);
                    progressLayout.setVisibility(View.VISIBLE);
                    doneLayout.setVisibility(View.GONE);
                    // Progress p fills slot 2p - 1, the copy of the p-th source image: p = 1 goes
                    // to slot 1 and p = 3 to slot 5.
                    imageUris.set((progress - 1) + progress, addedUri);
                    if (photoAdapter != null) {
                        photoAdapter.resetAnimationState((progress - 1) + progress);
                    }
                    // The final step is acted on only if the stored session already says
                    // COMPLETED.
                    if (progress == maxProgress) {
                        Gson gson = new Gson();
                        String json = prefs.getString("MyObject", "");
                        ResizeSession restored = gson.fromJson(json, ResizeSession.class);
                        if (restored.getProcessStatus().equals(ResizeSession.ProcessStatus.COMPLETED)) {
                            // Counts finished batch runs; the count decides below between a review
                            // request and the feedback panel.
                            int newCount = prefs.getInt("savingCount", 0);
                            newCount = newCount + 1;
                            editor.putInt("savingCount", newCount);
                            editor.commit();
                            // The session is saved as VIEW, so reopening the screen does not show
                            // this result again.
                            ResizeSession newObj = new ResizeSession();
                            newObj.setProcessStatus(ResizeSession.ProcessStatus.VIEW);
                            newObj.addUris(restored.getUris());
                            newObj.setSelections(restored.getSelections());
                            newObj.setResizeProfile(restored.getResizeProfile());
                            newObj.setValueResize(restored.getValueResize());
                            Gson gsonNew = new Gson();
                            String jsonNew = gsonNew.toJson(newObj);
                            editor.putString("MyObject", jsonNew);
                            editor.commit();
                            progressLayout.setVisibility(View.GONE);
                            doneLayout.setVisibility(View.VISIBLE);
                            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
                            notificationManager.cancel(notificationId);
                            idleLayout.setVisibility(View.GONE);
                            resultLayout.setVisibility(View.VISIBLE);
                            // The "viewModified" dialog is shown once if any stored selection flag
                            // is false.
                            for (int q = 0; q < restored.getSelections().size(); q++) {
                                if (!restored.getSelections().get(q)) {
                                    showStatusDialog("viewModified", "");
                                    break;
                                }
                            }
                            // From the third finished run onward a Play review is requested;
                            // before that the feedback panel slides in unless the user already
                            // answered it.
                            if (prefs.getInt("savingCount", 0) > 2) {
                                reviewManager = ReviewManagerFactory.create(PhotoResizerActivity.this);
                                reviewManager.requestReviewFlow().addOnCompleteListener(task -> onReviewInfoReceived(task));
                            } else {
                                if (prefs.getBoolean("feedBack", false)) {
                                    feedbackLayout.setVisibility(View.GONE);
                                } else {
                                    feedbackLayout.setVisibility(View.VISIBLE);
                                    optionsLayout.setVisibility(View.VISIBLE);
                                    feedbackLayout.startAnimation(slideInAnimation);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                new FirebaseReporter().report(e, "Exception");
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                new FirebaseReporter().report(e, "Exception");
            }
        }
    };

}
