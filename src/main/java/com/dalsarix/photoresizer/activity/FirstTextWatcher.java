/*
 * Recomputes the size state on each edit of the width field while width drives (useWidthFirst).
 * For a single image the typed number becomes resizedWidth and resizedHeight on the activity, and
 * the height field and result labels are updated. For several images the number is only mirrored,
 * checked and reflected in the hints. It clears isSecondaryMode before writing into the height
 * field, which keeps SecondTextWatcher from reacting to that write.
 */
package com.dalsarix.photoresizer.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import res.StringRes;

class FirstTextWatcher implements TextWatcher {
    final Listeners listeners;

    FirstTextWatcher(Listeners listeners) {
        this.listeners = listeners;
    }

    /**
     * Hides the warning before every change of the width text, including text written by the
     * height side; onTextChanged shows it again when a check fails.
     */
    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        listeners.setup.warningText.setVisibility(View.GONE);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Acts only while width drives, so values the height side copies into this field are
        // ignored. An emptied field while width drives falls through to the prompt branch.
        if (!listeners.setup.widthInput.getText().toString().isEmpty() && listeners.setup.activity.useWidthFirst) {
            // Cleared before anything is written into the height field, so SecondTextWatcher's
            // onTextChanged takes neither of its branches for that write.
            listeners.setup.activity.isSecondaryMode = false;
            listeners.setup.warningText.setVisibility(View.GONE);
            try {
                if (listeners.setup.isSingleImage) {
                    // Text that is not a whole number within int range makes parseInt throw; the
                    // catch below reports it and no size on the activity changes.
                    final int widthInputInt = Integer.parseInt(listeners.setup.widthInput.getText().toString().trim());
                    if (listeners.setup.activity.isPercentMode) {
                        if (listeners.setup.activity.isRatioLocked) {
                            // Percent of the original size, truncated by the cast: originalWidth
                            // 4000 at 25 gives 4000 * 25 / 100f = 1000, and 4001 at 25 gives
                            // 1000.25, stored as 1000.
                            listeners.setup.activity.resizedWidth = (int) ((listeners.setup.activity.originalWidth * widthInputInt) / 100f);

                            listeners.setup.activity.resizedHeight = (int) ((listeners.setup.activity.originalHeight * widthInputInt) / 100f);
                            // With the ratio locked both sides use the same percentage, and the
                            // height field receives that percentage rather than the pixel height.
                            listeners.setup.heightInput.setText(String.valueOf(widthInputInt));
                        } else {
                            listeners.setup.activity.resizedWidth = (int) ((listeners.setup.activity.originalWidth * widthInputInt) / 100f);
                        }

                        listeners.setup.widthResultText.setText(String.valueOf(listeners.setup.activity.resizedWidth));
                        listeners.setup.heightResultText.setText(String.valueOf(listeners.setup.activity.resizedHeight));
                        // Checked after the height field was written, because that write fires
                        // SecondTextWatcher.beforeTextChanged, which hides the warning.
                        if (widthInputInt <= 0) {
                            listeners.setup.warningText.setVisibility(View.VISIBLE);
                            listeners.setup.warningText.setText(listeners.setup.activity.getResources().getString(StringRes.invalidValueMessage));
                        }

                    } else {
                        if (listeners.setup.activity.isRatioLocked) {
                            listeners.setup.activity.resizedWidth = widthInputInt;
                            // aspectRatio scales width to height: 800 with a ratio of 0.75 gives
                            // 600, and 801 gives 600.75, truncated to 600.
                            listeners.setup.activity.resizedHeight = (int) (widthInputInt * listeners.setup.activity.aspectRatio);
                            listeners.setup.heightInput.setText(String.valueOf(listeners.setup.activity.resizedHeight));
                        } else {
                            listeners.setup.activity.resizedWidth = widthInputInt;
                        }

                        // The warning needs both sides below minSize: with minSize 10, width 5 and
                        // height 20 shows nothing.
                        if (listeners.setup.activity.resizedWidth < listeners.setup.activity.minSize && listeners.setup.activity.resizedHeight < listeners.setup.activity.minSize) {
                            listeners.setup.warningText.setVisibility(View.VISIBLE);
                            listeners.setup.warningText.setText(listeners.setup.activity.getResources().getString(StringRes.belowMinimumMessage));
                        }

                    }
                } else {
                    // For several images none of the activity's size fields are written.
                    final int widthInputInt = Integer.parseInt(listeners.setup.widthInput.getText().toString());
                    if (listeners.setup.activity.isPercentMode) {

                        if (listeners.setup.activity.isRatioLocked) {
                            listeners.setup.heightInput.setText(String.valueOf(widthInputInt));
                        }

                        if (widthInputInt <= 0) {
                            listeners.setup.warningText.setVisibility(View.VISIBLE);
                            listeners.setup.warningText.setText(listeners.setup.activity.getResources().getString(StringRes.invalidValueMessage));
                        }
                        listeners.setup.widthInput.setHint(listeners.setup.activity.getResources().getString(StringRes.pixelWidthHint));
                        listeners.setup.heightInput.setHint(listeners.setup.activity.getResources().getString(StringRes.pixelHeightHint));
                    } else {
                        if (listeners.setup.activity.isRatioLocked) {
                            listeners.setup.widthInput.setHint(listeners.setup.activity.getResources().getString(StringRes.widthHint));
                            listeners.setup.heightInput.setHint(listeners.setup.activity.getResources().getString(StringRes.linkedHint));
                            // Emptied on each width edit in linked pixel mode; isSecondaryMode is
                            // already false, so SecondTextWatcher ignores the clear.
                            listeners.setup.heightInput.setText("");
                        } else {
                            listeners.setup.widthInput.setHint(listeners.setup.activity.getResources().getString(StringRes.widthHint));
                            listeners.setup.heightInput.setHint(listeners.setup.activity.getResources().getString(StringRes.heightHint));
                        }

                        // Only the width is compared with minSize here, unlike the single-image
                        // check.
                        if (widthInputInt < listeners.setup.activity.minSize) {
                            listeners.setup.warningText.setVisibility(View.VISIBLE);
                            listeners.setup.warningText.setText(listeners.setup.activity.getResources().getString(StringRes.belowMinimumMessage));
                        }
                    }
                }
            } catch (Exception e) {
                // Exceptions and Errors alike are reported and swallowed, so a bad value leaves
                // the earlier sizes in place with the warning hidden.
                new FirebaseReporter().report(e, "Exception");
            } catch (Error e) {
                new FirebaseReporter().report(e, "Exception");
            }

        } else if (listeners.setup.activity.useWidthFirst) {
            listeners.setup.warningText.setVisibility(View.VISIBLE);
            if (listeners.setup.activity.isPercentMode) {
                listeners.setup.warningText.setText(listeners.setup.activity.getResources().getString(StringRes.enterPixelWidthMessage));
            } else {
                listeners.setup.warningText.setText(listeners.setup.activity.getResources().getString(StringRes.enterWidthMessage));
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
