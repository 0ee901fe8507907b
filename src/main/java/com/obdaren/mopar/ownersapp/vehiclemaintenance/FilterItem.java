/*
 * Observable model for one row of the filter list, which is either the recent entry, the upcoming
 * entry or a category. Each setter notifies observers so that a bound view can redraw.
 */
package com.obdaren.mopar.ownersapp.vehiclemaintenance;

import android.view.View;

import java.util.Observable;

public class FilterItem extends Observable {
  private boolean recent;
  private boolean upcoming;

  private FilterCategory category;
  
  private boolean checked;
  
  private View.OnClickListener clickListener;
  
  public boolean getRecent() {
    return recent;
  }
  
  public void setRecent(boolean value) {
    recent = value;
    notifyChanged();
  }

  public boolean getUpcoming() {
    return upcoming;
  }
  
  public void setUpcoming(boolean value) {
    upcoming = value;
    notifyChanged();
  }

  public FilterCategory getCategory() {
    return category;
  }
  
  public void setCategory(FilterCategory value) {
    category = value;
    notifyChanged();
  }

  public boolean getChecked() {
    return checked;
  }
  
  public void setChecked(boolean value) {
    checked = value;
    notifyChanged();
  }

  public View.OnClickListener getClickListener() {
    return clickListener;
  }
  
  public void setClickListener(View.OnClickListener listener) {
    clickListener = listener;
    notifyChanged();
  }
 
  /**
   * setChanged must come before notifyObservers, or Observable skips the notification. Observers
   * run on every set, even when the value is unchanged, and they receive a null argument.
   */
  private void notifyChanged() {
    super.setChanged();
    super.notifyObservers();
  }
}
