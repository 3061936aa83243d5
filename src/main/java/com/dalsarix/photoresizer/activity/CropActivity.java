/*
 * Lets the user pick a region of an image and hands the cropped bitmap back to a listener,
 * optionally resized. After layout, onCreate measures the crop container and starts
 * BitmapLoadTask, which decodes a preview sized to that container and applies the aspect rule from
 * the intent extras. The crop button posts a job to a worker HandlerThread. That job re-decodes
 * the image, maps the on-screen crop rectangle to image pixels and posts the result back to the
 * main thread. There, the result is passed to resultSaver together with positionIndex.
 */
package com.dalsarix.photoresizer.activity;

import utils.AdsHelper;
import utils.DimensionUtils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.dalsarix.photoresizer.crop.CropImageView;

import res.ColorRes;
import res.IdRes;
import res.LayoutRes;
import res.StringRes;
import dialogs.DialogHelper;
import listeners.CropListener;

public class CropActivity extends AppCompatActivity {
    /**
     * adjustSize, positionIndex, aspectX and aspectY are filled in by BitmapLoadTask.onPostExecute
     * and read later by the crop job on the worker thread.
     */
    boolean adjustSize=false;private long lastClickTime=0;
    RelativeLayout topContainer, cropContainer;
    CropImageView cropView;
    Button cropButton;
    private Uri imageUri;
    CropListener resultSaver;
    float containerWidth;
    float containerHeight;
    int aspectX,  aspectY;
    /**
     * Both handlers stay null until startWorkerThread runs, so the crop button's click handler
     * depends on onCreate having called it first.
     */
    int positionIndex;private Handler workerHandler;
    private Handler mainHandler;
    private HandlerThread workerThread = new HandlerThread("BitmapProcessingThread");
    private static WindowInsetsCompat applyInsetsPadding(View view, WindowInsetsCompat insets) {
        Insets sysInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());

        int top = sysInsets.top;
        int bottom = sysInsets.bottom;

        // Padding is applied only when both top and bottom insets are positive; otherwise the
        // 24dp/16dp padding set in onCreate stays in place. The insets are returned unconsumed, so
        // child views still receive them.
        if (top > 0 && bottom > 0) {
            view.setPadding(
                    sysInsets.left,
                    top,
                    sysInsets.right,
                    bottom
            );
        }
        return insets;
    }
    private Bitmap loadScaledBitmap(Uri uri) {
        Bitmap outputBitmap = null;
        try {
            // The first attempt uses the container's larger side as the bound. After each
            // OutOfMemoryError the bound is multiplied by the lowered scale, so the shrink
            // compounds: 1000 stays 1000 on the first try, then becomes 900, then 720, and so on.
            // Retrying stops once scale falls to about 0.1.
            int maxBoundForStartingScale = (int) Math.max(containerWidth, containerHeight);
            float scale = 1;
            while (scale > .1f) {
                maxBoundForStartingScale *= scale;
                try {
                    outputBitmap = AdsHelper.decodeSampledBitmap(this, uri, maxBoundForStartingScale, new FirebaseReporter());
                    break;
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    new FirebaseReporter().report(e, "Exception");
                    scale -= .1f;
                }

            }
            if (outputBitmap != null) {

                // The decoded bitmap is then fitted to the container's measured size, so a null
                // result here means every decode attempt failed.
                outputBitmap = AdsHelper.scaleToFit(outputBitmap, (int) containerWidth, (int) containerHeight, new FirebaseReporter());
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            new FirebaseReporter().report(e, "Exception");
        }
        return outputBitmap;
    }
    private boolean isClickAllowed() {
        // Rejects clicks that arrive within 1500 ms of the last accepted one. For example, an
        // accepted click at 10000 ms blocks clicks until 11500 ms. Only accepted clicks update
        // lastClickTime.
        if (SystemClock.elapsedRealtime() - lastClickTime < 1500) {
            return false;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        return true;
    }
    private void stopWorkerThread() {
        if (workerThread != null && workerThread.isAlive()) {
            workerThread.quitSafely(); // Safely stops the thread
        }
    }

    // Start the worker thread
    private void startWorkerThread() {
        // The isAlive check skips start when the thread is already running, since calling start on
        // a running thread would throw.
        if (workerThread != null && !workerThread.isAlive()) {
            workerThread.start();
            workerHandler = new Handler(workerThread.getLooper());
            mainHandler = new Handler(Looper.getMainLooper());
        }
    }
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);

        // The configuration is copied with fontScale forced to 1, and this happens here because
        // applyOverrideConfiguration only works before the activity first touches its resources.
        Configuration config = new Configuration(newBase.getResources().getConfiguration());
        config.fontScale = 1.0f; // Force default font size
        applyOverrideConfiguration(config);

        // Ignores system-wide font size changes
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.setNavigationBarColor(ContextCompat.getColor(this, ColorRes.bar_color));


        // On the newest API level the layout draws behind the system bars and padding comes from
        // insets. Older levels instead use a full-screen window without a title, and
        // requestWindowFeature must precede setContentView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {

            WindowCompat.setDecorFitsSystemWindows(window, false);
            window.setStatusBarColor(ContextCompat.getColor(this, ColorRes.bar_color));

            WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, window.getDecorView());
            controller.setAppearanceLightStatusBars(true);
            controller.setAppearanceLightNavigationBars(true);
        } else {
            // Older devices
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        setContentView(LayoutRes.activity_crop);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
       View rootLayout= findViewById(IdRes.root_layout);

        rootLayout.setPadding(0, DimensionUtils.dpToPx(this,24), 0, DimensionUtils.dpToPx(this,


                16));

        ViewCompat.setOnApplyWindowInsetsListener(rootLayout, CropActivity::applyInsetsPadding);

        ViewCompat.requestApplyInsets(rootLayout);
        }
        // The worker thread must exist before any crop click, because the click posts to
        // workerHandler.
        startWorkerThread();
        imageUri = getIntent().getData();
        resultSaver= PhotoResizerActivity.currentInstance;
        topContainer = findViewById(IdRes.top_container);
        cropContainer = findViewById(IdRes.crop_container);
        cropView = findViewById(IdRes.crop_image_view);
        cropButton = findViewById(IdRes.crop_button);
//get container starting size
        cropContainer.post(new Runnable() {

            @Override
            public void run() {
                // all the stuff we need container size for
                containerWidth = cropContainer.getWidth();
                containerHeight = cropContainer.getHeight();
                // The preview is loaded only when the intent carries extras, because onPostExecute
                // reads the aspect settings from them.
                if (getIntent().getExtras() != null)
                    new BitmapLoadTask().execute();
            }
        });
        findViewById(IdRes.back_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (isClickAllowed()) {

                    finish();
                }
            }
        });
        cropButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (isClickAllowed()) {
workerHandler.post(new Runnable() {
    // Runs on the main thread through mainHandler, so the listener and finish are called from the
    // UI thread.
    private void deliverResult(Bitmap bitmap) {
        resultSaver.onImageCropped(bitmap,positionIndex);
        finish();
    }

    private void deliverError() {
        DialogHelper.show(CropActivity.this, "finished");
    }
    @Override
    public void run() {
        try {
            // Get selected bounds

            RectF cropRect = cropView.getActualCropRect();

            // Get displayed image size
            float displayedWidth = cropView.imageView.getWidth();
            float displayedHeight = cropView.imageView.getHeight();

            // The full image is decoded again here instead of reusing the preview, so the crop is
            // taken from the original pixels.
            Bitmap originalBitmap = AdsHelper.decodeBitmap(CropActivity.this, imageUri, 1, new FirebaseReporter());
            float originalWidth = originalBitmap.getWidth();
            float originalHeight = originalBitmap.getHeight();

            // Scale factors
            float scaleX = originalWidth / displayedWidth;
            float scaleY = originalHeight / displayedHeight;
            // Create cropped Bitmap using scaled dimensions
            Bitmap croppedBitmap = Bitmap.createBitmap(
                    originalBitmap,
                    (int) (cropRect.left * scaleX),
                    (int) (cropRect.top * scaleY),
                    (int) (cropRect.width() * scaleX),
                    (int) (cropRect.height() * scaleY)
            );
Bitmap resultBitmap;
            if (adjustSize) {

                // When adjustSize is set, the two numbers of the ratio string become the exact
                // output size. For example, "1080:1080" yields a 1080×1080 bitmap.
                resultBitmap = Bitmap.createScaledBitmap(croppedBitmap, aspectX, aspectY, false);
            } else {
                resultBitmap=croppedBitmap;
            }
            mainHandler.post(() -> deliverResult(resultBitmap));
        }
catch(Exception e) {
    e.printStackTrace();
    new FirebaseReporter().report(e ,"Exception");
    mainHandler.post(() -> deliverError());


}catch(Error e) {
    e.printStackTrace();
    new FirebaseReporter().report(e,"Exception");
    mainHandler.post(() -> deliverError());

}
    }
});


                }
            }
        });
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // quitSafely lets messages already due on the worker looper finish before the thread
        // stops.
        stopWorkerThread();

    }
    /**
     * Decodes the preview off the UI thread while a non-cancelable progress dialog blocks input.
     * It then configures the crop view on the UI thread.
     */
    private class BitmapLoadTask extends AsyncTask<String, String, Bitmap> {
        ProgressDialog progressDialog;

        @Override
        protected Bitmap doInBackground(String... strings) {


            return loadScaledBitmap(imageUri);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            DialogHelper.dismiss();
            if (result == null) {
                DialogHelper.show(CropActivity.this,"finished");
            } else {
                cropView.setImageBitmap(result);
                // The "valueOfPosition" extra is either "NoRestriction" or a "W:H" string of two
                // integers. Any other non-null format makes the split or parseInt below throw.
                String aspectRatio = getIntent().getExtras().getString("valueOfPosition");
                positionIndex=getIntent().getExtras().getInt("positionIs");
                adjustSize=getIntent().getExtras().getBoolean("adjectsize");
                if (aspectRatio != null) {
                    if (aspectRatio.equals("NoRestriction")) {
                        cropView.setFixedAspectRatio(false);
                    } else {
                        String[] parts = aspectRatio.split(":");
                        aspectX = Integer.parseInt(parts[0]);
                        aspectY = Integer.parseInt(parts[1]);
                        // The fixed ratio is applied through cropView's queue, so it takes effect
                        // after the current call returns and after setImageBitmap.
                        cropView.post(new Runnable() {
                            @Override
                            public void run() {
                                cropView.setFixedAspectRatio(true);
                                cropView.setAspectRatio(aspectX, aspectY);
                            }
                        });

                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(CropActivity.this);
            progressDialog.setMessage(getResources().getString(StringRes.progress_message));

            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }
}
