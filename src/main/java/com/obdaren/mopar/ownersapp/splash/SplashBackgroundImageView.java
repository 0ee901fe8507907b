/*
 * An ImageView that reports its current bitmap to a single registered listener. The listener is
 * called each time a drawable is set, and once at registration if a drawable is already showing,
 * so a late listener still sees the current image.
 */
package com.obdaren.mopar.ownersapp.splash;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Splash background image that hands its bitmap to a listener whenever an image is set, and once
 * when the listener is registered if an image is already there. Images that are not bitmaps are
 * reported as null.
 */
public class SplashBackgroundImageView extends ImageView {

    /**
     * Only one listener is held: registering another replaces the first.
     */
    private ImageSetListener listener;

    public SplashBackgroundImageView(Context context) {
        super(context);
    }

    public SplashBackgroundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SplashBackgroundImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnSplashImageSetListener(ImageSetListener listener) {
        this.listener = listener;
        // The callback fires immediately because an image set before registration would otherwise
        // never be reported.
        if (getDrawable() != null) {
            listener.onImageSet(bitmapOf(getDrawable()));
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // super runs first, so getDrawable already returns the new drawable while the listener
        // runs.
        super.setImageDrawable(drawable);
        // The null check also covers ImageView's constructors, which can set a drawable from XML
        // attributes before any listener exists.
        if (listener != null) {
            listener.onImageSet(bitmapOf(drawable));
        }
    }

    /**
     * Only a BitmapDrawable yields a bitmap. A null drawable, a color or a vector drawable gives
     * null.
     */
    private static Bitmap bitmapOf(Drawable drawable) {
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    public interface ImageSetListener {
        void onImageSet(Bitmap bitmap);
    }
}
