/*
 * Supplies FilterItemView rows for the filter list, reusing a recycled view when the list passes
 * one back.
 */
package com.obdaren.mopar.ownersapp.vehiclemaintenance;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.obdaren.vehicleinfo.ram.R;

import java.util.List;

public class FilterItemAdapter extends ArrayAdapter<FilterItem> {
  public FilterItemAdapter(Context context, List<FilterItem> items) {
    super(context, R.layout.vm_filter_item, items);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    FilterItemView itemView = (FilterItemView)convertView;
    FilterItem item = getItem(position);
    
    if (itemView == null) {
      itemView = (FilterItemView) View.inflate(getContext(), R.layout.vm_filter_item, null);
    }
    
    // Dropping every observer the item already has stops it from still updating a view that was
    // bound to it earlier and now shows another row.
    item.deleteObservers();
    itemView.setModel(item);
    
    return itemView;
  }
}
