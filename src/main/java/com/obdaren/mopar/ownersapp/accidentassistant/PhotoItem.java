/*
 * Observable model of one photo in an editable list: its URI, an editing flag and a remove-button
 * listener. Each setter sets the changed flag and notifies observers at once, so a view bound by
 * PhotoListAdapter redraws on every change.
 */
package com.obdaren.mopar.ownersapp.accidentassistant;

import android.net.Uri;
import android.view.View;

import java.util.Observable;

public class PhotoItem extends Observable implements Editable2 {
    private Uri photoUri;
    private boolean editing;
    private View.OnClickListener removeListener;

    public Uri getPhotoUri() {
        return photoUri;
    }

    public boolean isEditing() {
        return editing;
    }

    public View.OnClickListener getRemoveListener() {
        return removeListener;
    }

    public void setPhotoUri(Uri photoUri) {
        this.photoUri = photoUri;
        notifyChanged();
    }

    /**
     * This is the Editable2 method, and it notifies observers like the other setters.
     */
    @Override
    public void setEditing(boolean isEditing) {
        this.editing = isEditing;
        notifyChanged();
    }

    public void setRemoveListener(View.OnClickListener removeListener) {
        this.removeListener = removeListener;
        notifyChanged();
    }

    @Override
    public void markRemoved() {
    }

    @Override
    public void unmarkRemoved() {
    }

    private void notifyChanged() {
        setChanged();
        notifyObservers();
    }
}
