/*
 * Exposes the colour resource ids as static int fields under fixed names, sorted alphabetically
 * ignoring case.
 */
package res;

import com.dalsarix.photoresizer.R;

/** The app's colours by the names the code uses; each constant is the R value of the resource of that name. */
public final class ColorRes {
    /**
     * The private constructor allows no instances; the class only holds static fields.
     */
    private ColorRes() {
    }

    /**
     * Each field's name matches its colour resource exactly, unlike some entries in AnimRes and
     * DrawableRes, so a renamed or removed colour fails the build at its own field.
     */
    public static final int accentColor = R.color.accentColor;
    public static final int background_main = R.color.background_main;
    public static final int backgroundColor = R.color.backgroundColor;
    public static final int bar_color = R.color.bar_color;
    public static final int d = R.color.d;
    public static final int green_1 = R.color.green_1;
    public static final int green_5 = R.color.green_5;
    public static final int h = R.color.h;
    public static final int headerCheck = R.color.headerCheck;
    public static final int headerDoneIcon = R.color.headerDoneIcon;
    public static final int headerMessage = R.color.headerMessage;
    public static final int i = R.color.i;
    public static final int l = R.color.l;
    public static final int m = R.color.m;
    public static final int panel = R.color.panel;
    public static final int primaryColor = R.color.primaryColor;
    public static final int selectionBox = R.color.selectionBox;
    public static final int systemBarColor = R.color.systemBarColor;
    public static final int textColor = R.color.textColor;
}
