/*
 * Runs batch resizing end to end: PhotoResizerActivity collects the options in a dialog, starts
 * BatchResizeService and stores a ResizeSession as JSON under "MyObject" in the default
 * preferences, which the tests read back with Gson to follow its status. AsyncTask work is routed
 * onto a single-thread executor so settle() can wait for it and then idle the main looper. The
 * service is built from the exact intent the activity started. The tests check percentage sizing,
 * width-only sizing, the progress text, the panels shown afterwards, and the notification that
 * leads back to the results after the activity is closed.
 */
package com.dalsarix.photoresizer.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalsarix.photoresizer.R;
import com.dalsarix.photoresizer.TestImages;
import com.dalsarix.photoresizer.activity.MainActivity;
import com.dalsarix.photoresizer.activity.PhotoResizerActivity;
import com.dalsarix.photoresizer.activity.ResizeSession;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BatchResizeServiceTest {
    /**
     * A single thread runs queued tasks in the order they were submitted, which settle() relies on
     * when it waits for an empty task.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Puts AsyncTask work on the test's own executor, so the test can tell when that work has
        // finished.
        ShadowPausedAsyncTask.overrideExecutor(background);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean("isViewTutorial", true).commit();
        TestImages.registerMediaStore();
    }

    @After
    public void tearDown() {
        // shutdownNow interrupts any task still running, so the thread does not outlive the test.
        background.shutdownNow();
    }

    /** Lets the background work queued so far finish, then runs the main looper. */
    private void settle() throws Exception {
        // On a single thread, the empty task completes only after every task queued before it, and
        // get() blocks until that point.
        background.submit(() -> { }).get();
        // Two seconds of fake time also lets delayed main-thread posts from that work run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private ActivityController<PhotoResizerActivity> open(Uri... uris) throws Exception {
        Intent intent = new Intent(app, PhotoResizerActivity.class).putExtra("way", "main")
                .putParcelableArrayListExtra("arrayListUri", new ArrayList<>(Arrays.asList(uris)));
        ActivityController<PhotoResizerActivity> controller = Robolectric.buildActivity(PhotoResizerActivity.class, intent).setup();
        // Waits for the activity's first background load of the images before the test goes on.
        settle();
        return controller;
    }

    /** Taps resize-all and fills the options dialog: percentages, or pixels when height is null. */
    private Intent startBatch(PhotoResizerActivity activity, String width, String height) {
        activity.findViewById(R.id.layout_done).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Idles so anything the dialog posts while it is being shown has run before its fields are
        // filled.
        shadowOf(Looper.getMainLooper()).idle();
        if (height == null) {
            dialog.findViewById(R.id.rb2).performClick();
        }
        ((EditText) dialog.findViewById(R.id.width)).setText(width);
        if (height != null) {
            ((EditText) dialog.findViewById(R.id.height)).setText(height);
        }
        // The OK tap starts the service but does not run it; the test picks up that intent and
        // runs it itself in runService.
        dialog.findViewById(R.id.okBtn).performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BatchResizeService.class.getName(), started.getComponent().getClassName());
        // The activity must already have marked the session START before the service runs.
        assertEquals(ResizeSession.ProcessStatus.START, session().getProcessStatus());
        return started;
    }

    /** Runs the started service as Android would, up to its stopSelf(). */
    private void runService(Intent started) throws Exception {
        ServiceController<BatchResizeService> service = Robolectric.buildService(BatchResizeService.class, started);
        // startCommand with flags 0 and startId 1 delivers the intent as a first start; settle()
        // then waits for the service's background work.
        service.create().startCommand(0, 1);
        settle();
        // The service must call stopSelf once the batch ends.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    private ResizeSession session() {
        return new Gson().fromJson(prefs.getString("MyObject", ""), ResizeSession.class);
    }

    private static String slotText(PhotoResizerActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.img_list);
        // Throws a NullPointerException if the row at that position has not been laid out.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.imageInfoTextView)).getText().toString();
    }

    /** The intent a tap on the notification starts: the last of its task stack. */
    private static Intent tappedIntent(Notification notification) {
        Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
        // The notification's PendingIntent holds a task stack, and the last intent in it is the
        // one shown on top.
        return stack[stack.length - 1];
    }

    @Test
    public void threePhotosAtHalfSizeFillTheirSlotsInTheBackground() throws Exception {
        Uri a = TestImages.add("a.jpg", "Camera", 200, 100);
        Uri b = TestImages.add("b.png", "Camera", 120, 80);
        Uri c = TestImages.add("c.jpg", "Camera", 64, 48);
        PhotoResizerActivity activity = open(a, b, c).get();
        List<String> shown = new ArrayList<>();
        ((TextView) activity.findViewById(R.id.progressText)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) { shown.add(s.toString()); }
        });
        // Lets delayed main-thread work from setup finish before the batch starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        runService(startBatch(activity, "50", "50"));

        // One text per finished image, plus the starting "0/3".
        assertEquals(Arrays.asList("0/3", "1/3", "2/3", "3/3"), shown);
        // The results sit at odd indexes: at 50%, 200x100 gives 100x50 at index 1, 120x80 gives
        // 60x40 at 3, and 64x48 gives 32x24 at 5.
        List<Uri> uris = session().getUris();
        assertArrayEquals(new int[]{100, 50}, TestImages.size(uris.get(1)));
        assertArrayEquals(new int[]{60, 40}, TestImages.size(uris.get(3)));
        assertArrayEquals(new int[]{32, 24}, TestImages.size(uris.get(5)));
        assertTrue(slotText(activity, 1).startsWith("100*50px"));
        assertEquals(ResizeSession.ProcessStatus.VIEW, session().getProcessStatus());
        // One batch of three images leaves savingCount at 1.
        assertEquals(1, prefs.getInt("savingCount", 0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_result).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_done).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_idle).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_feedback).getVisibility());
    }

    @Test
    public void pixelWidthWithAutoHeightKeepsEachRatioAndFeedbackGivenHidesThePanel() throws Exception {
        // Feedback is already recorded, so the feedback panel must stay hidden after the batch.
        prefs.edit().putBoolean("feedBack", true).commit();
        Uri a = TestImages.add("a.jpg", "Camera", 1600, 1200);
        Uri b = TestImages.add("b.jpg", "Camera", 1000, 2000);
        PhotoResizerActivity activity = open(a, b).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // 800 pixels wide with no height, keeping each ratio: 1600x1200 scales by 0.5 to 800x600,
        // and 1000x2000 scales by 0.8 to 800x1600.
        runService(startBatch(activity, "800", null));

        assertEquals("keepWidthHeight", session().getResizeProfile());
        // The stored label spells the missing height as "auto".
        assertEquals("800 * auto", session().getValueResize());
        assertArrayEquals(new int[]{800, 600}, TestImages.size(session().getUris().get(1)));
        assertArrayEquals(new int[]{800, 1600}, TestImages.size(session().getUris().get(3)));
        assertEquals(View.GONE, activity.findViewById(R.id.layout_feedback).getVisibility());
    }

    @Test
    public void leavingWhileItRunsThenTheNotificationLeadsBackToTheResults() throws Exception {
        Uri a = TestImages.add("a.jpg", "Camera", 200, 100);
        Uri b = TestImages.add("b.jpg", "Camera", 90, 60);
        ActivityController<PhotoResizerActivity> controller = open(a, b);
        PhotoResizerActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent started = startBatch(activity, "50", "50");

        // Leaving asks for the notification permission, then closes the app.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Leaving mid-run first requests POST_NOTIFICATIONS; the activity finishes only after the
        // granted result arrives.
        activity.findViewById(R.id.layout_idle).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(activity.isFinishing());
        // The activity is destroyed before the service runs, so the service has to work with no
        // screen open.
        controller.destroy();

        // While it runs, the notification shows the progress and leads to MainActivity.
        ServiceController<BatchResizeService> service = Robolectric.buildService(BatchResizeService.class, started);
        service.create().startCommand(0, 1);
        // Waits for the work queued so far without idling the main looper, so the notification is
        // read mid-run while it shows 1/2.
        background.submit(() -> { }).get();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification running = shadowOf(manager).getNotification(1101);
        assertTrue(shadowOf(running).getContentText().toString().endsWith("1/2"));
        Intent toMain = tappedIntent(running);
        // While the batch runs, the tap target is MainActivity rather than the resizer.
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        settle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // With no screen open, the session stays COMPLETED instead of moving to VIEW.
        assertEquals(ResizeSession.ProcessStatus.COMPLETED, session().getProcessStatus());
        // When done, the notification opens the session directly.
        Intent done = tappedIntent(shadowOf(manager).getNotification(1101));
        assertEquals(PhotoResizerActivity.class.getName(), done.getComponent().getClassName());
        assertEquals("notification", done.getStringExtra("way"));

        // Tapping it later opens the completed session with its results, turned to VIEW.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        Intent toResizer = shadowOf(main).getNextStartedActivity();
        assertEquals("notification", toResizer.getStringExtra("way"));
        PhotoResizerActivity restored = Robolectric.buildActivity(PhotoResizerActivity.class, toResizer).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // 90x60 at 50% gives 45x30, shown in slot 3.
        assertTrue(slotText(restored, 1).startsWith("100*50px"));
        assertTrue(slotText(restored, 3).startsWith("45*30px"));
        assertEquals(View.VISIBLE, restored.findViewById(R.id.layout_result).getVisibility());
        // Opening the restored session is what moves it from COMPLETED to VIEW.
        assertEquals(ResizeSession.ProcessStatus.VIEW, session().getProcessStatus());
    }
}
