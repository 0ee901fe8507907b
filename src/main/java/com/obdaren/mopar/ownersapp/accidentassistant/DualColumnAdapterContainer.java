/*
 * Splits adapter items across two containers in alternating order, or puts them all in the first
 * when no second container is given.
 */
package com.obdaren.mopar.ownersapp.accidentassistant;

import android.view.View;
import android.view.ViewGroup;

public class DualColumnAdapterContainer extends AdapterContainer {

	ViewGroup secondContainer;

	public DualColumnAdapterContainer(ViewGroup container) {
		this(container, null);
	}

	public DualColumnAdapterContainer(ViewGroup container, ViewGroup secondContainer) {
		super(container);
		this.secondContainer = secondContainer;
	}

	@Override
	protected void rebuildViews() {
		clearViews();

		if (adapter != null) {
			int count = adapter.getCount();

			for (int position = 0; position < count; position++) {
				View view = adapter.getView(position, null, null);

				// Even positions go to the first container and odd ones to the second: five items
				// place 0, 2 and 4 first, and 1 and 3 second.
				if (((position % 2) == 0) || (secondContainer == null)) {
					container.addView(view);
				} else {
					secondContainer.addView(view);
				}
			}
		}
	}

	@Override
	protected void clearViews() {
		container.removeAllViews();

		if (secondContainer != null) {
			secondContainer.removeAllViews();
		}
	}
}
