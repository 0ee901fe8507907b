/*
 * A full-screen panel that lists maintenance filters in two columns: a dealer-maintenance item, a
 * non-dealer item, then one item per FilterCategory. Tapping an item toggles it, and Clear All and
 * Apply are enabled only while at least one item is checked. Apply gathers the checked states into
 * FilterArgs and passes them to the Listener, and the close button calls cancel. show must run
 * before either button is used, because it sets the listener and loads the check states from the
 * given args.
 */
package com.obdaren.mopar.ownersapp.vehiclemaintenance;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.accidentassistant.DualColumnAdapterContainer;
import com.obdaren.vehicleinfo.ram.R;

import java.util.ArrayList;
import java.util.List;

public class FiltersOverlay extends FrameLayout {

	/**
	 * Callback for the owner: cancel when the panel is closed, apply with the chosen filters.
	 */
	public interface Listener {
		void cancel();

		void apply(FilterArgs filters);
	}

	private DualColumnAdapterContainer	columns;
	private View		clearAllButton;
	private View		applyButton;
	/**
	 * Order is recent, upcoming, then categories, and the adapter, apply and show all walk this
	 * same list.
	 */
	private List<FilterItem>	filterItems;
	private Listener	listener;

	public FiltersOverlay(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public FiltersOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FiltersOverlay(Context context) {
		super(context);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		View.inflate(getContext(), R.layout.vm_filters_overlay, this);

		ViewGroup leftColumn = (ViewGroup) findViewById(R.id.columnOne);
		ViewGroup rightColumn = (ViewGroup) findViewById(R.id.columnTwo);
		clearAllButton = findViewById(R.id.clearAllButton);
		applyButton = findViewById(R.id.applyButton);
		columns = new DualColumnAdapterContainer(leftColumn, rightColumn);

		setBackgroundResource(R.color.mopar_dialog_box_background);

		populateFilters();
		setApplyListener();
		setCloseListener();
		setClearAllListener();
	}

	private void populateFilters() {
		FilterCategory[] categories = FilterCategory.getAll();

		filterItems = new ArrayList<FilterItem>();

		// Dealer maintenance
		FilterItem recentFilter = new FilterItem();
		recentFilter.setChecked(false);
		recentFilter.setRecent(true);
		attachFilterClick(recentFilter);
		filterItems.add(recentFilter);

		// Non-dealer maintenance
		FilterItem upcomingFilter = new FilterItem();
		upcomingFilter.setChecked(false);
		upcomingFilter.setUpcoming(true);
		attachFilterClick(upcomingFilter);
		filterItems.add(upcomingFilter);

		for (int i = 0; i < categories.length; i++) {
			FilterItem item = new FilterItem();
			item.setChecked(false);
			item.setCategory(categories[i]);
			attachFilterClick(item);
			filterItems.add(item);
		}

		FilterItemAdapter adapter = new FilterItemAdapter(getContext(), filterItems);
		columns.setAdapter(adapter);
	}

	private void attachFilterClick(final FilterItem filterItem) {
		filterItem.setClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The item is toggled first, then the whole list is scanned, stopping at the first
				// checked item.
				filterItem.setChecked(!filterItem.getChecked());

				boolean anyChecked = false;

				for (FilterItem item : filterItems) {
					if (item.getChecked()) {
						anyChecked = true;
						break;
					}
				}

				// With nothing checked, Apply is disabled, so this panel never applies an empty
				// selection.
				clearAllButton.setEnabled(anyChecked);
				applyButton.setEnabled(anyChecked);
			}
		});
	}

	private void setApplyListener() {
		applyButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {

				MoparApp.getInstance().subscribePushChannel("User_Filter_Set");

				FilterArgs args = new FilterArgs();

				// Recent and upcoming flags come from their own items, and other items add their
				// category only when checked, e.g. dealer plus two categories gives includeRecent
				// true, includeUpcoming false and two categories.
				args.categories = new ArrayList<FilterCategory>();

				for (FilterItem filterItem : filterItems) {
					if (filterItem.getRecent()) {
						args.includeRecent = filterItem.getChecked();
					}
					else if (filterItem.getUpcoming()) {
						args.includeUpcoming = filterItem.getChecked();
					}
					else if (filterItem.getChecked()) {
						args.categories.add(filterItem.getCategory());
					}
				}

				// listener is only set in show, so it is null here if show was never called.
				listener.apply(args);
			}
		});
	}

	private void setCloseListener() {
		findViewById(R.id.closeButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MoparApp.getInstance().subscribePushChannel("User_Filter_Cancelled");
				listener.cancel();
			}
		});
	}

	private void setClearAllListener() {
		clearAllButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				for (FilterItem item : filterItems) {
					// Items are unchecked in place; the buttons are disabled directly because no
					// item click listener runs here.
					item.setChecked(false);
				}
				clearAllButton.setEnabled(false);
				applyButton.setEnabled(false);
			}
		});
	}

	public void show(Listener listener, FilterArgs args) {
		this.listener = listener;

		for (FilterItem filterItem : filterItems) {
			if (filterItem.getRecent()) {
				filterItem.setChecked(args.includeRecent);
			}
			else if (filterItem.getUpcoming()) {
				filterItem.setChecked(args.includeUpcoming);
			}
			else {
				// contains uses equals, so an item is checked when args hold a category equal to
				// its own.
				filterItem.setChecked(args.categories.contains(filterItem.getCategory()));
			}
		}

		// Apply starts disabled even when args already check items, so a toggle is needed before
		// applying; Clear All starts enabled regardless.
		applyButton.setEnabled(false);
		clearAllButton.setEnabled(true);
		setVisibility(View.VISIBLE);
	}
}
