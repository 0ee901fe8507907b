/*
 * A thumbnail whose remove button follows editing state from two paths: setEditing from Editable2,
 * and update when an observed PhotoItem changes, which reads that item's isEditing. showBitmap can
 * fade the image in, and the owner supplies the removal click handler through
 * setRemoveButtonClick. Both child views are looked up by id, so the content of this layout must
 * contain imageView and removeButton.
 */
package com.obdaren.mopar.ownersapp.accidentassistant;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obdaren.vehicleinfo.ram.R;

import java.util.Observable;
import java.util.Observer;

/*
    A thumbnail image with a remove button that is shown while editing
 */
public class ThumbnailView extends RelativeLayout implements Editable2, Observer {

    /**
     * Whether the remove button is showing; only the show and hide helpers set it.
     */
    boolean editing = false;

    public ThumbnailView(Context context) {
        super(context);
    }

    public ThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThumbnailView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void showBitmap(Bitmap bitmap, boolean animate) {

        ImageView imageView = (ImageView)findViewById(R.id.imageView);

        // Fades in from full transparency over 500 ms.
        if (animate) {
            imageView.setAlpha(0.0f);

            imageView.animate().alpha(1.0f).setDuration(500);
        }

        imageView.setImageBitmap(bitmap);
    }

    public void setRemoveButtonClick(OnClickListener listener) {

        findViewById(R.id.removeButton).setOnClickListener(listener);
    }

    /*
        implementation of Observer.update()
        note: this is called by data objects
     */
    @Override
    public void update(Observable observable, Object o) {

        // Only PhotoItem observables are supported; any other Observable throws
        // ClassCastException, and the argument o is not used.
        PhotoItem item = (PhotoItem)observable;

        if (item.isEditing()) {
            showRemoveButton();
        } else {
            hideRemoveButton();
        }
    }

    private void showRemoveButton() {
        findViewById(R.id.removeButton).setVisibility(View.VISIBLE);

        editing = true;
    }

    private void hideRemoveButton() {
        findViewById(R.id.removeButton).setVisibility(View.GONE);

        editing = false;
    }

    /*
        implementation of Editable2.setEditing()
     */
    @Override
    public void setEditing(boolean editing) {

        if (editing) {
            showRemoveButton();
        } else {
            hideRemoveButton();
        }
    }

    /**
     * Marking removal has no visible effect on this view.
     */
    @Override
    public void markRemoved() {

    }

    @Override
    public void unmarkRemoved() {

    }
}
