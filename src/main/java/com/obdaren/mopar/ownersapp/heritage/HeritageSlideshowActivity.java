package com.obdaren.mopar.ownersapp.heritage;

import android.graphics.Point;
import android.os.Bundle;

import com.obdaren.mopar.ownersapp.common.BaseActivity;

/**
 * Full-screen landscape slideshow of the heritage story loaded by HeritageFragment. The slideshow
 * view closes the activity again when it is built in any other orientation, and without a story
 * there is nothing to show.
 */
public class HeritageSlideshowActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (HeritageFragment.story == null) {
            finish();
            return;
        }
        HeritageSlideshowView slideshowView = new HeritageSlideshowView(this);
        setContentView(slideshowView);
        slideshowView.setPages(this);
    }

    /**
     * The display size in pixels in the current orientation.
     */
    public Point getScreenSize() {
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }
}
