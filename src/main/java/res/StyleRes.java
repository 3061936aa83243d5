package res;

import com.dalsarix.photoresizer.R;

/** The app's styles by the names the code uses; each constant is the R value of the resource of that name. */
public final class StyleRes {
    private StyleRes() {
    }

    public static final int dialog_animation_fade = R.style.dialog_animation_fade;
    public static final int dialogAnimation = R.style.dialogAnimation;
    public static final int DialogThemeTransparent = R.style.DialogThemeTransparent;
}
