/*
 * Builds a RelativeLayout-based tile that inflates a fixed child layout (main image, text, button,
 * checked mark, overlay and extra image) and lets an ImageTextPresenter drive it through the
 * ImageTextViewInterface setters. The presenter and the Context are held only through weak
 * references, so callbacks and image loads check that they are still alive before using them.
 * Main-image loads share one pattern: the image slot is made visible at once, and the Glide
 * request is posted to the image layout, passes that layout's width and height to override, and
 * runs only while the view is attached. Clicks on the tile, overlay and button, and each Glide
 * success or failure that goes through requestListener, are reported back to the presenter.
 */
package app.imagetext;

import com.bumptech.glide.request.target.Target;
import res.ImageTextIds;
import res.LayoutIds;
import util.ImageUtils;
import com.bumptech.glide.load.DataSource;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.util.Size;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;

import java.lang.ref.WeakReference;

/**
 * Each setter finds its child through findViewById on every call, so the ids in ImageTextIds must
 * exist in the layout inflated by init, and casts such as (TextView) or (ImageView) require the
 * matching widget types there.
 */
public class ImageTextView extends RelativeLayout implements ImageTextViewInterface {

    /**
     * Set by onAttachedToWindow and cleared by onDetachedFromWindow; posted loads check it, so a
     * request that reaches the queue after the view was detached is dropped without notifying the
     * presenter.
     */
    private boolean attached = false;

    /**
     * Raw WeakReferences, so every use casts get() back to Context or ImageTextPresenter and must
     * handle null once the referent has been collected.
     */
    private WeakReference contextRef;
    private WeakReference presenterRef;

    /**
     * Only main-image loads pass this listener; the Glide loads for the button, overlay and extra
     * image bitmaps use none, so their results never reach the presenter.
     */
    private com.bumptech.glide.request.RequestListener requestListener;

    /**
     * The context reference is stored before init runs because init takes its LayoutInflater from
     * contextRef rather than from the parameter. A null presenter is rejected with a
     * RuntimeException before any inflation happens.
     */
    public ImageTextView(Context context, ImageTextPresenter presenterInterface) {
        super(context);
        this.contextRef = new WeakReference(context);
        if(presenterInterface == null) {
            throw new RuntimeException("ImageTextPresenterInterface cannot be null");
        } else {
            presenterRef = new WeakReference(presenterInterface);
        }
        init(context);
    }

    @Override
    public void setTextAllCaps(final boolean allCaps) {
        ((TextView)findViewById(ImageTextIds.textView)).setAllCaps(allCaps);

    }

    /**
     * Loads the bitmap through Glide with default options and no listener; if the Context has been
     * collected the call does nothing.
     */
    @Override
    public void setViewButtonBitmap(final Bitmap bitMap) {
        if(this.contextRef.get() != null) {
            com.bumptech.glide.Glide.with((Context) contextRef.get()).load(bitMap).into(((ImageView) findViewById(ImageTextIds.buttonImage)));
        }
    }

    @Override
    public void setViewPadding(int padding) {
        findViewById(ImageTextIds.container).setPadding(padding, padding, padding, padding);

    }

    @Override
    public void setViewButtonColorFilter(final int color) {
        ((ImageView)findViewById(ImageTextIds.buttonImage)).setColorFilter(color);

    }

    /**
     * Size is written into the existing params object first; addRule then adds the gravity verb to
     * the rules already present, so a later call with ALIGN_PARENT_START after ALIGN_PARENT_END
     * keeps both. Margins are set on the same params object after setLayoutParams, so they apply
     * at the next layout pass.
     */
    @Override
    public void layoutCheckedImage(int width, int height, int margin, int gravity) {
        findViewById(ImageTextIds.checkedImage).getLayoutParams().width = width;
        findViewById(ImageTextIds.checkedImage).getLayoutParams().height = height;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)findViewById(ImageTextIds.checkedImage).getLayoutParams();
        layoutParams.addRule(gravity);
        findViewById(ImageTextIds.checkedImage).setLayoutParams(layoutParams);
        ((ViewGroup.MarginLayoutParams)findViewById(ImageTextIds.checkedImage).getLayoutParams()).setMargins(margin, margin, margin, margin);

    }

    /**
     * addRule only sets the given verb, so rules from setButtonRules or earlier calls stay in
     * effect.
     */
    @Override
    public void setViewButtonGravity(final int rule) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)findViewById(ImageTextIds.buttonImage).getLayoutParams();
        layoutParams.addRule(rule);
        findViewById(ImageTextIds.buttonImage).setLayoutParams(layoutParams);

    }

    @Override
    public void setTextColor(final int color) {
        ((TextView)findViewById(ImageTextIds.textView)).setTextColor(color);

    }

    public void setViewBackgroundColor(int color) {
        this.setBackgroundColor(color);
    }

    @Override
    public void setUnCheckedImageColorFilter(final int color) {
        ((ImageView)findViewById(ImageTextIds.checkedImage)).setColorFilter(color);

    }

    @Override
    public void setImageScaleType(ImageView.ScaleType scaleType) {
        ((ImageView)findViewById(ImageTextIds.mainImage)).setScaleType(scaleType);

    }

    /**
     * Deferred with post so the margins go onto whatever layout params the view holds when the
     * queue reaches this Runnable, which may no longer be the ones init installed once a parent
     * has added the view; the cast requires them to be MarginLayoutParams.
     */
    @Override
    public void setViewMargin(final int margin) {
        this.post (new Runnable() {
                       @Override
                       public void run() {
                           ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams)getLayoutParams();
                           margins.setMargins(margin, margin, margin, margin);
                           setLayoutParams(margins);
                           requestLayout();
                       }
                   }
        );
    }

    /**
     * init installs RelativeLayout.LayoutParams, so getLayoutParams is not null here; the height
     * is written in place without setLayoutParams and takes effect at the next layout pass.
     */
    @Override
    public void setViewDimensionHeight(final int height) {
        getLayoutParams().height = height;

    }

    /**
     * Both verbs are added to the extra image's rules, for example ALIGN_PARENT_TOP with
     * ALIGN_PARENT_END pins it to the top end corner; rules added earlier are kept.
     */
    @Override
    public void setExtraRules(int first, int second) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)findViewById(ImageTextIds.extraImage).getLayoutParams();
        layoutParams.addRule(first);
        layoutParams.addRule(second);
        findViewById(ImageTextIds.extraImage).setLayoutParams(layoutParams);

    }

    /**
     * As with setExtraRules, the two verbs are added on top of the button's existing rules.
     */
    @Override
    public void setButtonRules(int first, int second) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)findViewById(ImageTextIds.buttonImage).getLayoutParams();
        layoutParams.addRule(first);
        layoutParams.addRule(second);
        findViewById(ImageTextIds.buttonImage).setLayoutParams(layoutParams);

    }

    @Override
    public void hideButton() {
        findViewById(ImageTextIds.buttonImage).setVisibility(GONE);

    }

    /**
     * Width and height are written before the Glide load and the rule after it; opacity goes to
     * View.setAlpha, where 0 is invisible and 1 opaque. Visibility of the overlay is left to
     * showOverlay and hideOverlay.
     */
    @Override
    public void setImageBitmapLayout(Bitmap bitmap, int width, int height, int rule, float opacity) {
        findViewById(ImageTextIds.overlayImage).getLayoutParams().width = width;
        findViewById(ImageTextIds.overlayImage).getLayoutParams().height = height;
        if(this.contextRef.get() != null) {
            com.bumptech.glide.Glide.with((Context) contextRef.get()).load(bitmap).into(((ImageView) findViewById(ImageTextIds.overlayImage)));
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)findViewById(ImageTextIds.overlayImage).getLayoutParams();
        layoutParams.addRule(rule);
        findViewById(ImageTextIds.overlayImage).setLayoutParams(layoutParams);
        findViewById(ImageTextIds.overlayImage).setAlpha(opacity);
    }

    @Override
    public void showButton() {
        findViewById(ImageTextIds.buttonImage).setVisibility(VISIBLE);

    }

    @Override
    public void setCheckedImage(int checkedId) {
        ((ImageView)findViewById(ImageTextIds.checkedImage)).setImageResource(checkedId);

    }

    /**
     * Issues the same request as loadResource: a drawable resource id loaded with the AUTOMATIC
     * disk cache strategy, sized to the image layout and reported through requestListener.
     */
    @Override
    public void loadResourceCached(int imageId, int imagePlaceHolder, int errorHolder) {
        if(this.contextRef.get() != null) {
            this.findViewById(ImageTextIds.mainImage).setVisibility(VISIBLE);
            // Posting defers the request, so the width and height handed to override are read from
            // imageLayout when the Runnable runs rather than at call time.
            findViewById(ImageTextIds.imageLayout).post (new Runnable() {
                            public void run() {
                                // Context and attachment are checked again because either may have
                                // changed between posting and running; when the check fails the
                                // load is skipped and requestListener is never called.
                                if (contextRef.get() != null && attached == true) {
                                    com.bumptech.glide.Glide.with((Context) contextRef.get()).load(imageId).placeholder(imagePlaceHolder).error(errorHolder).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).override(findViewById(ImageTextIds.imageLayout).getWidth(), findViewById(ImageTextIds.imageLayout).getHeight()).listener(requestListener).into(((ImageView) findViewById(ImageTextIds.mainImage)));
                                }
                            }
                        }
            );
        }
    }

    /**
     * Restores MATCH_PARENT size and stops any animation started by animateMainImage; the
     * CENTER_IN_PARENT rule added by setImageResourceSized stays on the params.
     */
    @Override
    public void resetMainImage() {
        findViewById(ImageTextIds.mainImage).clearAnimation();
        findViewById(ImageTextIds.mainImage).getLayoutParams().width = LayoutParams.MATCH_PARENT;
        findViewById(ImageTextIds.mainImage).getLayoutParams().height = LayoutParams.MATCH_PARENT;
        findViewById(ImageTextIds.mainImage).invalidate();

    }

    /**
     * Converts dp to pixels with the display density, so 8 dp on a 2.0-density screen becomes a 16
     * px radius. wrapInCardView gives its CardView this id, so calling it first provides a
     * CardView to find.
     */
    @Override
    public void setCardCornerRadiusInDP(float radiusInDP) {
        ((CardView)findViewById(ImageTextIds.cardView)).setRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, radiusInDP, getResources().getDisplayMetrics()));

    }

    @Override
    public void setTextViewGravity(int gravity) {
        ((TextView)findViewById(ImageTextIds.textView)).setGravity(gravity);

    }

    @Override
    public void hideMainImage() {
        findViewById(ImageTextIds.mainImage).setVisibility(GONE);
    }

    /**
     * Shows the text view even if hideText hid it earlier; clearImage relies on this with an empty
     * string.
     */
    @Override
    public void setText2(String text) {
        ((TextView)findViewById(ImageTextIds.textView)).setText(text);
        findViewById(ImageTextIds.textView).setVisibility(VISIBLE);
    }

    @Override
    public void setExtraImageColorFilter(final int color) {
         ((ImageView)findViewById(ImageTextIds.extraImage)).setColorFilter(color);

    }

    /**
     * Sizes are in pixels, for example 48 by 48 for a fixed icon, and the image is centred in its
     * parent; unlike the load methods this sets the resource directly, without Glide or the
     * presenter callback.
     */
    @Override
    public void setImageResourceSized(final int resId, final int width, final int height) {
        findViewById(ImageTextIds.mainImage).getLayoutParams().width = width;
        findViewById(ImageTextIds.mainImage).getLayoutParams().height = height;
        ((ImageView)findViewById(ImageTextIds.mainImage)).setImageResource(resId);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)findViewById(ImageTextIds.mainImage).getLayoutParams();
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        findViewById(ImageTextIds.mainImage).setLayoutParams(layoutParams);

    }

    @Override
    public void animateMainImage(Animation animation) {
        findViewById(ImageTextIds.mainImage).startAnimation(animation);
    }

    /**
     * Visibility is switched synchronously, so the slot is shown with its current content before
     * the posted Glide request starts.
     */
    @Override
    public void loadResource(int imageId, int imagePlaceHolder, int errorHolder) {
        if (this.contextRef.get() != null) {
            this.findViewById(ImageTextIds.mainImage).setVisibility(VISIBLE);
            findViewById(ImageTextIds.imageLayout).post(new Runnable() {
                         @Override
                         public void run() {
                             if (contextRef.get() != null && attached == true) {
                                 com.bumptech.glide.Glide.with((Context) contextRef.get()).load(imageId).placeholder(imagePlaceHolder).error(errorHolder).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).override(findViewById(ImageTextIds.imageLayout).getWidth(), findViewById(ImageTextIds.imageLayout).getHeight()).listener(requestListener).into(((ImageView) findViewById(ImageTextIds.mainImage)));

                             }
                         }
                     }
            );
        }
    }

    @Override
    public void setUnCheckedImage(int unCheckedId) {
        ((ImageView)findViewById(ImageTextIds.checkedImage)).setImageResource(unCheckedId);

    }

    @Override
    public void hideOverlay() {
        findViewById(ImageTextIds.overlayImage).setVisibility(GONE);
    }

    /**
     * Drops the main bitmap and empties the text; through setText2 the text view ends up visible
     * but with no text.
     */
    @Override
    public void clearImage() {
        ((ImageView)findViewById(ImageTextIds.mainImage)).setImageBitmap(null);
        setText2("");
    }

    @Override
    public void showCheckedImage() {
        findViewById(ImageTextIds.checkedImage).setVisibility(VISIBLE);

    }

    @Override
    public void resetTextHeight() {
        findViewById(ImageTextIds.textView).getLayoutParams().height = LayoutParams.MATCH_PARENT;

    }

    @Override
    public void showOverlay() {
        findViewById(ImageTextIds.overlayImage).setVisibility(VISIBLE);
    }

    @Override
    public void setButtonSizeAndMargin(int width, int height, int margin) {
        findViewById(ImageTextIds.buttonImage).getLayoutParams().width = width;
        findViewById(ImageTextIds.buttonImage).getLayoutParams().height = height;
        ((ViewGroup.MarginLayoutParams)findViewById(ImageTextIds.buttonImage).getLayoutParams()).setMargins(margin, margin, margin, margin);

    }

    /**
     * Chooses its path per call: a mime containing video, such as video/mp4, on a device whose
     * manufacturer matches the check gets a thumbnail built synchronously, while other mime types
     * such as image/jpeg, or a device that does not match, go through Glide with the cache choice
     * below.
     */
    @Override
    public void loadMediaUri(final Uri uri, final int imagePlaceHolder, final int errorHolder, final boolean cache, final String mime) {
        if (this.contextRef.get() != null) {
            this.findViewById(ImageTextIds.mainImage).setVisibility(VISIBLE);
            findViewById(ImageTextIds.imageLayout).post (new Runnable() {
                public void run() {
                    if (contextRef.get() != null && attached == true) {
                        // On Huawei devices video thumbnails are built here instead of being loaded through Glide
                        if (Build.MANUFACTURER.toLowerCase().contains("huawei") && mime != null && !mime.equals("") && mime.toLowerCase().contains("video")) {
                            // On API 29 (Q) and later the ContentResolver builds a square 150 dp
                            // thumbnail, and any Exception or Error there is printed and leaves
                            // bitMap null; older releases use ImageUtils.getVideoThumbnail.
                            Bitmap bitMap = null;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                try {
                                    bitMap = ((Context) contextRef.get()).getApplicationContext().getContentResolver().loadThumbnail(uri, new Size(ImageUtils.dpToPx((Context) contextRef.get(), 150), ImageUtils.dpToPx((Context) contextRef.get(), 150)), null);
                                } catch (Exception | Error ex) {
                                    ex.printStackTrace();
                                }
                            } else {
                                bitMap = ImageUtils.getVideoThumbnail((Context) contextRef.get(), uri);
                            }
                            // A null thumbnail falls back to decoding the errorHolder resource, so
                            // the slot still shows the error image.
                            if(bitMap == null) {
                                bitMap = BitmapFactory.decodeResource(((Context) contextRef.get()).getResources(), errorHolder);
                            }
                            ((ImageView)findViewById(ImageTextIds.mainImage)).setImageBitmap(bitMap);
                            // This path bypasses requestListener and reports false to the
                            // presenter in every case, including when a thumbnail was produced.
                            if(presenterRef.get() != null) {
                                ((ImageTextPresenter)presenterRef.get()).onImageLoaded(false);
                            }
                        } else {
                            if (cache) {
                                // cache == true selects DiskCacheStrategy.NONE together with
                                // skipMemoryCache(true). cache == false selects DiskCacheStrategy.AUTOMATIC.
                                com.bumptech.glide.Glide.with((Context) contextRef.get()).load(uri).placeholder(imagePlaceHolder).error(errorHolder).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).override(findViewById(ImageTextIds.imageLayout).getWidth(), findViewById(ImageTextIds.imageLayout).getHeight()).listener(requestListener).into(((ImageView) findViewById(ImageTextIds.mainImage)));
                            } else {
                                com.bumptech.glide.Glide.with((Context) contextRef.get()).load(uri).placeholder(imagePlaceHolder).error(errorHolder).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).override(findViewById(ImageTextIds.imageLayout).getWidth(), findViewById(ImageTextIds.imageLayout).getHeight()).listener(requestListener).into(((ImageView) findViewById(ImageTextIds.mainImage)));
                            }
                        }
                    }
                }
            }
            );
        }
    }

    /**
     * Glide decodes the byte array; placeholder and error resources work as in the other loads,
     * and the result goes through requestListener.
     */
    @Override
    public void loadBytes(final byte[] bytes, int imagePlaceHolder, int errorHolder) {
        if (this.contextRef.get() != null)  {
            this.findViewById(ImageTextIds.mainImage).setVisibility(VISIBLE);
            findViewById(ImageTextIds.imageLayout).post (new Runnable() {
                public void run() {
                    if (contextRef.get() != null && attached == true) {
                        // Byte array loads always use DiskCacheStrategy.NONE, whatever the caller
                        // wants.
                        com.bumptech.glide.Glide.with((Context) contextRef.get()).load(bytes).placeholder(imagePlaceHolder).error(errorHolder).diskCacheStrategy(DiskCacheStrategy.NONE).override(findViewById(ImageTextIds.imageLayout).getWidth(), findViewById(ImageTextIds.imageLayout).getHeight()).listener(requestListener).into(((ImageView) findViewById(ImageTextIds.mainImage)));
                    }
                }
            });
        }
    }

    /**
     * The bitmap is handed to Glide, which sizes it to the image layout's measured dimensions
     * through override.
     */
    @Override
    public void loadBitmap(final Bitmap bitmap, int imagePlaceHolder, int errorHolder) {
        if (this.contextRef.get() != null) {
            this.findViewById(ImageTextIds.mainImage).setVisibility(VISIBLE);
            findViewById(ImageTextIds.imageLayout).post (new Runnable() {
                public void run() {
                    if (contextRef.get() != null && attached == true) {
                        com.bumptech.glide.Glide.with((Context) contextRef.get()).load(bitmap).placeholder(imagePlaceHolder).error(errorHolder).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).override(findViewById(ImageTextIds.imageLayout).getWidth(), findViewById(ImageTextIds.imageLayout).getHeight()).listener(requestListener).into(((ImageView) findViewById(ImageTextIds.mainImage)));
                    }
                }
            });
        }
    }


    /**
     * url is given to Glide as a String model, and success or failure reaches the presenter
     * through requestListener.
     */
    @Override
    public void loadUrl(final String url, int imagePlaceHolder, int errorHolder) {
        if (this.contextRef.get() != null) {
            this.findViewById(ImageTextIds.mainImage).setVisibility(VISIBLE);
            findViewById(ImageTextIds.imageLayout).post (new Runnable() {
                public void run() {
                    if (contextRef.get() != null && attached == true) {
                        com.bumptech.glide.Glide.with((Context) contextRef.get()).load(url).placeholder(imagePlaceHolder).error(errorHolder).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).override(findViewById(ImageTextIds.imageLayout).getWidth(), findViewById(ImageTextIds.imageLayout).getHeight()).listener(requestListener).into(((ImageView) findViewById(ImageTextIds.mainImage)));
                    }
                }
            }
            );
        }
    }


    /**
     * Issues the same request as loadUrl, with the AUTOMATIC disk cache strategy and override to
     * the image layout size.
     */
    @Override
    public void loadPreviewUrl(final String url, int imagePlaceHolder, int errorHolder) {
        if (this.contextRef.get() != null) {
            this.findViewById(ImageTextIds.mainImage).setVisibility(VISIBLE);
            findViewById(ImageTextIds.imageLayout).post (new Runnable() {
                public void run() {
                    if (contextRef.get() != null && attached == true) {
                        com.bumptech.glide.Glide.with((Context) contextRef.get()).load(url).placeholder(imagePlaceHolder).error(errorHolder).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC).override(findViewById(ImageTextIds.imageLayout).getWidth(), findViewById(ImageTextIds.imageLayout).getHeight()).listener(requestListener).into(((ImageView) findViewById(ImageTextIds.mainImage)));

                    }
                }
            }
            );
        }
    }

    /**
     * Sizes are written in place and opacity applied through setAlpha; the extra image becomes
     * visible only through showExtraImage.
     */
    @Override
    public void setExtraBitmap(Bitmap bitmap, int buttonImageWidth, int buttonImageHeight, float opacity) {
        findViewById(ImageTextIds.extraImage).getLayoutParams().width = buttonImageWidth;
        findViewById(ImageTextIds.extraImage).getLayoutParams().height = buttonImageHeight;
        if(this.contextRef.get() != null) {
            com.bumptech.glide.Glide.with((Context) contextRef.get()).load(bitmap).into(((ImageView) findViewById(ImageTextIds.extraImage)));
        }
        findViewById(ImageTextIds.extraImage).setAlpha(opacity);
    }

    @Override
    public void setCheckedImageColorFilter(final int color) {
        ((ImageView)findViewById(ImageTextIds.checkedImage)).setColorFilter(color);
    }

    /**
     * Runs the animation on the checkedLayout view, not on checkedImage itself.
     */
    @Override
    public void animateCheckedImage(Animation myFadeInAnimation) {
        findViewById(ImageTextIds.checkedLayout).startAnimation(myFadeInAnimation);
    }

    @Override
    public void animateText(Animation myFadeInAnimation) {
        findViewById(ImageTextIds.textView).startAnimation(myFadeInAnimation);
    }

    @Override
    public void setViewBackgroundDrawable(GradientDrawable gradientDrawable) {
       this.setBackground(gradientDrawable);
    }

    @Override
    public void setExtraImageGravity(int rule) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)findViewById(ImageTextIds.extraImage).getLayoutParams();
        layoutParams.addRule(rule);
        findViewById(ImageTextIds.extraImage).setLayoutParams(layoutParams);
    }

    @Override
    public void setViewDimensionWidth(final int width) {
        getLayoutParams().width = width;
    }

    @Override
    public void showExtraImage() {
        findViewById(ImageTextIds.extraImage).setVisibility(VISIBLE);
    }

    @Override
    public void hideText() {
        findViewById(ImageTextIds.textView).setVisibility(GONE);
    }

    @Override
    public void animateLayout(Animation myFadeInAnimation) {
        findViewById(ImageTextIds.imageLayout).startAnimation(myFadeInAnimation);
    }

    @Override
    public void setTextFont(Typeface typeface) {
        ((TextView)findViewById(ImageTextIds.textView)).setTypeface(typeface);
     }

    /**
     * Uses dip rather than sp, so the size follows screen density but not the user's font scale;
     * 14 on a 2.0-density screen gives 28 px.
     */
    @Override
    public void setTextSize(int textSize) {
        ((TextView)findViewById(ImageTextIds.textView)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
    }

    /**
     * After the normal measure pass the view only requests a redraw; invalidate does not request
     * another layout, so this does not cause a measure loop.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure( widthMeasureSpec, heightMeasureSpec);
        invalidate();
    }

    /**
     * Clearing the flag stops Runnables still queued by the load methods from starting Glide
     * requests on a detached view.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
    }

    /**
     * Setting the flag lets queued loads proceed once the view is in a window.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
    }

    /**
     * Runs once from the constructor after contextRef is set: it fixes MATCH_PARENT params,
     * inflates the child layout into this view, wires the click listeners and builds
     * requestListener, all of which the setters and loads depend on.
     */
    public void init(final Context context) {
        this.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The string is the value of Context.LAYOUT_INFLATER_SERVICE; the Context is still
        // strongly reachable here through the constructor argument, so get() does not return null.
        LayoutInflater lInflater = (LayoutInflater)((Context) contextRef.get()).getSystemService("layout_inflater");
        // attachToRoot true makes the inflated views children of this layout, which is why every
        // setter can reach them with findViewById on this.
        lInflater.inflate(LayoutIds.imageTextLayout, this, true);
        // Taps on the tile that no child consumes go to onViewClick; the overlay and the button
        // have their own listeners and report separately.
        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                        if(presenterRef.get() != null) {
                            ((ImageTextPresenter)presenterRef.get()).onViewClick();
                        }
            }
        });
        this.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if(presenterRef.get() != null) {
                    ((ImageTextPresenter)presenterRef.get()).onViewLongClick();
                }
                // Returning true consumes the long press, so no ordinary click is delivered after
                // it.
                return true;
            }
        });

        // A listener on the overlay makes it consume its own taps, so tapping it calls
        // onOverlayClick and not onViewClick.
        this.findViewById(ImageTextIds.overlayImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(presenterRef.get() != null) {
                    ((ImageTextPresenter)presenterRef.get()).onOverlayClick();
                }
            }
        });

        this.findViewById(ImageTextIds.overlayImage).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if(presenterRef.get() != null) {
                    ((ImageTextPresenter)presenterRef.get()).onOverlayLongClick();
                }
                return true;
            }
        });

        this.findViewById(ImageTextIds.buttonImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(presenterRef.get() != null) {
                    ((ImageTextPresenter)presenterRef.get()).onButtonClick();
                }
            }
        });

        // This listener is created at the end of init, before any posted load can run. Every load
        // that passes listener(requestListener) reports its result through it.
        requestListener = new com.bumptech.glide.request.RequestListener() {

                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                        if(presenterRef.get() != null) {
                            ((ImageTextPresenter)presenterRef.get()).onImageLoaded(false);
                        }
                        // Returning false lets Glide go on to show the error drawable in the
                        // ImageView.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                        // The cast relies on each request using this listener loading a Drawable,
                        // which is what Glide.with(...).load(...) produces by default.
                        return onImageReady((Drawable) resource, model, target, dataSource, isFirstResource);
                    }

                    public boolean onImageReady(Drawable resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                        if(presenterRef.get() != null) {
                            ((ImageTextPresenter)presenterRef.get()).onImageLoaded(true);
                        }
                        // Returning false lets Glide set the drawable into the target itself.
                        return false;
                    }
            };
    }

    /**
     * Moves the first child of container into a new CardView with 2 dp margins (4 px at density
     * 2.0) and appends the card to container, so any other children of container end up ahead of
     * it.
     */
    @Override
    public void wrapInCardView() {
        if(contextRef != null && contextRef.get() != null) {
            int marge = ImageUtils.dpToPx((Context) contextRef.get(), 2);
            CardView cardView = new CardView((Context) contextRef.get());
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            layoutParams.setMargins(marge, marge, marge, marge);
            cardView.setLayoutParams(layoutParams);
            cardView.setId(ImageTextIds.cardView);
            RelativeLayout relativeLayout = findViewById(ImageTextIds.container);
            View v = relativeLayout.getChildAt(0);
            // The child is removed from container before being added to the card because a View
            // may have only one parent, and addView throws IllegalStateException otherwise.
            relativeLayout.removeView(v);
            relativeLayout.addView(cardView);
            cardView.addView(v);
        }
    }


}
