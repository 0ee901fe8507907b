/*
 * Mirrors an Adapter's items into a ViewGroup without recycling. Every data change removes all
 * child views and builds one fresh view per position, and invalidation just empties the container.
 * setAdapter moves the observer from the old adapter to the new one and rebuilds at once.
 */
package com.obdaren.mopar.ownersapp.accidentassistant;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

public class AdapterContainer {

	protected ViewGroup container;
	protected Adapter adapter;
	protected DataSetObserver observer;

	public AdapterContainer(ViewGroup container) {
		this.container = container;
		this.createObserver();
	}

	/**
	 * Called from the constructor, so the observer exists before any setAdapter call.
	 */
	protected final void createObserver() {
		this.observer = new DataSetObserver() {
			@Override
			public void onChanged() {
				super.onChanged();
				rebuildViews();
			}

			@Override
			public void onInvalidated() {
				super.onInvalidated();
				clearViews();
			}
		};
	}

	protected void rebuildViews() {
		clearViews();

		if (adapter != null) {
			int count = adapter.getCount();

			for (int position = 0; position < count; position++) {
				View view = adapter.getView(position, null, null);
				container.addView(view);
			}
		}
	}

	protected void clearViews() {
		container.removeAllViews();
	}

	public final void setAdapter(Adapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}

		this.adapter = adapter;

		if (this.adapter != null) {
			this.adapter.registerDataSetObserver(observer);
		}

		this.rebuildViews();
	}
}
