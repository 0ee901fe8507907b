/*
 * Binds PhotoItem objects to rows that show a thumbnail and a remove button. Rows whose view
 * implements Observer also follow later changes to their item. In every case the bitmap loads
 * asynchronously through ThumbnailLoader, and the remove button takes the item's listener.
 */
package com.obdaren.mopar.ownersapp.accidentassistant;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.obdaren.vehicleinfo.ram.R;

import java.util.List;
import java.util.Observer;

public class PhotoListAdapter extends ArrayAdapter<PhotoItem> {
    int layoutResource;

    public PhotoListAdapter(Context context, int layoutResource, List<PhotoItem> items) {
        super(context, layoutResource, items);
        this.layoutResource = layoutResource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        @SuppressWarnings("UnnecessaryLocalVariable")
        final PhotoItem photoItem = getItem(position);

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(
                    layoutResource, parent, false);
        }

        // Detaching the view from the photo it showed before and clearing this item's observers
        // leaves one observer per item, so a recycled view stops following the previous photo.
        if (convertView instanceof Observer) {
            for (int i = 0; i < getCount(); i++) {
                getItem(i).deleteObserver((Observer)convertView);
            }
        }
        // This runs even when the view is not an Observer, so binding a plain view also drops any
        // view that was following this item.
        photoItem.deleteObservers();

        // Only views that implement Observer are attached and refreshed; other layouts show just
        // the image and the button.
        if (convertView instanceof Observer) {
            Observer observer = (Observer)convertView;
            photoItem.addObserver(observer);
            observer.update(photoItem, null);
        }

        final ImageView imageView = (ImageView)convertView.findViewById(R.id.imageView);
        View removeButton = convertView.findViewById(R.id.removeButton);

        // The item is stored as a keyed tag so the callback below can tell whether this recycled
        // view still shows the same item when the bitmap arrives.
        imageView.setTag(R.id.imageView, photoItem);
        ThumbnailLoader.load(getContext(), photoItem.getPhotoUri(), new ThumbnailLoader.BitmapCallback() {
            @Override
            public void onBitmap(Bitmap bitmap) {
                // If the view was rebound before the load finished, the stale bitmap is dropped
                // instead of overwriting the newer photo.
                if (imageView.getTag(R.id.imageView) != photoItem) {
                    return;
                }
                if (bitmap == null) {
                    imageView.setVisibility(View.GONE);
                } else {
                    imageView.setVisibility(View.VISIBLE);
                    // The image starts transparent and fades to full opacity over 500 ms once the
                    // bitmap is set.
                    imageView.setAlpha(0.0f);
                    imageView.animate().alpha(1.0f).setDuration(500);
                    imageView.setImageBitmap(bitmap);
                }
            }
        });

        // A null listener from the item leaves the button with no click action.
        removeButton.setOnClickListener(photoItem.getRemoveListener());

        return convertView;
    }
}
