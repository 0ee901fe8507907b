/*
 * Shows history items in a list. Checked items get a HistoryItemView bound to the item, and
 * unchecked items get an empty plain View, so their row has no visible content.
 */
package com.obdaren.mopar.ownersapp.vehiclemaintenance;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.obdaren.vehicleinfo.ram.R;

import java.util.List;

public class HistoryItemAdapter extends ArrayAdapter<HistoryItem> {
  public HistoryItemAdapter(Context context, List<HistoryItem> items) {
    super(context, R.layout.vm_history_item, items);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    HistoryItem item = getItem(position);
    View itemView;
    
    if (!item.isChecked()) {
      itemView = new View(getContext());
    } else {
      HistoryItemView realView;
      
      // A recycled row may be the plain placeholder made for an unchecked item. It is reused only
      // when it really is a HistoryItemView, because casting the placeholder would throw
      // ClassCastException.
      if (convertView == null || !(convertView instanceof HistoryItemView)) {
        realView = (HistoryItemView) View.inflate(getContext(), R.layout.vm_history_item, null);
      } else {
        realView = (HistoryItemView) convertView;
      }
  
      item.deleteObservers();
      realView.setModel(item);
      
      itemView = realView;
    }
    
    return itemView;
  }
}
