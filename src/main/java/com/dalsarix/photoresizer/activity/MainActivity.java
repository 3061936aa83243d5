package com.dalsarix.photoresizer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.dalsarix.photoresizer.R;
import com.dalsarix.photoresizer.imageitempicker.SelectImageActivity;

/**
 * The launcher: opens the picker or the saved photos. Started from the batch notification (extra
 * "progress") it opens the resizer on the saved session.
 */
public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.btn_pick_photos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // SelectImageActivity requires extras and reads "max".
                startActivity(new Intent(MainActivity.this, SelectImageActivity.class).putExtra("max", 1));
            }
        });
        findViewById(R.id.btn_saved_photos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, SavedHistoryActivity.class));
            }
        });
        openSession(getIntent());
    }

    /** The notification intent is SINGLE_TOP, so it may arrive here when this screen is on top. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openSession(intent);
    }

    private void openSession(Intent intent) {
        if (intent.getBooleanExtra("progress", false)) {
            startActivity(new Intent(this, PhotoResizerActivity.class).putExtra("way", "notification"));
        }
    }
}
