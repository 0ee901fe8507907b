/*
 * Reuses HeritageFragment's static story, loading it and its titles here only while it is still
 * null. It then hands the activity to a freshly built slideshow view.
 */
package com.obdaren.mopar.ownersapp.heritage;

import android.graphics.Point;
import android.os.Bundle;

import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.common.BaseActivity;

/**
 * Full-screen landscape slideshow of the heritage story, loaded as HeritageFragment loads it for
 * the active vehicle's brand when that screen has not. The slideshow view closes the activity
 * again when it is built in any other orientation, and without a story there is nothing to show.
 */
public class HeritageSlideshowActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (HeritageFragment.story == null) {
            MoparApp app = (MoparApp) getApplication();
            // Needs an active vehicle, because its brand picks the story.
            HeritageFragment.loadStory(app.getActiveVehicle().brand, app);
            if (HeritageFragment.story == null) {
                finish();
                return;
            }
            // Runs only after a fresh load. When the story was already there, its titles are left
            // as they are.
            HeritageFragment.loadTitles();
        }
        HeritageSlideshowView slideshowView = new HeritageSlideshowView(this);
        setContentView(slideshowView);
        // Called after setContentView, once the view already belongs to this activity's window.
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
