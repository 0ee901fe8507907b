/*
 * Renders one maintenance-history entry from the MaintenanceRecord of a HistoryItem and re-binds
 * every field whenever the observed item notifies. The layout branches on R.bool.isTablet: tablets
 * show shop and location on one line plus notes and a photo thumbnail strip, while phones show
 * shop and location on separate lines. The services line lists names on tablets, but on phones it
 * appears only for synced records, as a count of systems checked. The whole view is hidden unless
 * its item is checked, so the item's checked flag decides whether the entry appears.
 */
package com.obdaren.mopar.ownersapp.vehiclemaintenance;

import android.content.Context;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.accidentassistant.AdapterContainer;
import com.obdaren.mopar.ownersapp.accidentassistant.PhotoItem;
import com.obdaren.mopar.ownersapp.accidentassistant.PhotoListAdapter;
import com.obdaren.mopar.ownersapp.data.MaintenanceRecord;
import com.obdaren.vehicleinfo.ram.R;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class HistoryItemView extends FrameLayout implements Observer {

	/**
	 * Reused on every bind: cleared, then refilled from the record's attachments.
	 */
	private List<PhotoItem>	photos;
	/**
	 * Read once in onFinishInflate; photoStrip exists only when this is true, so bindPhotos is
	 * only called on tablets.
	 */
	private boolean								isTablet;
	private AdapterContainer					photoStrip;
	private PhotoListAdapter					thumbnailAdapter;
	private HistoryItem							item;

	public HistoryItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		photos = new ArrayList<PhotoItem>();
	}

	public HistoryItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		photos = new ArrayList<PhotoItem>();
	}

	public HistoryItemView(Context context) {
		super(context);
		photos = new ArrayList<PhotoItem>();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		isTablet = getResources().getBoolean(R.bool.isTablet);

		if (isTablet) {
			ViewGroup photosLayout = (ViewGroup) findViewById(R.id.photosLayout);
			photoStrip = new AdapterContainer(photosLayout);
		}
		// Tints the dot's background with the brand colour using MULTIPLY.
		findViewById(R.id.dot).getBackground().setColorFilter(MoparApp.brandMainColor, PorterDuff.Mode.MULTIPLY);
	}

	public void setModel(HistoryItem item) {
		this.item = item;
		item.addObserver(this);
		refresh();
	}

	@Override
	public void update(Observable observable, Object data) {
		refresh();
	}

	private void refresh() {
		bindDate();
		bindTag();
		bindMileage();
		if (isTablet) {
			bindShopAndLocation();
			bindNotes();
			bindPhotos();
		}
		else {
			bindShop();
			bindLocation();
		}
		bindServices();
		bindVisibility();
		View boxLayout = findViewById(R.id.boxLayout);
		if (item != null) {
			// The click action comes from the model, like the filter tiles.
			boxLayout.setOnClickListener(item.getClickListener());
		}
		else {
			boxLayout.setOnClickListener(null);
		}
	}

	private void bindDate() {
		TextView dateTextView = (TextView) findViewById(R.id.dateTextView);
		if (item != null && item.getRecord() != null && item.getRecord().date != null) {
			// Uses the default locale's date style, and an empty string when any link in the chain
			// is null.
			dateTextView.setText(DateFormat.getDateInstance().format(item.getRecord().date.getTime()));
		}
		else {
			dateTextView.setText("");
		}
	}

	private void bindTag() {
		TextView tagTextView = (TextView) findViewById(R.id.tagTextView);
		// Synced records get the user tag; every other case, including no item or record, gets the
		// dealer tag.
		if (item != null && item.getRecord() != null && item.getRecord().synced) {
			tagTextView.setText(R.string.Vehicle_Maintenance_Content_History_UserTag);
		}
		else {
			tagTextView.setText(R.string.Vehicle_Maintenance_Content_History_DealerTag);
		}
	}

	private void bindMileage() {
		TextView mileageTextView = (TextView) findViewById(R.id.mileageTextView);
		if (item != null && item.getRecord() != null) {
			String suffix = getResources().getString(R.string.Vehicle_Maintenance_Content_Upcoming_Miles);
			// Grouping always follows US separators whatever the locale, e.g. 12345 becomes
			// "12,345" followed by a space and the suffix.
			String mileage = NumberFormat.getInstance(Locale.US).format(item.getRecord().mileage) + ' ' + suffix;
			mileageTextView.setText(mileage);
		}
		else {
			mileageTextView.setText("");
		}
	}

	private void bindShop() {
		TextView shopTextView = (TextView) findViewById(R.id.shopTextView);
		if (item != null && item.getRecord() != null && item.getRecord().serviceProvider != null && !item.getRecord().serviceProvider.isEmpty()) {
			shopTextView.setText(item.getRecord().serviceProvider);
			shopTextView.setVisibility(View.VISIBLE);
		}
		else {
			shopTextView.setText("");
			shopTextView.setVisibility(View.GONE);
		}
	}

	private void bindLocation() {
		TextView locationTextView = (TextView) findViewById(R.id.locationTextView);
		if (item != null && item.getRecord() != null && item.getRecord().location != null && !item.getRecord().location.isEmpty()) {
			locationTextView.setText(item.getRecord().location);
			locationTextView.setVisibility(View.VISIBLE);
		}
		else {
			locationTextView.setText("");
			locationTextView.setVisibility(View.GONE);
		}
	}

	private void bindShopAndLocation() {
		TextView shopAndLocationTextView = (TextView) findViewById(R.id.shopAndLocationTextView);
		if (item != null && item.getRecord() != null) {
			MaintenanceRecord record = item.getRecord();
			// Joins provider and location with ", " only when both are non-empty, e.g. "Shop" and
			// "Town" give "Shop, Town", while a null provider with "Town" gives "Town".
			String shopAndLocation = record.serviceProvider != null ? record.serviceProvider : "";
			if (shopAndLocation != null && !shopAndLocation.isEmpty() && record.location != null && !record.location.isEmpty()) {
				shopAndLocation += ", ";
			}
			if (record.location != null) {
				shopAndLocation += record.location;
			}
			shopAndLocationTextView.setText(shopAndLocation);
			// shopAndLocation is never null here; an empty result hides the line.
			if (shopAndLocation == null || shopAndLocation.isEmpty()) {
				shopAndLocationTextView.setVisibility(View.GONE);
			}
			else {
				shopAndLocationTextView.setVisibility(View.VISIBLE);
			}
		}
		else {
			shopAndLocationTextView.setVisibility(View.GONE);
		}
	}

	private void bindNotes() {
		TextView notesTextView = (TextView) findViewById(R.id.notesTextView);
		if (item != null && item.getRecord() != null && item.getRecord().notes != null && !item.getRecord().notes.isEmpty()) {
			notesTextView.setText(item.getRecord().notes);
			notesTextView.setVisibility(View.VISIBLE);
		}
		else {
			// Hiding leaves any earlier notes text in place, which is harmless because the line is
			// not shown.
			notesTextView.setVisibility(View.GONE);
		}
	}

	private void bindServices() {
		TextView servicesTextView = (TextView) findViewById(R.id.servicesTextView);
		if (item != null && item.getRecord() != null) {
			List<FilterCategory> categories = item.getRecord().maintenanceItems;
			String servicesPerformed = "";
			// Tablets prefix a localized label, then list category names for synced records or the
			// servicesPerformed strings otherwise; with neither the text becomes empty and the
			// line is hidden. A synced record with no categories still shows the bare prefix.
			if (isTablet) {
				servicesPerformed = getResources().getString(R.string.Vehicle_Maintenance_Content_History_Services) + ": ";
				if (item.getRecord().synced) {
					int index = 0;
					for (FilterCategory category : categories) {
						// The post-increment puts ", " before every name after the first.
						if (index++ > 0) {
							servicesPerformed += ", ";
						}
						servicesPerformed += category.getName();
					}
				}
				else if (item.getRecord().servicesPerformed != null) {
					int index = 0;
					for (String serviceName : item.getRecord().servicesPerformed) {
						if (index++ > 0) {
							servicesPerformed += ", ";
						}
						servicesPerformed += serviceName;
					}
				}
				else {
					servicesPerformed = "";
				}
			}
			else if (item.getRecord().synced) {
				String systemsChecked = getResources().getString(R.string.Vehicle_Maintenance_Content_History_SystemsChecked);
				// The count replaces the "{0}" placeholder, e.g. three categories turn "{0}" into
				// "3".
				systemsChecked = systemsChecked.replace("{0}", Integer.toString(categories.size()));
				servicesPerformed = systemsChecked;
			}

			servicesTextView.setText(servicesPerformed);
			if (servicesPerformed.isEmpty()) {
				servicesTextView.setVisibility(View.GONE);
			}
			else {
				servicesTextView.setVisibility(View.VISIBLE);
			}
		}
		else {
			servicesTextView.setVisibility(View.GONE);
		}
	}

	private void bindPhotos() {
		photos.clear();
		if (item != null && item.getRecord() != null) {
			// Each attachment URI becomes a non-editable PhotoItem, and a new adapter is built on
			// each refresh.
			for (String p : item.getRecord().attachmentUris) {
				PhotoItem pi = new PhotoItem();
				pi.setEditing(false);
				pi.setPhotoUri(Uri.parse(p));
				photos.add(pi);
			}
		}
		thumbnailAdapter = new PhotoListAdapter(getContext(), R.layout.aa_thumbnail, photos);
		photoStrip.setAdapter(thumbnailAdapter);
	}

	private void bindVisibility() {
		// Only a non-null, checked item makes the entry visible.
		setVisibility(item != null && item.isChecked() ? View.VISIBLE : View.GONE);
	}
}
