/*
 * Runs on focus changes of the height field and acts only when focus is gained. The flags it sets
 * decide which of the two text watchers responds to typing. For several images it also sets the
 * hints for the current mix of percent or pixel mode and locked or unlocked ratio.
 */
package com.dalsarix.photoresizer.activity;

import android.view.View;

import res.StringRes;

/**
 * Focus on the height field makes height the driving input. It mirrors FirstFocusListener with the
 * roles swapped, and for a single image only the flags change.
 */
class SecondFocusListener implements View.OnFocusChangeListener {
    final Listeners listeners;

    SecondFocusListener(Listeners listeners) {
        this.listeners = listeners;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            // Set before the width field is cleared below, so FirstTextWatcher sees useWidthFirst
            // false and ignores that clear.
            listeners.setup.activity.useWidthFirst = false;
            listeners.setup.activity.isSecondaryMode = true;
            if (!listeners.setup.isSingleImage) {
                if (listeners.setup.activity.isPercentMode || !listeners.setup.activity.isRatioLocked) {
                    if (listeners.setup.activity.isPercentMode) {
                        listeners.setup.widthInput.setHint(listeners.setup.activity.getResources().getString(StringRes.pixelWidthHint));
                        listeners.setup.heightInput.setHint(listeners.setup.activity.getResources().getString(StringRes.pixelHeightHint));
                    } else {
                        listeners.setup.widthInput.setHint(listeners.setup.activity.getResources().getString(StringRes.widthHint));
                        listeners.setup.heightInput.setHint(listeners.setup.activity.getResources().getString(StringRes.heightHint));
                    }

                } else {
                    // In pixel mode with the ratio locked, width becomes the linked field: its
                    // hint changes and its text is emptied.
                    listeners.setup.heightInput.setHint(listeners.setup.activity.getResources().getString(StringRes.heightHint));
                    listeners.setup.widthInput.setHint(listeners.setup.activity.getResources().getString(StringRes.linkedHint));
                    listeners.setup.widthInput.setText("");
                }
            }
        }
    }
}
