package listeners;

import android.graphics.Bitmap;

/** Receives the bitmap CropActivity cropped for the photo at the given position. */
public interface CropListener {
    void onImageCropped(Bitmap bitmap, int position);
}
