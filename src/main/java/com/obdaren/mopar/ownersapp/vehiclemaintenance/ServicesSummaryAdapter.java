/*
 * Adapts a list of strings to a list view, one TextView row per string. getView reuses a recycled
 * view when it gets one and otherwise inflates the row layout, whose root must be a TextView.
 */
package com.obdaren.mopar.ownersapp.vehiclemaintenance;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obdaren.vehicleinfo.ram.R;

import java.util.List;

public class ServicesSummaryAdapter extends ArrayAdapter<String> {

    public ServicesSummaryAdapter(Context context, List<String> items) {
        super(context, R.layout.vm_record_service, items);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        String item = getItem(position);

        TextView textView = (TextView) view;
        if (textView == null) {
            // Inflated without a parent, so the row takes default layout params from the list.
            textView = (TextView) View.inflate(getContext(), R.layout.vm_record_service, null);
        }

        textView.setText(item);

        return textView;
    }
}
