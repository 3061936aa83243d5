package res;

import com.dalsarix.photoresizer.R;

/** The app's animations by the names the code uses; each constant is the R value of the resource of that name, written in lower case with underscores as file names must be. */
public final class AnimRes {
    private AnimRes() {
    }

    public static final int enterAnimation = R.anim.enter_animation;
    public static final int slide_in_up = R.anim.slide_in_up;
    public static final int slide_out_down = R.anim.slide_out_down;
}
