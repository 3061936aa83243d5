/*
 * Attaches a focus listener and a text watcher to each size field. Each one receives this object,
 * so all four reach the same InputSetup and activity.
 */
package com.dalsarix.photoresizer.activity;

class Listeners implements Runnable {
    final InputSetup setup;

    Listeners(InputSetup setup) {
        this.setup = setup;
    }

    @Override
    public void run() {
        setup.widthInput.setOnFocusChangeListener(new FirstFocusListener(this));

        setup.heightInput.setOnFocusChangeListener(new SecondFocusListener(this));
        setup.widthInput.addTextChangedListener(new FirstTextWatcher(this));
        setup.heightInput.addTextChangedListener(new SecondTextWatcher(this));
    }
}
