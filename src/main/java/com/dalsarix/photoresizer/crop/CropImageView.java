package com.dalsarix.photoresizer.crop;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dalsarix.photoresizer.R;

/** The cropper library's CropImageView, with its (private) image view exposed for the crop scaling. */
public class CropImageView extends com.edmodo.cropper.CropImageView {
    /** The view showing the bitmap: the library's layout id ImageView_image. */
    public final ImageView imageView;

    public CropImageView(Context context) {
        super(context);
        imageView = findViewById(R.id.ImageView_image);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = findViewById(R.id.ImageView_image);
    }
}
