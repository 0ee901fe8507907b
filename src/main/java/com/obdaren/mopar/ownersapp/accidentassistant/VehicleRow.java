/*
 * Observable model for one vehicle row: the vehicle object, selected and expanded flags, and click
 * listeners keyed by view id. Each setter notifies observers after storing its value.
 */
package com.obdaren.mopar.ownersapp.accidentassistant;

import android.util.SparseArray;
import android.view.View;

import java.util.Observable;

public class VehicleRow extends Observable {

	private Object vehicle;
	private boolean selected, expanded;
	private SparseArray<View.OnClickListener> clickListeners;

	@SuppressWarnings("unused")
	public boolean isExpanded() {
		return expanded;
	}

	@SuppressWarnings("unused")
	public boolean isSelected() {
		return selected;
	}

	public Object getVehicle() {
		return vehicle;
	}

	@SuppressWarnings("unused")
	public SparseArray<View.OnClickListener> getClickListeners() {
		return clickListeners;
	}

	@SuppressWarnings("unused")
	public void setExpanded(boolean expanded) {
		this.expanded = expanded;

		// Expanding clears the selection, so a row in edit mode is never left selected; collapsing
		// leaves the selected flag as it was.
		if (expanded) {
			this.selected = false;
		}

		this.notifyChanged();
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
		this.notifyChanged();
	}

	public void setVehicle(Object vehicle) {
		this.vehicle = vehicle;
		this.notifyChanged();
	}

	public void setClickListeners(SparseArray<View.OnClickListener> clickListeners) {
		this.clickListeners = clickListeners;
		this.notifyChanged();
	}

	/**
	 * setChanged must come first, or notifyObservers does nothing.
	 */
	private void notifyChanged() {
		this.setChanged();
		this.notifyObservers();
	}
}
