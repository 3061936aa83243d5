/*
 * Exercises PhotoResizerActivity on a single 400x300 JPEG. It covers the resize dialog in percent
 * and pixel modes, its validation messages, the settings and folder dialogs, file type choices,
 * permission handling, a failing source and the exit dialog. AsyncTask work goes to a
 * PausedExecutorService, so idle can step it together with the main looper. Results are read from
 * imageUris slot 1, next to the source in slot 0, and from MediaStore rows through
 * MediaStoreSaver.getFileInfo.
 */
package com.dalsarix.photoresizer.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalsarix.photoresizer.R;
import com.dalsarix.photoresizer.TestImages;
import com.dalsarix.photoresizer.service.BatchResizeService;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import utils.MediaStoreSaver;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoResizerActivityTest {
    private final PausedExecutorService executor = new PausedExecutorService();
    private final Context app = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;
    private Uri photo;
    private PhotoResizerActivity activity;

    @Before
    public void setUp() throws Exception {
        // Glide keeps a process-wide instance; tearing it down stops one test's images and threads
        // from carrying into the next.
        Glide.tearDown();
        TestImages.registerMediaStore();
        // From here on, AsyncTasks queue on executor and run only when idle calls runAll.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        // Granted up front so the resize control opens its dialog directly; the permission test
        // denies it again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        photo = TestImages.add("a.jpg", "Camera", 400, 300);
        Intent intent = new Intent(app, PhotoResizerActivity.class).putExtra("way", "main")
                .putParcelableArrayListExtra("arrayListUri", new ArrayList<>(Collections.singletonList(photo)));
        activity = Robolectric.buildActivity(PhotoResizerActivity.class, intent).setup().get();
        idle();
    }

    private void idle() {
        // Four rounds allow chained hand-offs: a background task posts to the main thread, which
        // may queue another task, and so on, up to four times.
        for (int i = 0; i < 4; i++) {
            executor.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A tap as a user makes it: the screen takes taps 1.5 s apart only. */
    private void tap(View view) {
        // Two seconds of looper time clear the 1.5 s guard left by the previous tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        view.performClick();
        idle();
    }

    private View item(int position) {
        RecyclerView list = activity.findViewById(R.id.img_list);
        // A forced 1080x1920 measure and layout binds the view holders before one is looked up;
        // without a layout the lookup can return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String text(Dialog dialog, int id) {
        return text(dialog.getWindow().getDecorView(), id);
    }

    /** The height of the picture a list item shows (Glide loads it on its own threads). */
    private String shown(View item) throws InterruptedException {
        ImageView image = item.findViewById(R.id.photo);
        // Up to 600 waits of 50 ms, about 30 s. If nothing loads, getDrawable stays null and the
        // next line throws.
        for (int i = 0; i < 600 && image.getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return String.valueOf(image.getDrawable().getIntrinsicHeight());
    }

    /** Taps the photo's resize control; returns the options dialog. */
    private Dialog openResize() {
        tap(item(0).findViewById(R.id.shareButton));
        return ShadowDialog.getLatestDialog();
    }

    private void type(Dialog dialog, int id, String value) {
        TextView field = dialog.findViewById(id);
        // Focus goes to the field first, as it would when a user types, and only then does the
        // text change.
        field.requestFocus();
        field.setText(value);
    }

    private Uri resize(String percent) {
        Dialog dialog = openResize();
        type(dialog, R.id.width, percent);
        tap(dialog.findViewById(R.id.okBtn));
        // tap's idle has already run the save, so slot 1 is read right away and is null if the
        // resize failed.
        return (Uri) activity.imageUris.get(1);
    }

    private void chooseInSettings(int id) {
        tap(activity.findViewById(R.id.btn_settings));
        tap(ShadowDialog.getLatestDialog().findViewById(id));
    }

    @Test
    public void resizesOnePhotoByPercentIntoTheResultSlot() throws Exception {
        // The tutorial overlay shows at first; choosing a setting hides it, as the PNG test
        // checks.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tutorial_layout).getVisibility());
        assertEquals("105", shown(item(0)));
        // The info line gives width*height in px and an approximate size in KB.
        assertTrue(text(item(0), R.id.imageInfoTextView).matches("400\\*300px \\(~[\\d.]+KB\\)"));
        // An empty result slot shows "---".
        assertEquals("---", text(item(1), R.id.imageInfoTextView));
        Dialog dialog = openResize();
        // Percent mode starts both sides at 80; 80% of 400 is 320, shown in labelSize1.
        assertEquals("80", text(dialog, R.id.width));
        assertEquals("80", text(dialog, R.id.height));
        assertEquals("320", text(dialog, R.id.labelSize1));
        type(dialog, R.id.width, "50");
        // With the ratio locked, width 50 is copied to height, and 50% of 300 gives 150 in
        // labelSize2.
        assertEquals("50", text(dialog, R.id.height));
        assertEquals("150", text(dialog, R.id.labelSize2));
        tap(dialog.findViewById(R.id.okBtn));

        Uri result = (Uri) activity.imageUris.get(1);
        // 50% of 400x300 is 200x150.
        assertArrayEquals(new int[]{200, 150}, TestImages.size(result));
        String[] info = MediaStoreSaver.getFileInfo(app, result, MediaStoreSaver.MediaType.IMAGE, new FirebaseReporter());
        // The name is "Resizer_" followed by digits ending in 1, with a .jpeg extension; it goes
        // to the "Photo Resizer" folder by default.
        assertTrue(info[0], info[0].matches("Resizer_\\d+1\\.jpeg"));
        assertEquals("Photo Resizer", info[1]);
        View slot = item(1);
        assertTrue(text(slot, R.id.imageInfoTextView).startsWith("200*150px"));
        assertTrue(text(slot, R.id.percentTextView).matches("\\d+% reduced"));
        // The source uri stays untouched in slot 0.
        assertEquals(photo, activity.imageUris.get(0));
        assertEquals("105", shown(slot));
    }

    @Test
    public void rebindingTheListLeavesNoFileOpen() throws Exception {
        resize("50");
        // /proc/self/fd lists the process's open file descriptors, so the change in its count
        // shows files opened and left open.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) {
            // Twenty rebinds of both rows; each bind reads the images' sizes again.
            activity.photoAdapter.notifyItemRangeChanged(0, 2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        int opened = new File("/proc/self/fd").list().length - open;
        assertTrue(opened + " files left open", opened < 10); // 80 when the size reads leave theirs open
    }

    @Test
    public void pixelModeWithTheRatioLockedDerivesTheOtherSide() throws Exception {
        Dialog dialog = openResize();
        // rb2 switches to pixels, and the fields fill with the photo's own 400 and 300.
        tap(dialog.findViewById(R.id.rb2));
        assertEquals("400", text(dialog, R.id.width));
        assertEquals("300", text(dialog, R.id.height));
        type(dialog, R.id.height, "150");
        // The locked 4:3 ratio gives 150 * 400 / 300 = 200.
        assertEquals("200", text(dialog, R.id.width));
        tap(dialog.findViewById(R.id.okBtn));
        assertArrayEquals(new int[]{200, 150}, TestImages.size((Uri) activity.imageUris.get(1)));
    }

    @Test
    public void badEntriesShowTheirMessageAndStartNothing() {
        Dialog dialog = openResize();
        // The two arrays run in parallel: entry i must produce message i.
        String[] entries = {"", "0"};
        int[] messages = {R.string.input_size_width, R.string.please_add_valid_input};
        for (int i = 0; i < entries.length; i++) {
            type(dialog, R.id.width, entries[i]);
            tap(dialog.findViewById(R.id.okBtn));
            assertEquals(app.getString(messages[i]), text(dialog, R.id.text_msg_options_dialog));
        }
        // In pixel mode a 12 px width is rejected as too small.
        tap(dialog.findViewById(R.id.rb2));
        type(dialog, R.id.width, "12");
        tap(dialog.findViewById(R.id.okBtn));
        assertEquals(app.getString(R.string.size_too_small), text(dialog, R.id.text_msg_options_dialog));
        // The dialog stays open and no result is written.
        assertTrue(dialog.isShowing());
        assertNull(activity.imageUris.get(1));
    }

    @Test
    public void pngSettingForcesPngAndOriginalReplacesInPlace() throws Exception {
        // Choosing PNG in settings stores it under "imageType" and hides the tutorial.
        chooseInSettings(R.id.png_type_radio_button);
        assertEquals(View.GONE, activity.findViewById(R.id.tutorial_layout).getVisibility());
        assertEquals("png", prefs.getString("imageType", ""));
        Uri png = resize("50");
        String[] info = MediaStoreSaver.getFileInfo(app, png, MediaStoreSaver.MediaType.IMAGE, new FirebaseReporter());
        // The name ends in "1.png" and the stored type is image/png, although the source is a
        // JPEG.
        assertTrue(info[0], info[0].endsWith("1.png"));
        assertEquals("image/png", app.getContentResolver().getType(png));

        // After "original" is chosen, the next resize returns the same uri as the PNG result, and
        // that image now holds 25% of 400x300, which is 100x75.
        chooseInSettings(R.id.original_type_radio_button);
        assertEquals(png, resize("25"));
        assertArrayEquals(new int[]{100, 75}, TestImages.size(png));
    }

    @Test
    public void folderDialogChecksTheNameAndTheResultGoesThere() throws Exception {
        tap(activity.findViewById(R.id.btn_settings));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btn_edit_folder_name));
        Dialog folder = ShadowDialog.getLatestDialog();
        // Three rejected names, each with its own message: an empty one, one with an underscore,
        // and 101 letters.
        String[] names = {"", "My_Pics", new String(new char[101]).replace('\0', 'a')};
        int[] messages = {R.string.folder_name_length_error, R.string.folder_name_error, R.string.folder_name_big};
        for (int i = 0; i < names.length; i++) {
            type(folder, R.id.edit_folder, names[i]);
            tap(folder.findViewById(R.id.FolderDialogOk));
            assertEquals(app.getString(messages[i]), text(folder, R.id.text_msg_options_dialog));
        }
        // Nothing is stored while the names are rejected.
        assertEquals("", prefs.getString("folderPath", ""));
        type(folder, R.id.edit_folder, "My Pics");
        tap(folder.findViewById(R.id.FolderDialogOk));
        assertEquals("My Pics", prefs.getString("folderPath", ""));
        Uri result = resize("50");
        // The second entry of getFileInfo is the folder the result was saved in.
        assertEquals("My Pics", MediaStoreSaver.getFileInfo(app, result, MediaStoreSaver.MediaType.IMAGE, new FirebaseReporter())[1]);
    }

    @Test
    public void settingsSaysWaitWhileTheBatchRuns() {
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, BatchResizeService.class);
        // Lists BatchResizeService among the running services, so settings shows the wait message
        // instead of its options.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(running));
        tap(activity.findViewById(R.id.btn_settings));
        assertEquals(app.getString(R.string.in_progres) + " " + app.getString(R.string.please_wait),
                text(ShadowDialog.getLatestDialog(), R.id.text_msg));
    }

    @Test
    public void aPhotoThatCannotBeReadEndsInTheErrorDialog() {
        // Deleting the row leaves nothing to read, so the resize ends in the failure dialog with
        // slot 1 empty.
        app.getContentResolver().delete(photo, null, null);
        resize("50");
        assertNull(activity.imageUris.get(1));
        assertEquals(app.getString(R.string.failed_to_save), text(ShadowDialog.getLatestDialog(), R.id.text_msg));
    }

    @Test
    public void withoutPermissionTheResizeControlAsksForItThenOpensTheDialog() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        Dialog before = ShadowDialog.getLatestDialog();
        tap(item(0).findViewById(R.id.shareButton));
        // The latest dialog is unchanged, so no options dialog opened; a permission request was
        // made instead.
        assertEquals(before, ShadowDialog.getLatestDialog());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_IMAGES}, request.requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // The test delivers the grant by calling the callback itself; idle then lets the dialog
        // open with 320, which is 80% of 400.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals("320", text(ShadowDialog.getLatestDialog(), R.id.labelSize1));
    }

    @Test
    public void backOpensTheExitDialog() {
        // The on-screen back button opens the exit dialog; Continue closes only the dialog.
        tap(activity.findViewById(R.id.btnBack));
        Dialog exit = ShadowDialog.getLatestDialog();
        tap(exit.findViewById(R.id.btnContinue));
        assertFalse(exit.isShowing());
        assertFalse(activity.isFinishing());
        // System back opens the same dialog. Quit finishes the screen and, for a session begun
        // with way "main", starts nothing.
        activity.onBackPressed();
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnQuit));
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void quitFromARestoredSessionGoesToTheMainScreen() {
        // A completed session stored as JSON under "MyObject" in the default preferences is what
        // way "notification" restores; here it has two uris with one selection flag each.
        ResizeSession session = new ResizeSession();
        session.setProcessStatus(ResizeSession.ProcessStatus.COMPLETED);
        session.addUris(new ArrayList<>(Arrays.asList(photo, photo)));
        session.setSelections(new ArrayList<>(Arrays.asList(true, true)));
        prefs.edit().putString("MyObject", new Gson().toJson(session)).commit();
        PhotoResizerActivity restored = Robolectric.buildActivity(PhotoResizerActivity.class,
                new Intent(app, PhotoResizerActivity.class).putExtra("way", "notification")).setup().get();
        restored.onBackPressed();
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnQuit));
        assertTrue(restored.isFinishing());
        // Quitting a restored session returns to MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(restored).getNextStartedActivity().getComponent().getClassName());
    }
}
