// Stand-in for the media picker library's item style. The small stand-in picker draws plain
// cells: it uses the image scale type; the library's drawables, fonts, icons and borders are
// accepted and not drawn.
package style;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * builder ignores its context, and only the scale type, centre-crop by default, is kept and
 * readable through getScaleType.
 */
public class ItemStyle {

    public static Builder builder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;

        public ImageView.ScaleType getScaleType() {
            return scaleType;
        }

        public Builder setScaleType(ImageView.ScaleType scaleType) {
            this.scaleType = scaleType;
            return this;
        }

        public Builder setRounded(boolean rounded) { return this; }
        public Builder setCornerRadius(int radius) { return this; }
        public Builder setTextColors(int normal, int selected) { return this; }
        public Builder setTextSize(int size) { return this; }
        public Builder setFontName(String fontName) { return this; }
        public Builder setGravity(int gravity) { return this; }
        public Builder setViewType(int viewType) { return this; }
        public Builder setAdjustViewBounds(boolean adjust) { return this; }
        public Builder setLoadingImage(String drawableName, int width, int height) { return this; }
        public Builder setErrorImage(String drawableName) { return this; }
        public Builder setBackgroundColors(int normal, int selected) { return this; }
        public Builder setBorderColors(int normal, int selected, int disabled) { return this; }
        public Builder setSelectionIcons(boolean show, String selectedIcon, String unselectedIcon,
                                         int width, int height, int margin, int gravity) { return this; }
        public Builder setOverlayBitmap(int width, int height, int margin, Bitmap bitmap, int gravity, int tint) { return this; }
    }
}
