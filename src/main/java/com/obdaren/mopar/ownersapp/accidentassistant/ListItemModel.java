/*
 * Holds the title, subtitle, detail, image, two click listeners and enabled flag for one list row,
 * and tells its Observable observers each time any of them changes. Observers are notified
 * synchronously on the thread that calls the setter, with a null argument, so views bound by
 * ListItemAdapter redraw from the getters.
 */
package com.obdaren.mopar.ownersapp.accidentassistant;

import android.view.View;

import java.util.Observable;

public class ListItemModel extends Observable {
    private String title;
    private String subtitle;
    private String detail;
    private int imageResId;
    private View.OnClickListener primaryClickListener;
    private View.OnClickListener secondaryClickListener;
    /**
     * Stays false until setEnabled is called.
     */
    private boolean enabled;

    //region Public getter methods

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getDetail() {
        return detail;
    }

    public int getImageResId() {
        return imageResId;
    }

    public View.OnClickListener getPrimaryClickListener() {
        return primaryClickListener;
    }


    public View.OnClickListener getSecondaryClickListener() {
        return secondaryClickListener;
    }

    public boolean isEnabled() {
        return enabled;
    }

    //endregion

    //region Public setter methods

    public void setTitle(String title) {
        // Each setter fires its own notification, so setting three fields in a row redraws an
        // observer three times.
        this.title = title;
        notifyChanged();
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
        notifyChanged();
    }

    public void setDetail(String detail) {
        this.detail = detail;
        notifyChanged();
    }

    public void setImageResId(int imageResId) {
        this.imageResId = imageResId;
        notifyChanged();
    }

    public void setPrimaryClickListener(View.OnClickListener primaryClickListener) {
        this.primaryClickListener = primaryClickListener;
        notifyChanged();
    }

    public void setSecondaryClickListener(View.OnClickListener secondaryClickListener) {
        this.secondaryClickListener = secondaryClickListener;
        notifyChanged();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        notifyChanged();
    }

    //endregion

    private void notifyChanged() {
        // notifyObservers does nothing unless setChanged ran first, and it clears the changed flag
        // again after notifying.
        setChanged();
        notifyObservers();
    }
}
