/*
 * Shows a list of address strings as rows and turns a tap on any row into a call to the listener
 * with that row's text.
 */
package com.obdaren.mopar.ownersapp.common;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Address suggestions of MapSearchBar. A tap on a row hands its address to the listener.
 */
public class AddressAdapter extends ArrayAdapter<String> {

    private ItemSelectedListener listener;

    public AddressAdapter(Context context, int resource, ArrayList<String> results, ItemSelectedListener listener) {
        super(context, resource, results);
        this.listener = listener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // The click listener is set again on every bind, so a recycled row view reports its new
        // position and not the one it first showed.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemSelected(getItem(position));
            }
        });
        return view;
    }

    public interface ItemSelectedListener {
        void onItemSelected(String address);
    }
}
