/*
 * Serializable holder for one story: a cover topic plus its ordered topic entries.
 */
package com.obdaren.mopar.ownersapp.heritage;

import java.io.Serializable;
import java.util.ArrayList;

public class HeritageData implements Serializable {
   public HeritageTopic cover;
   public ArrayList<HeritageTopic> entries;
}
