/*
 * Holds a vehicle together with a label and a count; only code in this package can construct one.
 */
package com.obdaren.mopar.ownersapp.myvehicles;

import com.obdaren.mopar.ownersapp.data.VehicleInfo;

public class ItemRequest {
    public VehicleInfo item;
        public String label;
        public int count;

		ItemRequest(VehicleInfo mItem, String mLabel, int mCount){
			item=mItem;
			label=mLabel;
			count=mCount;
		}
    }
