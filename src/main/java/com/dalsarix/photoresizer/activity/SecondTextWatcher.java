/*
 * Height-side counterpart of FirstTextWatcher, acting while height drives (isSecondaryMode). For a
 * single image each edit is parsed into resizedHeight and resizedWidth on the activity, and the
 * width field and result labels are updated. For several images the value is only mirrored,
 * checked and reflected in the hints. It clears useWidthFirst before writing into the width field,
 * which keeps FirstTextWatcher from reacting.
 */
package com.dalsarix.photoresizer.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import res.StringRes;

class SecondTextWatcher implements TextWatcher {
    final Listeners listeners;

    SecondTextWatcher(Listeners listeners) {
        this.listeners = listeners;
    }

    /**
     * Hides the warning before every change of the height text, including writes from the width
     * side; onTextChanged may show it again.
     */
    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        listeners.setup.warningText.setVisibility(View.GONE);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Acts only while height drives. Writes that FirstTextWatcher or FirstFocusListener make
        // into this field arrive with isSecondaryMode false and are ignored.
        if (!listeners.setup.heightInput.getText().toString().isEmpty() && listeners.setup.activity.isSecondaryMode) {
            listeners.setup.activity.useWidthFirst = false;
            listeners.setup.warningText.setVisibility(View.GONE);
            try {
                if (listeners.setup.isSingleImage) {
                    // As on the width side, out-of-int-range text makes parseInt throw, and the
                    // catch below reports it.
                    final int heightInputInt = Integer.parseInt(listeners.setup.heightInput.getText().toString().trim());
                    if (listeners.setup.activity.isPercentMode) {
                        if (listeners.setup.activity.isRatioLocked) {
                            // Both sides use the same percentage: originalHeight 3000 at 50 gives
                            // 3000 * 50 / 100f = 1500, and the width field receives 50 rather than
                            // pixels.
                            listeners.setup.activity.resizedWidth = (int) ((listeners.setup.activity.originalWidth * heightInputInt) / 100f);

                            listeners.setup.activity.resizedHeight = (int) ((listeners.setup.activity.originalHeight * heightInputInt) / 100f);
                            listeners.setup.widthInput.setText(String.valueOf(heightInputInt));
                        } else {
                            // Unlocked, only resizedHeight changes; resizedWidth keeps its earlier
                            // value.
                            listeners.setup.activity.resizedHeight = (int) ((listeners.setup.activity.originalHeight * heightInputInt) / 100f);
                        }

                        listeners.setup.widthResultText.setText(String.valueOf(listeners.setup.activity.resizedWidth));
                        listeners.setup.heightResultText.setText(String.valueOf(listeners.setup.activity.resizedHeight));

                        // Checked after the width field was written, since that write fires
                        // FirstTextWatcher.beforeTextChanged, which hides the warning.
                        if (heightInputInt <= 0) {
                            listeners.setup.warningText.setVisibility(View.VISIBLE);
                            listeners.setup.warningText.setText(listeners.setup.activity.getResources().getString(StringRes.invalidValueMessage));
                        }
                    } else {
                        if (listeners.setup.activity.isRatioLocked) {
                            listeners.setup.activity.resizedHeight = heightInputInt;

                            // The inverse of the width side: height 600 with aspectRatio 0.75
                            // gives 800, and 601 gives 801.33, truncated to 801.
                            listeners.setup.activity.resizedWidth = (int) (heightInputInt / listeners.setup.activity.aspectRatio);
                            listeners.setup.widthInput.setText(String.valueOf(listeners.setup.activity.resizedWidth));
                        } else {
                            listeners.setup.activity.resizedHeight = heightInputInt;
                        }

                        // The warning appears only when both sides are under minSize.
                        if (listeners.setup.activity.resizedWidth < listeners.setup.activity.minSize && listeners.setup.activity.resizedHeight < listeners.setup.activity.minSize) {
                            listeners.setup.warningText.setVisibility(View.VISIBLE);
                            listeners.setup.warningText.setText(listeners.setup.activity.getResources().getString(StringRes.belowMinimumMessage));
                        }
                    }
                } else {
                    // For several images the activity's sizes are not touched.
                    final int heightInputInt = Integer.parseInt(listeners.setup.heightInput.getText().toString().trim());
                    if (listeners.setup.activity.isPercentMode) {

                        // Without braces only the setText is conditional; the check below runs
                        // either way.
                        if (listeners.setup.activity.isRatioLocked)
                            listeners.setup.widthInput.setText(String.valueOf(heightInputInt));

                        if (heightInputInt <= 0) {
                            listeners.setup.warningText.setVisibility(View.VISIBLE);
                            listeners.setup.warningText.setText(listeners.setup.activity.getResources().getString(StringRes.invalidValueMessage));
                        }
                        listeners.setup.widthInput.setHint(listeners.setup.activity.getResources().getString(StringRes.pixelWidthHint));
                        listeners.setup.heightInput.setHint(listeners.setup.activity.getResources().getString(StringRes.pixelHeightHint));
                    } else {
                        if (listeners.setup.activity.isRatioLocked) {
                            listeners.setup.heightInput.setHint(listeners.setup.activity.getResources().getString(StringRes.heightHint));
                            listeners.setup.widthInput.setHint(listeners.setup.activity.getResources().getString(StringRes.linkedHint));
                            // Emptying the width field while useWidthFirst is false does not
                            // trigger FirstTextWatcher's prompt branch.
                            listeners.setup.widthInput.setText("");
                        } else {
                            listeners.setup.widthInput.setHint(listeners.setup.activity.getResources().getString(StringRes.widthHint));
                            listeners.setup.heightInput.setHint(listeners.setup.activity.getResources().getString(StringRes.heightHint));
                        }
                        // Only the height is compared with minSize here.
                        if (heightInputInt < listeners.setup.activity.minSize) {
                            listeners.setup.warningText.setVisibility(View.VISIBLE);
                            listeners.setup.warningText.setText(listeners.setup.activity.getResources().getString(StringRes.belowMinimumMessage));
                        }
                    }
                }
            } catch (Exception e) {
                // Exceptions and Errors alike are reported and swallowed, so a bad value leaves
                // the previous sizes in place.
                new FirebaseReporter().report(e, "Exception");
            } catch (Error e) {
                new FirebaseReporter().report(e, "Exception");
            }
        } else if (listeners.setup.activity.isSecondaryMode) {
            // The height field was emptied while height drives, so a prompt asks for a value,
            // worded for percent or pixel mode.
            listeners.setup.warningText.setVisibility(View.VISIBLE);
            if (listeners.setup.activity.isPercentMode) {
                listeners.setup.warningText.setText(listeners.setup.activity.getResources().getString(StringRes.enterPixelHeightMessage));
            } else {
                listeners.setup.warningText.setText(listeners.setup.activity.getResources().getString(StringRes.enterHeightMessage));
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
