/*
 * Binds ListItemModel objects to row views that observe them, so later setter calls on a model
 * redraw its row. The layout's root view must implement Observer, because both recycled and newly
 * inflated views are cast to it.
 */
package com.obdaren.mopar.ownersapp.accidentassistant;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;
import java.util.Observer;

public class ListItemAdapter extends ArrayAdapter<ListItemModel> {
    int layoutResource;

    public ListItemAdapter(Context context, int layoutResource, List<ListItemModel> items) {
        super(context, layoutResource, items);
        this.layoutResource = layoutResource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        @SuppressWarnings("UnnecessaryLocalVariable")
        ListItemModel model = getItem(position);
        Observer observer = (Observer)convertView;

        if (observer == null) {
            View newView = LayoutInflater.from(getContext()).inflate(
                    layoutResource, parent, false);
            observer = (Observer)newView;
        }

        // Removing this view from every item stops it following the model it showed before it was
        // recycled. Clearing this model's observers drops any other view still bound to it, and
        // the update call then draws the current state at once.
        for (int i = 0; i < getCount(); i++) {
            getItem(i).deleteObserver(observer);
        }
        model.deleteObservers();
        model.addObserver(observer);
        observer.update(model, null);

        return (View)observer;
    }
}
