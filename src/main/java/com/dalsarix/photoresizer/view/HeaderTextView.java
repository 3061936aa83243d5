/*
 * Gives the text view the header font in all three constructors, so it applies whether the view is
 * built in code or inflated from a layout, with or without a style attribute.
 */
package com.dalsarix.photoresizer.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/** A TextView in the app's header font (assets/BebasNeue.otf). */
public class HeaderTextView extends TextView {
    public HeaderTextView(Context context) {
        super(context);
        setTypeface(font(context));
    }

    public HeaderTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(font(context));
    }

    public HeaderTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTypeface(font(context));
    }

    /**
     * Nothing is cached: each call reads the font asset again, once per new view.
     */
    private static Typeface font(Context context) {
        return Typeface.createFromAsset(context.getAssets(), "BebasNeue.otf");
    }
}
