/*
 * Runs a batch image resize as a started Android service. It reads its job from a ResizeSession
 * stored as JSON in the default SharedPreferences under "MyObject", in which the image list
 * alternates source and output slots. startBatch collects the sources, and a ResizeTask resizes
 * each one on a background thread through resizeImage, which computes the target size, decodes,
 * scales and hands the bitmap to saveBitmap, falling back to scaleAndSave to retry at smaller
 * sizes. targetWidth, targetHeight, retryCount and processedCount carry state between these calls,
 * and processedCount is mirrored into the "count" preference so a restarted service resumes where
 * it stopped. Progress goes to one notification and a "myBroadcastProgress" broadcast, and at the
 * end the session is stored as COMPLETED.
 */
package com.dalsarix.photoresizer.service;

import utils.AdsHelper;
import utils.ExifHelper;
import utils.MediaStoreSaver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.dalsarix.photoresizer.activity.CrashReporter;
import com.dalsarix.photoresizer.activity.FirebaseReporter;
import com.dalsarix.photoresizer.activity.MainActivity;
import com.dalsarix.photoresizer.activity.PhotoResizerActivity;
import com.dalsarix.photoresizer.activity.ResizeSession;

import java.util.ArrayList;

import com.dalsarix.photoresizer.R;

public class BatchResizeService extends Service {
    /**
     * Compared against "percentage" in resizeImage; any other value means sizeSpec holds pixel
     * sizes, where either side may be "auto".
     */
    String sizeMode;
    /**
     * Two values separated by " * ", such as "800 * 600", "50 * 50" or "auto * 600"; resizeImage
     * reads the first and third tokens.
     */
    String sizeSpec;
    /**
     * Interleaved list: even slots hold source images and odd slots hold their outputs. saveBitmap
     * overwrites an odd slot with the Uri it saved, and an odd slot holding null makes saveBitmap
     * create a new file.
     */
    ArrayList imageUris;
    /**
     * Even-slot sources in order, so entry k maps to source slot 2k and output slot 2k+1 of
     * imageUris.
     */
    ArrayList selectedUris;
    /**
     * Number of shrink attempts made for the current image; doInBackground resets it before each
     * image and scaleAndSave resets it when it gives up.
     */
    int retryCount = 0;
    /**
     * Each retry in scaleAndSave keeps this percentage of the previous size.
     */
    int scalePercent = 80;
    int maxRetries = 5;
    /**
     * Parallel to imageUris: an output slot is set true when its save succeeds and false once all
     * retries are used up.
     */
    ArrayList statusFlags;

    SharedPreferences.Editor prefsEditor;
    SharedPreferences prefs;

    /**
     * Kept as fields so scaleAndSave can keep shrinking from the size resizeImage computed for the
     * same image.
     */
    float targetWidth;
    float targetHeight;

    /**
     * Images finished so far, whether saved or given up, stored under "count" after each one;
     * doInBackground starts its loop here, so a restarted service skips the images it has already
     * done.
     */
    public int processedCount = 0;
    private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getExtras();
        }
    };

    /**
     * Resizes the imageNumber-th source (1-based) and saves it into its output slot. On a failed
     * save, or on any exception or error, it hands over to scaleAndSave, which retries at smaller
     * sizes, so every call ends with processedCount raised by one unless scaleAndSave itself
     * throws.
     */
    private void resizeImage(Uri uri, int imageNumber) {
        Bitmap bmpSized = null;
        try {
            // Only the stored dimensions are used here, before any pixels are decoded.
            BitmapFactory.Options options = AdsHelper.getBitmapOptions(this, uri, new FirebaseReporter());
            float ow = options.outWidth;
            float oh = options.outHeight;

            int orientation = ExifHelper.getRotation(this, uri, new FirebaseReporter());
            // For a photo rotated by 90 or 270 degrees the displayed width and height are the
            // stored ones swapped, so the aspect ratio and percentages follow the upright image.
            if (orientation != 0 && (orientation == 90 || orientation == 270)) {
                oh = options.outWidth;
                ow = options.outHeight;
            }
            // Height over width: a 4000x3000 image gives 0.75.
            float aspectRatio = oh / ow;
            // split takes a regex, and " * " matches one or more spaces, so "800 * 600" splits
            // into "800", "*" and "600", which puts the width at index 0 and the height at index
            // 2.
            String[] size = sizeSpec.split(" * ");
            String width = size[0];
            String height = size[2];

            if (sizeMode.equals("percentage")) {
                int widthPer = Integer.parseInt(size[0]);
                int heightPer = Integer.parseInt(size[2]);

                // Percentages apply to the upright size: 4000x3000 with "50 * 50" gives 2000x1500.
                targetWidth = (ow * widthPer) / 100;
                targetHeight = (oh * heightPer) / 100;
            } else {
                if (width.equals("auto")) {
                    targetHeight = Integer.parseInt(size[2]);
                    // The missing side keeps the aspect ratio: "auto * 600" on a 4000x3000 image
                    // gives 600 / 0.75 = 800 wide.
                    targetWidth = targetHeight / aspectRatio;
                } else if (height.equals("auto")) {
                    targetWidth = Integer.parseInt(size[0]);
                    // "800 * auto" on a 4000x3000 image gives 800 * 0.75 = 600 high.
                    targetHeight = targetWidth * aspectRatio;
                } else {
                    targetWidth = Integer.parseInt(size[0]);
                    targetHeight = Integer.parseInt(size[2]);
                }

            }

            // decodeScaled gives a reduced decode sized near the target; the next line scales it
            // to the exact target size, truncating fractions.
            bmpSized = decodeScaled(uri, targetWidth, targetHeight);
            bmpSized = Bitmap.createScaledBitmap(bmpSized, (int) targetWidth, (int) targetHeight, false);
            // Source i (1-based) sits at slot 2i-2 and its result at slot 2i-1. For image 3, the
            // source is at slot 4 and the output at slot 5.
            int index = imageNumber - 1 + imageNumber; // output slot of this image in imageUris

            if (bmpSized != null) {
                boolean resulted = saveBitmap(bmpSized, index);
                if (resulted) {
                    statusFlags.set(index, true);
                    processedCount++;
                    prefsEditor.putInt("count", processedCount);
                    prefsEditor.commit();
                } else {
                    scaleAndSave(bmpSized, index);
                }
            }
        } catch (Exception e) {
            CrashReporter.recordException(this, e, "Exception");
            scaleAndSave(bmpSized, imageNumber + (imageNumber - 1));
        } catch (Error e) {
            CrashReporter.recordException(this, e, "Exception");
            scaleAndSave(bmpSized, imageNumber + (imageNumber - 1));
        }
    }

    /**
     * Shrinks the current target size to scalePercent percent and tries saveBitmap again,
     * recursing on each failure or throwable until retryCount reaches maxRetries. The slot is then
     * marked false and the image is still counted, so the batch moves on to the next image.
     */
    private void scaleAndSave(Bitmap bitmap, int outputSlot) {
        if (retryCount < maxRetries) {
            try {
                retryCount += 1;
                // targetWidth and targetHeight are fields, so each attempt shrinks the previous
                // attempt's size to scalePercent percent. For example, 1000x800 becomes 800x640, then
                // 640x512, up to maxRetries attempts.
                targetWidth = (targetWidth * scalePercent) / 100;
                targetHeight = (targetHeight * scalePercent) / 100;
                bitmap = Bitmap.createScaledBitmap(bitmap, (int) targetWidth, (int) targetHeight, false);
                boolean resulted = saveBitmap(bitmap, outputSlot);

                if (resulted) {
                    statusFlags.set(outputSlot, true);
                    processedCount++;
                    prefsEditor.putInt("count", processedCount);
                    prefsEditor.commit();
                } else {
                    scaleAndSave(bitmap, outputSlot);
                }
            } catch (Exception e) {
                CrashReporter.recordException(this, e, "Exception");
                scaleAndSave(bitmap, outputSlot);
            } catch (Error e) {
                CrashReporter.recordException(this, e, "Exception");
                scaleAndSave(bitmap, outputSlot);
            }
        } else {
            // Reset here as well as in doInBackground, so the counter starts from zero for the
            // next image either way.
            retryCount = 0;
            statusFlags.set(outputSlot, false);
            // Counted even on failure, because doInBackground uses the stored count as its resume
            // point.
            processedCount++;
            prefsEditor.putInt("count", processedCount);
            prefsEditor.commit();
        }

    }

    /**
     * Shared by startBatch, onStartCommand and ResizeTask, so every notification update builds on
     * the same settings and the same notification id.
     */
    NotificationCompat.Builder notificationBuilder;

    /**
     * Loads the stored session, stores it again marked RUNNING, sets up the notification channel
     * and builder, collects the source images and starts ResizeTask. It runs on each
     * non-notification start, including a redelivered intent after a restart.
     */
    private void startBatch() {
        selectedUris.clear();
        Gson gson = new Gson();
        String json = prefs.getString("MyObject", "");
        ResizeSession storedSession = gson.fromJson(json, ResizeSession.class);
        // These four values are copied back unchanged into the RUNNING session below and into the
        // COMPLETED session in onPostExecute, with imageUris and statusFlags updated by then.
        imageUris = storedSession.getUris();
        statusFlags = storedSession.getSelections();
        sizeMode = storedSession.getResizeProfile();
        sizeSpec = storedSession.getValueResize();

        ResizeSession session = new ResizeSession();
        session.setProcessStatus(ResizeSession.ProcessStatus.RUNNING);
        session.addUris(imageUris);
        session.setSelections(statusFlags);
        session.setResizeProfile(sizeMode);
        session.setValueResize(sizeSpec);

        json = gson.toJson(session);
        prefsEditor.putString("MyObject", json);
        prefsEditor.commit();

        // Assigning notificationManager here also tells onStartCommand that a batch has been set
        // up in this instance.
        notificationManager = NotificationManagerCompat.from(BatchResizeService.this);
        // Notification channels exist only from Android 8.0 (API 26); vibration and sound are off
        // so frequent progress updates stay silent.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            CharSequence name = "ANDROID_CHANNEL_NAME";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
            mChannel.enableVibration(false);
            mChannel.setSound(null, null);

            notificationManager.createNotificationChannel(mChannel);
        }

        // setOngoing keeps the progress notification from being swiped away while the batch runs.
        notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setTicker(getString(R.string.again))
                .setAutoCancel(true)
                .setOngoing(true)
                .setSound(null);

        // Even positions hold the source images; odd positions receive the results.
        for (int x = 0; x < imageUris.size(); x++) {
            if (x % 2 == 0) {
                selectedUris.add(imageUris.get(x));
            }
        }
        // AsyncTask runs onPreExecute on the main thread, then doInBackground on a worker thread,
        // then onPostExecute back on the main thread.
        new ResizeTask().execute();
    }

    /**
     * Saves one resized bitmap for the given output slot and stores the resulting Uri in
     * imageUris. If the slot already has an image in the requested folder and format, that image
     * is replaced in place; otherwise a new file is written. It returns false on any exception or
     * OutOfMemoryError instead of throwing.
     */
    private boolean saveBitmap(Bitmap sourceBitmap, int outputSlot) {
        String extension;
        boolean result;
        Uri savedUri;
        try {
            String keepFolderPath = prefs.getString("folderPath", "");
            String imageType = prefs.getString("imageType", "");
            // An output already exists for this slot, so overwriting it is considered first.
            if (imageUris.get(outputSlot) != null) {
                String[] fileInfo = MediaStoreSaver.getFileInfo(this, ((Uri) imageUris.get(outputSlot)), MediaStoreSaver.MediaType.IMAGE, new FirebaseReporter());

                // getFileInfo returns the display name at index 0 and the containing folder's name
                // at index 1.
                String displayName = fileInfo[0];
                String mediaFolder = fileInfo[1];

                if (keepFolderPath != null && !keepFolderPath.equals("")) {
                    if (keepFolderPath.contains("/")) {
                        // Only the last path segment is kept: "Pictures/Resized" becomes
                        // "Resized", matching the folder name returned by getFileInfo.
                        String[] folderSegments = keepFolderPath.split("/");
                        keepFolderPath = folderSegments[folderSegments.length - 1];
                    }
                }

                String mimeType = AdsHelper.getMimeType(this, (Uri) imageUris.get(outputSlot), new FirebaseReporter());
                if (mimeType != null) {
                    // The extension is the MIME subtype: "image/png" gives "png".
                    extension = mimeType.substring(mimeType.lastIndexOf("/") + 1);
                } else {
                    extension = "png";
                }

                // Overwrite in place when the target folder and format match the existing image.
                if (keepFolderPath == null || keepFolderPath.equals("")
                        || keepFolderPath.equals(mediaFolder)) {
                    // Replacement happens only when no format was chosen, the choice is
                    // "original", or it equals the existing extension; for example, imageType
                    // "png" matches an existing "image/png" output.
                    if (imageType == null || imageType.equals("")
                            || imageType.equals(extension) || imageType.equals("original")) {
                        Uri finalUri = MediaStoreSaver.replaceImage(this, sourceBitmap, (Uri) imageUris.get(outputSlot), new FirebaseReporter());
                        result = finalUri != null;
                        if (result) {
                            imageUris.set(outputSlot, finalUri);
                        }
                        return result;
                    }
                }
            }

            // Reached when the slot was empty or the existing output is in a different folder or
            // format. The folder is the last segment of the setting, or "Photo Resizer" when no
            // folder is set.
            String folderName;
            if (keepFolderPath != null && !keepFolderPath.equals("")) {
                if (keepFolderPath.contains("/")) {
                    String[] folderSegments = keepFolderPath.split("/");
                    folderName = folderSegments[folderSegments.length - 1];
                } else {
                    folderName = keepFolderPath;
                }
            } else {
                folderName = "Photo Resizer";
            }

            String filename = "Resizer" + "_" + (System.currentTimeMillis());

            // A new file takes its default extension from the source image in the slot just before
            // the output.
            String mimeType = AdsHelper.getMimeType(this, (Uri) imageUris.get(outputSlot - 1), new FirebaseReporter());

            if (mimeType != null) {
                extension = "." + mimeType.substring(mimeType.lastIndexOf("/") + 1);
            } else {
                extension = "." + "png";
            }
            // An explicit "jpg" or "png" choice overrides the source format; any other value keeps
            // the extension from the MIME type.
            if (imageType != null) {
                if (imageType.equals("jpg")) {
                    extension = ".jpg";
                } else if (imageType.equals("png")) {
                    extension = ".png";
                }
            }

            // For slot 3 and a PNG source this yields "Resizer_<millis>3.png". The slot
            // suffix separates names created within the same millisecond.
            String fullfilename = filename + outputSlot + extension;
            if (extension.equals(".png")) {
                // PNG keeps transparency, so the bitmap is saved as it is.
                savedUri = MediaStoreSaver.saveImage(this, sourceBitmap, fullfilename, folderName, new FirebaseReporter()).uri;
                result = savedUri != null;
                if (result) {
                    imageUris.set(outputSlot, savedUri);
                }
                return result;
            } else {
                // Formats without transparency get a white background.
                Bitmap opaqueBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), sourceBitmap.getConfig());
                Canvas canvas = new Canvas(opaqueBitmap);
                canvas.drawColor(Color.WHITE);
                canvas.drawBitmap(sourceBitmap, 0f, 0f, null);
                savedUri = MediaStoreSaver.saveImage(this, opaqueBitmap, fullfilename, folderName, new FirebaseReporter()).uri;
                result = savedUri != null;
                if (result) {
                    imageUris.set(outputSlot, savedUri);
                }
                // The white-backed copy is used only for this save, so it is recycled at once;
                // sourceBitmap is left to the caller.
                opaqueBitmap.recycle();
                return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
            CrashReporter.recordException(this, e, "Exception");
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            CrashReporter.recordException(this, e, "Exception");
        }
        return false;
    }

    /**
     * Decodes the image sampled to a square bound of the larger target side, lowering the bound by
     * 10% of that side after each failed attempt: a 2000x1500 target tries 2000, 1800, 1600 and so
     * on. Returns the first bitmap decoded, or null once the factor drops to about 0.1.
     */
    private Bitmap decodeScaled(Uri uri, float w, float h) {
        Bitmap bitmap = null;
        try {
            float maxDim = Math.max(w, h);
            float qualityPercent = 1.0f;
            while (qualityPercent > 0.10f) {
                int squareDim = (int) (maxDim * qualityPercent);
                try {
                    return AdsHelper.decodeSampledBitmap(this, uri, squareDim, new FirebaseReporter());
                } catch (Error e) {
                    e.printStackTrace();
                    CrashReporter.recordException(this, e, "Exception");
                    qualityPercent -= 0.1F;
                } catch (Exception e) {
                    e.printStackTrace();
                    CrashReporter.recordException(this, e, "Exception");
                    qualityPercent -= 0.1F;
                }
            }
        } catch (Error e) {
            e.printStackTrace();
            CrashReporter.recordException(this, e, "Exception");
        }
        return bitmap;
    }

    /**
     * Asks the runtime to run pending finalizers and a garbage collection after the batch.
     */
    public void releaseMemory() {
        try {
            System.runFinalization();
            Runtime.getRuntime().gc();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
            CrashReporter.recordException(this, e, "Exception");
        }
    }

    /**
     * The service is used only through startService, so binding returns null.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Loads the preferences and the stored "count" before any start command arrives, so a
     * restarted service continues from the last finished image.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Context context = getApplicationContext();
        try {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
            prefsEditor = prefs.edit();
            processedCount = prefs.getInt("count", 0);
        } catch (Exception e) {
            CrashReporter.recordException(this, e, "Exception");
        }

        imageUris = new ArrayList<Uri>();
        selectedUris = new ArrayList<Uri>();

        statusFlags = new ArrayList<Boolean>();
        // The overload with an export flag exists from API 33 (TIRAMISU); older versions use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(progressReceiver, new IntentFilter("showNoti"), RECEIVER_EXPORTED);
        } else {
            registerReceiver(progressReceiver, new IntentFilter("showNoti"));
        }

    }

    /**
     * A single notification id, so each progress, foreground and completion update replaces the
     * same notification.
     */
    int notificationId = 1101;
    String channelId = "my_channel_01";
    NotificationManagerCompat notificationManager;

    public BatchResizeService() {
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(progressReceiver);
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    /**
     * An intent with the "Notification" extra only re-posts the current notification, or stops the
     * service if no batch has been set up in this instance; any other intent starts a batch.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        if (intent.getBooleanExtra("Notification", false)) {
            // On Android 13 and later nothing is posted without the POST_NOTIFICATIONS permission,
            // and the service keeps running.
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                String permission = "android.permission.POST_NOTIFICATIONS";
                if (ContextCompat.checkSelfPermission(getApplicationContext(), permission) == PackageManager.PERMISSION_GRANTED) {
                    if (notificationManager != null)
                        notificationManager.notify(notificationId, notificationBuilder.build());
                    else {
                        stopForeground(true);
                        stopSelf();
                    }
                }
            } else {
                if (notificationManager != null)
                    notificationManager.notify(notificationId, notificationBuilder.build());
                else {
                    stopForeground(true);
                    stopSelf();
                }
            }

        } else {
            startBatch();
        }


        // If the process is killed, the system restarts the service and redelivers the last
        // intent, which runs startBatch again, and the loop resumes from the stored count.
        return START_REDELIVER_INTENT;
    }


    /**
     * Runs the resize loop off the main thread and drives the foreground notification. progress
     * holds the 1-based number of the last image started, which onPostExecute compares with the
     * total to decide whether the batch finished.
     */
    private class ResizeTask extends AsyncTask<Void, Integer, Void> {
        int progress = 0;
        Notification notification;

        protected Void doInBackground(Void... params) {

            // Starts at the stored count, so images already finished before a restart are skipped.
            for (int progress = processedCount; progress < selectedUris.size(); progress++) {
                this.progress = progress + 1;
                retryCount = 0;
                Uri uri = (Uri) selectedUris.get(progress);
                resizeImage(uri, this.progress);
                // The last image is not broadcast here; onPostExecute broadcasts it after the
                // COMPLETED session is saved.
                if (this.progress != selectedUris.size()) {
                    sendProgressBroadcast(this.progress);
                }
            }
            releaseMemory();
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer[] values) {

            showProgressNotification(values);

            super.onProgressUpdate(values);
        }


        /**
         * Updates the notification, except for the final image, and broadcasts the progress, the
         * Uri in this image's output slot and the total count. Any failure is recorded and not
         * rethrown.
         */
        private void sendProgressBroadcast(int progress) {
            if (progress != selectedUris.size()) {
                showProgressNotification(progress);
            }
            try {
                Intent intent = new Intent("myBroadcastProgress");
                intent.putExtra("progress", progress);
                // Output slot 2p-1 for image p: after image 2 this sends slot 3.
                Uri singleUri = (Uri) imageUris.get(progress + (progress - 1));
                intent.putExtra("addedUri", singleUri);
                intent.putExtra("max", selectedUris.size());
                getApplicationContext().sendBroadcast(intent);
            } catch (Exception e) {
                e.printStackTrace();
                CrashReporter.recordException(BatchResizeService.this, e, "Exception");
            }
        }

        /**
         * Points the notification at MainActivity with a "progress" extra and shows "title :
         * current/total" with a progress bar. Posting is skipped on Android 13+ without the
         * notification permission.
         */
        protected void showProgressNotification(Integer... values) {
            try {
                Intent notificationIntent = new Intent(BatchResizeService.this, MainActivity.class);
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                notificationIntent.putExtra("progress", true);
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(BatchResizeService.this);
                stackBuilder.addParentStack(MainActivity.class);
                stackBuilder.addNextIntent(notificationIntent);
                // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later;
                // FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
                PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                notificationBuilder.setContentIntent(pendingIntent);


                // With 3 of 5 images done the text ends in " :  3/5".
                String title = getResources().getString(R.string.noti_title) + " :  " + values[0] + "/" + selectedUris.size();

                notification.flags |= Notification.FLAG_AUTO_CANCEL;

                notificationBuilder.setProgress(selectedUris.size(), values[0], false);
                notificationBuilder.setContentText(title);

                // From Android 12 the system may delay showing a foreground service's
                // notification; this asks for it to appear at once.
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    notificationBuilder.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);
                }

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    String permission = "android.permission.POST_NOTIFICATIONS";
                    if (ContextCompat.checkSelfPermission(getApplicationContext(), permission) == PackageManager.PERMISSION_GRANTED) {
                        notificationManager.notify(notificationId, notificationBuilder.build());
                    }

                } else {
                    notificationManager.notify(notificationId, notificationBuilder.build());
                }
            } catch (Exception e) {
                e.printStackTrace();
                CrashReporter.recordException(BatchResizeService.this, e, "Exception");
            }
        }

        /**
         * Runs on the main thread after the loop ends. It turns the notification into a completion
         * message that opens PhotoResizerActivity and, when every image was reached, stores the
         * session as COMPLETED and sends the final broadcast. It then resets the stored count to 0
         * and stops the service.
         */
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Leaves the foreground state and removes its notification; the completion
            // notification below is then posted under the same id as an ordinary notification.
            stopForeground(true);
            try {
                Intent notificationIntent = new Intent(BatchResizeService.this, PhotoResizerActivity.class);
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                notificationIntent.putExtra("way", "notification");
                notificationIntent.putExtra("open", false);
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(BatchResizeService.this);
                stackBuilder.addParentStack(PhotoResizerActivity.class);
                stackBuilder.addNextIntent(notificationIntent);
                PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                notificationBuilder.setContentIntent(pendingIntent);
                notificationBuilder.addAction(R.drawable.ic_notification, getString(R.string.ok), pendingIntent);
                // setProgress(0, 0, false) removes the progress bar.
                notificationBuilder.setContentText(getString(R.string.resize_finished))
                        .setProgress(0, 0, false);
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    notificationBuilder.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);
                }

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    String permission = "android.permission.POST_NOTIFICATIONS";
                    if (ContextCompat.checkSelfPermission(getApplicationContext(), permission) == PackageManager.PERMISSION_GRANTED) {
                        notificationManager.notify(notificationId, notificationBuilder.build());
                    }

                } else {
                    notificationManager.notify(notificationId, notificationBuilder.build());
                }
            } catch (Exception e) {
                e.printStackTrace();
                CrashReporter.recordException(BatchResizeService.this, e, "Exception");
            }

            // With 5 sources the last iteration sets progress to 5, matching the size, so this
            // block runs after a full pass.
            if (progress == selectedUris.size()) {
                Gson gson = new Gson();
                ResizeSession session = new ResizeSession();
                session.setProcessStatus(ResizeSession.ProcessStatus.COMPLETED);
                session.addUris(imageUris);
                session.setSelections(statusFlags);
                session.setResizeProfile(sizeMode);
                session.setValueResize(sizeSpec);
                String json = gson.toJson(session);
                prefsEditor.putString("MyObject", json);
                prefsEditor.commit();
                // The final broadcast reads selectedUris.size() for "max", so the list is cleared
                // only after it.
                sendProgressBroadcast(progress);
                selectedUris.clear();

            }

            try {
                // Reset so the next batch starts from the first image.
                processedCount = 0;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("count", processedCount);
                editor.commit();
            } catch (Exception e) {
                CrashReporter.recordException(BatchResizeService.this, e, "Exception");
            }
            stopSelf();
        }

        /**
         * Runs on the main thread before doInBackground: posts the starting notification and moves
         * the service into the foreground with it.
         */
        protected void onPreExecute() {
            super.onPreExecute();

            try {
                String title = getResources().getString(R.string.noti_title) + "      " + getResources().getString(R.string.noti_text);
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    notificationBuilder.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);
                }

                notificationBuilder.setContentText(title);
                notification = notificationBuilder.build();
                notification.flags |= Notification.FLAG_AUTO_CANCEL;

                if (notificationManager != null)
                    notificationManager.notify(notificationId, notification);
            } catch (Exception e) {
                e.printStackTrace();
                CrashReporter.recordException(BatchResizeService.this, e, "Exception");
            }
            // Called after the try block, so the service enters the foreground even if posting the
            // notification failed.
            startForeground(notificationId, notification);
        }

    }

}
