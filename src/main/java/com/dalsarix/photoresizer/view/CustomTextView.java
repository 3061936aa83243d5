/*
 * Gives the text view the shared text font in all three constructors, so code-built and
 * layout-inflated instances both get it.
 */
package com.dalsarix.photoresizer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import dialogs.DialogHelper;

/** A TextView in the app's text font (assets/segoeui.ttf). */
public class CustomTextView extends TextView {
    public CustomTextView(Context context) {
        super(context);
        // Each instance gets its own Typeface, since getTypeface builds one from the asset on
        // every call.
        setTypeface(DialogHelper.getTypeface(context));
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(DialogHelper.getTypeface(context));
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTypeface(DialogHelper.getTypeface(context));
    }
}
