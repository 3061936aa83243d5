/*
 * Checks the launcher screen's routing. Its two buttons start the picker and the saved-history
 * screen. An intent carrying the "progress" flag makes it forward at once to PhotoResizerActivity
 * with way "notification".
 */
package com.dalsarix.photoresizer.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dalsarix.photoresizer.R;
import com.dalsarix.photoresizer.imageitempicker.SelectImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void buttonsOpenThePickerAndTheSavedPhotos() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each getNextStartedActivity call takes one queued intent, so every check directly
        // follows its own click.
        activity.findViewById(R.id.btn_pick_photos).performClick();
        assertEquals(SelectImageActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.btn_saved_photos).performClick();
        assertEquals(SavedHistoryActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theNotificationOpensTheSavedSession() {
        // The intent has no component; the flag alone, read during setup, causes the forward
        // without any tap.
        Intent intent = new Intent().putExtra("progress", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoResizerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("notification", started.getStringExtra("way"));
    }
}
