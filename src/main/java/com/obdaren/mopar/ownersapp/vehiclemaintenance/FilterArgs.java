/*
 * Serializable filter choice that travels in a Bundle: two flags plus the categories to show.
 */
package com.obdaren.mopar.ownersapp.vehiclemaintenance;

import java.io.Serializable;
import java.util.ArrayList;

public class FilterArgs implements Serializable {
  public boolean includeRecent;

  public boolean includeUpcoming;
  
  public ArrayList<FilterCategory> categories;
}
