/*
 * Gives every subclass one visibility test to call before touching views from callbacks, which can
 * arrive after the fragment has been removed.
 */
package com.obdaren.mopar.ownersapp;

import android.support.v4.app.Fragment;

/**
 * Base of fragments that update their views only while they are on screen.
 */
public class BaseFragment extends Fragment {

    /**
     * True while the fragment is added to its activity and visible, the same check the other
     * fragments make with isAdded() and isVisible().
     */
    public boolean isFragmentVisible() {
        return isAdded() && isVisible();
    }
}
