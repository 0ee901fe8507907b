/*
 * Observable holder for one list row's tag, checked flag and three click listeners. Every setter
 * stores its value and then notifies observers, so a bound view can refresh on any change.
 */
package com.obdaren.mopar.ownersapp.accidentassistant;

import android.view.View;

import java.util.Observable;

public class RowState extends Observable {

	private Object tag;
	private boolean checked;
	/**
	 * Stored as given, possibly null; this class never invokes them.
	 */
	private View.OnClickListener selectClickListener, editClickListener, removeClickListener;

	@SuppressWarnings("unused")
	public boolean isChecked() {
		return checked;
	}

	@SuppressWarnings("unused")
	public Object getTag() {
		return tag;
	}

	@SuppressWarnings("unused")
	public View.OnClickListener getSelectClickListener() {
		return selectClickListener;
	}

	public View.OnClickListener getEditClickListener() {
		return editClickListener;
	}

	public View.OnClickListener getRemoveClickListener() {
		return removeClickListener;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
		this.notifyChanged();
	}

	@SuppressWarnings("unused")
	public void setTag(Object tag) {
		this.tag = tag;
		this.notifyChanged();
	}

	public void setSelectClickListener(View.OnClickListener selectClickListener) {
		this.selectClickListener = selectClickListener;
		this.notifyChanged();
	}

	public void setEditClickListener(View.OnClickListener editClickListener) {
		this.editClickListener = editClickListener;
		this.notifyChanged();
	}

	public void setRemoveClickListener(View.OnClickListener removeClickListener) {
		this.removeClickListener = removeClickListener;
		this.notifyChanged();
	}

	/**
	 * setChanged must come before notifyObservers, otherwise Observable skips notification;
	 * notifyObservers then clears the flag, so each setter triggers one round of notification.
	 */
	private void notifyChanged() {
		this.setChanged();
		this.notifyObservers();
	}
}
