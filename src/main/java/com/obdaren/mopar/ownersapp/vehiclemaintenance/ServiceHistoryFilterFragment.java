/*
 * Screen for choosing which service-history entries to show. It builds one FilterItem for recent,
 * one for upcoming and one for each registered FilterCategory, ticks them from the incoming
 * FilterArgs, and wires a banner whose title slot cancels and whose subtitle slot applies. Apply
 * gathers the ticked items into a new FilterArgs under the result key and hands it to
 * forwardSaveState, while cancel hands over null. The apply action starts disabled and is switched
 * on only after a row click leaves at least one item ticked. The clear button unticks every item
 * and disables apply again.
 */
package com.obdaren.mopar.ownersapp.vehiclemaintenance;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdaren.mopar.ownersapp.MainAct;
import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.accidentassistant.AccidentBannerController;
import com.obdaren.mopar.ownersapp.accidentassistant.AdapterContainer;
import com.obdaren.mopar.ownersapp.accidentassistant.ParentForwardingFragment;
import com.obdaren.vehicleinfo.ram.R;

import java.util.ArrayList;
import java.util.List;

public class ServiceHistoryFilterFragment extends ParentForwardingFragment {
  private AdapterContainer itemsView;
  private List<FilterItem> filterItems;
  private AccidentBannerController filterDialog;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.vm_history_filters_fragment, container, false);

    ViewGroup itemsContainer = (ViewGroup) view.findViewById(R.id.itemsLayout);
    itemsView = new AdapterContainer(itemsContainer);

    // populateFilters can run before setupFilterDialog because the row listeners read filterDialog
    // only when a row is clicked.
    populateFilters();
    setupFilterDialog();
    setupClearButton(view);
    
    return view;
  }
  
  private void populateFilters() {
    FilterCategory[] categories = FilterCategory.getAll();
    FilterArgs filterArgs = loadFilterArgs();
    filterItems = new ArrayList<FilterItem>();
    
    FilterItem recent = new FilterItem();
    
    recent.setChecked(filterArgs.includeRecent);
    recent.setRecent(true);
    
    bindFilterItem(recent);
    
    filterItems.add(recent);
    
    FilterItem upcoming = new FilterItem();
    
    upcoming.setChecked(filterArgs.includeUpcoming);
    upcoming.setUpcoming(true);
    
    bindFilterItem(upcoming);
    
    filterItems.add(upcoming);
    
    for (int i = 0; i < categories.length; i++) {
      FilterItem item = new FilterItem();
      
      // List.contains matches by FilterCategory's equals, so a category is ticked only if an equal
      // one is in the passed list.
      item.setChecked(filterArgs.categories.contains(categories[i]));
      item.setCategory(categories[i]);
      
      bindFilterItem(item);
      
      filterItems.add(item);
    }
    
    FilterItemAdapter adapter = new FilterItemAdapter(getHostActivity(), filterItems);
    itemsView.setAdapter(adapter);
  }

  private FilterArgs loadFilterArgs() {
    Bundle extras = getArguments();

    FilterArgs filterArgs;

    // With no passed arguments every option starts ticked: both flags are true and every
    // registered category is listed.
    if (extras != null && extras.containsKey("filterArgs")) {
      filterArgs = (FilterArgs) extras.getSerializable("filterArgs");
    } else {
      filterArgs = new FilterArgs();
      filterArgs.includeRecent = true;
      filterArgs.includeUpcoming = true;
      FilterCategory[] cats = FilterCategory.getAll();
      filterArgs.categories = new ArrayList<FilterCategory>();
      for (int i = 0; i < cats.length; i++) {
        filterArgs.categories.add(cats[i]);
      }
    }
    return filterArgs;
  }

  private void bindFilterItem(final FilterItem item) {
    item.setClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        item.setChecked(!item.getChecked());
      
        boolean anyChecked = false;
        for(FilterItem fi : filterItems) {
          if (fi.getChecked()) {
            anyChecked = true;
            break;
          }
        }
        // Apply stays enabled only while at least one row, whether recent, upcoming or a category,
        // is ticked.
        filterDialog.setSubtitleEnabled(anyChecked);
      }
    });
  }
  
  private void setupFilterDialog() {
    // The cast requires the host activity to be a MainAct.
    filterDialog = new AccidentBannerController((MainAct)getHostActivity());

    filterDialog.showStatus(R.string.Vehicle_Maintenance_Content_Filters_Title);
    filterDialog.showTitle(R.string.Vehicle_Maintenance_Content_Filters_Cancel);
    filterDialog.showSubtitle(R.string.Vehicle_Maintenance_Content_Filters_Apply);

    filterDialog.setTitleClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        MoparApp.getInstance().subscribePushChannel("User_Filter_Cancelled");
        forwardSaveState(null);
      }
    });

    filterDialog.setSubtitleClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        MoparApp.getInstance().subscribePushChannel("User_Filter_Set");
        
        Bundle extras = new Bundle();
        
        FilterArgs result = new FilterArgs();
        result.categories = new ArrayList<FilterCategory>();
        
        // Recent and upcoming rows set their flag from their tick, and every other row is a
        // category that is added only when ticked. Example: recent ticked, upcoming not, and only
        // the second of three categories ticked gives includeRecent true, includeUpcoming false
        // and a one-item category list.
        for (FilterItem fi : filterItems) {
          if (fi.getRecent()) {
            result.includeRecent = fi.getChecked();
            continue;
          } 
          if (fi.getUpcoming()) {
            result.includeUpcoming = fi.getChecked();
            continue;
          }

          if (fi.getChecked()) {
            result.categories.add(fi.getCategory());
          }
        }
        
        extras.putSerializable("result", result);
        
        forwardSaveState(extras);
      }
    });

    filterDialog.setSubtitleEnabled(false);
  }
  
  private void setupClearButton(View view) {
    view.findViewById(R.id.clearButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // setChecked notifies each item's observers, so the bound rows redraw unticked.
        for(FilterItem fi : filterItems) {
          fi.setChecked(false);
        }
        
        filterDialog.setSubtitleEnabled(false);
      }
    });
  }
}
