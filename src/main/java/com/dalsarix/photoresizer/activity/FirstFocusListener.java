/*
 * Runs on focus changes of the width field and acts only when focus is gained. It sets the two
 * mode flags on the activity that FirstTextWatcher and SecondTextWatcher test. For several images
 * it also sets the field hints for the current mix of percent or pixel mode and locked or unlocked
 * ratio.
 */
package com.dalsarix.photoresizer.activity;

import android.view.View;

import res.StringRes;

/**
 * Focus on the width field makes width the driving input. For a single image only the flags change
 * and the hints stay as they are.
 */
class FirstFocusListener implements View.OnFocusChangeListener {
    final Listeners listeners;

    FirstFocusListener(Listeners listeners) {
        this.listeners = listeners;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            // Both flags are set before the height field is cleared below, so SecondTextWatcher
            // sees isSecondaryMode false and ignores that clear.
            listeners.setup.activity.useWidthFirst = true;
            listeners.setup.activity.isSecondaryMode = false;
            if (!listeners.setup.isSingleImage) {
                // Percent mode or an unlocked ratio keeps separate width and height hints; only
                // pixel mode with the ratio locked marks height as the linked field.
                if (listeners.setup.activity.isPercentMode || !listeners.setup.activity.isRatioLocked) {
                    if (listeners.setup.activity.isPercentMode) {
                        listeners.setup.widthInput.setHint(listeners.setup.activity.getResources().getString(StringRes.pixelWidthHint));
                        listeners.setup.heightInput.setHint(listeners.setup.activity.getResources().getString(StringRes.pixelHeightHint));
                    } else {
                        listeners.setup.widthInput.setHint(listeners.setup.activity.getResources().getString(StringRes.widthHint));
                        listeners.setup.heightInput.setHint(listeners.setup.activity.getResources().getString(StringRes.heightHint));
                    }
                } else {
                    listeners.setup.widthInput.setHint(listeners.setup.activity.getResources().getString(StringRes.widthHint));
                    listeners.setup.heightInput.setHint(listeners.setup.activity.getResources().getString(StringRes.linkedHint));
                    listeners.setup.heightInput.setText("");
                }
            }
        }
    }
}
