/*
 * Hosts a PickerFragment in frame_container and keeps a list of picked image Uris, plus a count
 * label, updated through the public addUri, removeUri and containsUri methods. The Done button
 * hands the list to PhotoResizerActivity and closes this screen. Both the back key and the toolbar
 * icon let the fragment step back through its own levels before leaving. onCreate must run first,
 * because it creates the list, finds the label and reads the "max" extra, and onDestroy clears the
 * Glide caches and DialogHelper's cache.
 */
package com.dalsarix.photoresizer.activity;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.bumptech.glide.Glide;
import com.dalsarix.photoresizer.R;
import com.dalsarix.photoresizer.view.CustomTextView;

import java.util.ArrayList;

import dialogs.DialogHelper;
import picker.PickerFragment;

public class ImagePickerActivity extends Activity {

    /**
     * Created in onCreate and kept in the order picks were added. It is sent unchanged as the
     * "arrayListUri" extra when Done is pressed.
     */
    ArrayList<Uri> selectedUris;
    CustomTextView countText;
    /**
     * Overwritten in onCreate by the "max" extra, so the default of 1 only holds before then.
     */
    private int maxCount = 1;
    private int defaultCount = 1;

    private PhotoResizerApplication app;

    private PickerFragment pickerFragment;

    private void setupHorizontalLayout() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
    }

    /**
     * Appends without checking for duplicates and shows the new size, so a third pick displays
     * "3". A failure, such as a call before onCreate has created the list, is printed and reported
     * instead of thrown.
     */
    public void addUri(Uri uri) {
        try {
            selectedUris.add(uri);
            countText.setVisibility(View.VISIBLE);
            countText.setText(String.valueOf(selectedUris.size()));
        } catch (Exception ex) {
            ex.printStackTrace();
            new FirebaseReporter().report(ex, "Exception");
        }
    }

    public boolean containsUri(Uri uri) {
        return selectedUris.contains(uri);
    }

    /**
     * Removes the first equal entry and then tells the fragment's adapter to unselect the same
     * Uri, which keeps the grid in step with the list. When the list empties, the label is hidden
     * but still set to "0".
     */
    public void removeUri(Uri uri) {
        try {
            selectedUris.remove(uri);
            if (selectedUris.size() == 0) {
                countText.setVisibility(View.GONE);
            }
            countText.setText(String.valueOf(selectedUris.size()));
            pickerFragment.adapter.unselect(uri);
        } catch (Exception ex) {
            ex.printStackTrace();
            new FirebaseReporter().report(ex, "Exception");
        }
    }

    @Override
    public void onBackPressed() {
        // The fragment gets the first chance to handle back. The activity only closes once the
        // fragment has no level left to return to.
        if (pickerFragment.canNavigateBack()) {
            pickerFragment.navigateBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_image_picker);

        app = (PhotoResizerApplication) getApplication();

        // Assumes the intent carries extras. If they exist but have no "max" key, getInt returns
        // 0.
        maxCount = getIntent().getExtras().getInt("max");

        selectedUris = new ArrayList<Uri>();

        countText = findViewById(R.id.txtCount);
        setupHorizontalLayout();

        pickerFragment = new PickerFragment();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.frame_container, pickerFragment);
        // commit is asynchronous, so the fragment may not be attached yet when onCreate returns.
        fragmentTransaction.commit();
        findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing after startActivity means pressing back in the resizer does not return
                // to this picker.
                if (selectedUris.size() == 0) {
                    Toast.makeText(ImagePickerActivity.this, getResources().getString(R.string.min_count_msg), Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(ImagePickerActivity.this, PhotoResizerActivity.class);
                    intent.putExtra("way", "main");
                    intent.putParcelableArrayListExtra("arrayListUri", selectedUris);
                    startActivity(intent);
                    finish();
                }
            }
        });
        findViewById(R.id.icon_toolbar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pickerFragment.canNavigateBack()) {
                    pickerFragment.navigateBack();
                } else {
                    finish();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // The disk cache has to be cleared off the main thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Glide.get(ImagePickerActivity.this).clearDiskCache();
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                        new FirebaseReporter().report(ex, "Exception");
                    }
                }
            }).start();
            // Unlike the disk cache, clearMemory runs on the main thread here.
            Glide.get(ImagePickerActivity.this).clearMemory();
            pickerFragment = null;
            countText = null;

            DialogHelper.clearCache();
        } catch (final OutOfMemoryError ex) {
            ex.printStackTrace();
            new FirebaseReporter().report(ex, "Exception");
        } catch (final Exception ex) {
            ex.printStackTrace();
            new FirebaseReporter().report(ex, "Exception");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        app.adManager.showBanner(findViewById(R.id.ad_container), 0, false);

    }
}
