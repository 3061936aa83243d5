/*
 * Seeds a finished session in preferences and opens PhotoResizerActivity the way its notification
 * does. The test then taps the result control and polls until an activity start or a dialog
 * appears. The zip test reads the shared archive back through the resolver and compares entry
 * names and byte counts with the stored results. Other tests cover a session without results, an
 * archive that cannot be built, and sharing one photo through ShareImageActivity.
 */
package com.dalsarix.photoresizer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalsarix.photoresizer.R;
import com.dalsarix.photoresizer.TestImages;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Share all: the result control zips the filled result slots and opens the share sheet. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoResizerShareTest {
    @Before
    public void setUp() {
        // Each test inserts its own images, so the provider is registered per test.
        TestImages.registerMediaStore();
    }

    /** Opens the resizer on a finished batch session (as its notification does) and taps share. */
    private PhotoResizerActivity shareSession(Uri... uris) {
        ResizeSession session = new ResizeSession();
        session.setProcessStatus(ResizeSession.ProcessStatus.COMPLETED);
        // The uris pair up as source then result: index 0 is a source, index 1 its result, and so
        // on, with null for a slot that has no result.
        session.addUris(new ArrayList<>(Arrays.asList(uris)));
        ArrayList<Boolean> flags = new ArrayList<>();
        // One true flag per uri, nulls included.
        for (Uri uri : uris) flags.add(true);
        session.setSelections(flags);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("MyObject", new Gson().toJson(session)).commit();
        // Way "notification" restores the stored session instead of reading "arrayListUri".
        Intent intent = new Intent().putExtra("way", "notification");
        PhotoResizerActivity activity = Robolectric.buildActivity(PhotoResizerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the screen ignores taps in its first 1.5 s
        activity.findViewById(R.id.layout_result).performClick();
        // Polls up to 1500 rounds. Each round idles the looper, advances it 50 ms and sleeps 20 ms
        // to give other threads time, stopping at the first started activity or dialog. peek
        // leaves the intent queued for the test to take.
        for (int i = 0; i < 1500 && shadowOf(activity).peekNextStartedActivity() == null
                && ShadowDialog.getLatestDialog() == null; i++) {
            ShadowLooper.idleMainLooper();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        return activity;
    }

    @Test
    public void shareAllZipsTheFilledResultSlots() throws Exception {
        Uri a = TestImages.add("a.jpg", "Camera", 60, 40), b = TestImages.add("b.jpg", "Camera", 50, 50),
                c = TestImages.add("c.png", "Camera", 30, 20);
        Uri ra = TestImages.add("Resizer_1.jpg", "Photo Resizer", 48, 32);
        Uri rc = TestImages.add("Resizer_3.png", "Photo Resizer", 24, 16);
        // The pairs are a with ra, b with no result, and c with rc, so only ra and rc are filled
        // results.
        PhotoResizerActivity activity = shareSession(a, ra, b, null, c, rc);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/zip", send.getType());
        assertNotNull(send.getStringExtra(Intent.EXTRA_TEXT));
        Uri zip = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The archive is named after the result folder, with the space percent-encoded in the uri.
        assertEquals("content://com.dalsarix.photoresizer.provider/files/Photo%20Resizer.zip", zip.toString());

        Map<String, Integer> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(activity.getContentResolver().openInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                // readAllBytes reads to the end of the current entry, giving each entry's byte
                // count.
                entries.put(entry.getName(), in.readAllBytes().length);
            }
        }
        Map<String, Integer> expected = new HashMap<>();
        expected.put("Resizer_1.jpg", length(ra));
        expected.put("Resizer_3.png", length(rc));
        // The maps must match exactly: sources and the empty slot add no entries, and the results
        // keep their stored names.
        assertEquals(expected, entries);
    }

    @Test
    public void shareAllWithoutResultsShowsTheEmptyListDialog() throws Exception {
        Uri a = TestImages.add("a.jpg", "Camera", 60, 40);
        // The only pair has a null result, so there is nothing to zip: the empty-list dialog shows
        // and nothing is started.
        PhotoResizerActivity activity = shareSession(a, null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.list_is_empty),
                ((TextView) dialog.findViewById(R.id.resize_status_dialog_title)).getText().toString());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void anArchiveThatFailsIsNotShared() throws Exception {
        // Both sources are named a.jpg, in different folders.
        Uri a = TestImages.add("a.jpg", "Camera", 60, 40), b = TestImages.add("a.jpg", "Download", 50, 50);
        // Photos replaced in place keep their names: two results named alike can't both go into one zip.
        PhotoResizerActivity activity = shareSession(a, a, b, b);
        // The failed archive starts no share and falls back to the same empty-list dialog as an
        // empty session.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.list_is_empty),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.resize_status_dialog_title)).getText().toString());
    }

    @Test
    public void shareOneOpensTheShareScreenWhichSendsThePhoto() throws Exception {
        Uri a = TestImages.add("a.jpg", "Camera", 60, 40);
        Intent intent = new Intent().putExtra("way", "main")
                .putParcelableArrayListExtra("arrayListUri", new ArrayList<>(Arrays.asList(a)));
        PhotoResizerActivity resizer = Robolectric.buildActivity(PhotoResizerActivity.class, intent).setup().get();
        // One idle lets the list bind its first row before the holder is looked up.
        ShadowLooper.idleMainLooper();
        RecyclerView list = resizer.findViewById(R.id.img_list);
        // The per-photo share control starts ShareImageActivity with the photo as its data, not
        // the chooser directly.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imageShare).performClick();
        Intent open = shadowOf(resizer).getNextStartedActivity();
        assertEquals(ShareImageActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(a, open.getData());

        ShareImageActivity share = Robolectric.buildActivity(ShareImageActivity.class, open).setup().get();
        // Past the 1.5 s tap guard.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        share.findViewById(R.id.r).performClick();
        // The chooser wraps an ACTION_SEND of the photo's own uri, so a single photo is sent as it
        // is, without a zip.
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(a, send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(share.getString(R.string.m0)));
    }

    /**
     * The stored image's byte length, which each zip entry must match exactly.
     */
    private static int length(Uri uri) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            return in.readAllBytes().length;
        }
    }
}
