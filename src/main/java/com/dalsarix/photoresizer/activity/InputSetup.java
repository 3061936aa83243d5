package com.dalsarix.photoresizer.activity;

import android.widget.EditText;
import android.widget.TextView;

/**
 * Bundles the two size fields, the result labels, the warning label and the single-image flag for the
 * listener classes. run() posts the wiring onto the height field's queue, so listeners attach
 * after the current UI work finishes.
 */
class InputSetup implements Runnable {
    final EditText heightInput;
    final EditText widthInput;
    final boolean isSingleImage;
    final TextView widthResultText;
    final TextView heightResultText;
    final PhotoResizerActivity activity;
    final TextView warningText;
    InputSetup(PhotoResizerActivity activity,EditText heightInput, EditText widthInput, boolean isSingleImage, TextView warningText, TextView widthResultText, TextView heightResultText) {
        this.heightInput = heightInput;
        this.widthInput = widthInput;
        this.isSingleImage = isSingleImage;
        this.activity = activity;
        this.warningText = warningText;
        this.widthResultText = widthResultText;
        this.heightResultText = heightResultText;
    }
    @Override
    public void run(){
        heightInput.post(new Listeners(this));
    }
}
