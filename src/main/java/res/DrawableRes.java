package res;

import com.dalsarix.photoresizer.R;

/** The app's drawables by the names the code uses; each constant is the R value of the resource of that name, written in lower case with underscores as file names must be. */
public final class DrawableRes {
    private DrawableRes() {
    }

    public static final int b = R.drawable.b;
    public static final int c = R.drawable.c;
    public static final int cameraIcon = R.drawable.camera_icon;
    public static final int f = R.drawable.f;
    public static final int g = R.drawable.g;
    public static final int h = R.drawable.h;
    public static final int i = R.drawable.i;
    public static final int premiumBackground = R.drawable.premium_background;
    public static final int tabs_background_selected = R.drawable.tabs_background_selected;
    public static final int tabs_background_selected_last = R.drawable.tabs_background_selected_last;
    public static final int tabs_background_selected_middle = R.drawable.tabs_background_selected_middle;
    public static final int tabs_background_selected_partial = R.drawable.tabs_background_selected_partial;
    public static final int tabs_background_unselected = R.drawable.tabs_background_unselected;
    public static final int tabs_background_unselected_first = R.drawable.tabs_background_unselected_first;
}
