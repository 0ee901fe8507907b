/*
 * Shows one owner's-manual reference category as a list of articles grouped under section headers,
 * with a floating header on phones. The host must call setCategory before the view is built;
 * onCreateView then walks the category, its children and its grandchildren, turning document guids
 * into Articles through the app's providers. It passes the flat article list and the ordered
 * category list to the inner adapter. The adapter leaves section lookup to a NameSectionIndexer
 * built from both lists, binds each row's title, icon and header, and drives the
 * PinnedHeaderListView through scroll callbacks. Tablets get a spacer header, no title image and
 * no floating header.
 */
package com.obdaren.mopar.ownersapp.reference;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.obdaren.mopar.ownersapp.MainAct;
import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.data.Article;
import com.obdaren.mopar.ownersapp.data.ReferenceCategory;
import com.obdaren.mopar.ownersapp.data.VehicleInfo;
import com.obdaren.mopar.ownersapp.reference.pinnedheader.NameSectionIndexer;
import com.obdaren.mopar.ownersapp.reference.pinnedheader.PinnedHeaderListView;
import com.obdaren.vehicleinfo.ram.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ReferenceFragment extends Fragment {

	/**
	 * Host activity, cast in onCreate; supplies the title bar views, drawable and color helpers,
	 * and showDocument for opening an article.
	 */
	protected MainAct activity;

	protected MoparApp app;

	protected ImageView titleImage;

	protected TextView titleText;

	/**
	 * Active vehicle captured once in onCreate; its year, brand, model, language and market key
	 * the subcategory and nested document lookups, and its brand picks the icon set.
	 */
	private VehicleInfo vehicle;

	private View rootView;

	/**
	 * Root category given through setCategory; while it is null, onCreateView leaves the list
	 * without an adapter.
	 */
	private ReferenceCategory category;

	private PinnedHeaderListView listView;

	private ReferenceAdapter adapter;

	/**
	 * Runs before onCreateView, so activity, app and vehicle are ready when the list is built.
	 */
	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);

		// The cast requires the fragment to be hosted by MainAct; any other host throws
		// ClassCastException here.
		this.activity = (MainAct)getActivity ();
		this.app = (MoparApp)activity.getApplication ();
		this.vehicle = this.app.getActiveVehicle();
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView (inflater, container, savedInstanceState);

		rootView = inflater.inflate (R.layout.reference_category, container, false);
		listView = (PinnedHeaderListView)rootView.findViewById (R.id.reference_categories_list);

		// On tablets a spacer view is added as a list header; it carries no tag, so the click
		// listener ignores taps on it.
		if (MoparApp.isTabletDevice()) {
			LayoutInflater inflater2 = (LayoutInflater)activity.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
			View listHeaderView = inflater2.inflate(R.layout.reference_list_view_header_spacer, null, false);
			listView.addHeaderView (listHeaderView);
		}

		titleImage = (ImageView)rootView.findViewById (R.id.reference_title_image);
		titleText = (TextView)rootView.findViewById (R.id.reference_title);

		// Without a category the bare layout is returned, with the title left at its layout
		// default and the activity's title bar controls left visible.
		if (category == null) {
			return rootView;
		}

		// The title text shows the root category's name, which is why the adapter hides the
		// matching section header on phones.
		titleText.setText (category.title);

		if (!MoparApp.isTabletDevice()) {
			loadTitleImage();
		}
		else {
			hideTitleImage();
		}

		// The categories list is seeded with the root, so section order is root first, then each
		// child followed by that child's grandchildren.
		List<Article> items = new ArrayList<Article> ();
		final List<ReferenceCategory> categories = new ArrayList<ReferenceCategory> ();
		categories.add (category);

		if (category.documents != null) {
			for (int i = 0; i < category.documents.length; i++) {
				// Top-level documents use the category's own year, brand and model but the
				// vehicle's language and market, and they are added without a duplicate check, so
				// a repeated guid appears twice.
				final Article article = app.documentsProvider.findByGuid (category.documents[i], category.year, category.brand, category.model, vehicle.language, vehicle.market);
				items.add (article);
			}
		}

		if (category.subcategories != null) {
			for (int i = 0; i < category.subcategories.length; i++) {
				// This local shadows the field; this.category still means the root. Children are
				// added without a contains check.
				final ReferenceCategory category = app.categoriesProvider.getCategoryByGuid (this.category.subcategories [i], vehicle.year, vehicle.brand, vehicle.model, vehicle.language, vehicle.market);
				categories.add (category);

				// Nested documents are skipped when items already holds an equal Article. For
				// example, root doc a, child doc list b and a, and grandchild doc c give items a,
				// b, c in that order.
				if (category.documents != null) {
					for (int j = 0; j < category.documents.length; j++) {
						final Article item = app.documentsProvider.findByGuid (category.documents [j], vehicle.year, vehicle.brand, vehicle.model, vehicle.language, vehicle.market);
						if (!items.contains (item)) {
							items.add (item);
						}
					}
				}

				// Only two levels below the root are visited; subcategories of a grandchild are
				// never read.
				if (category.subcategories != null) {
					for (int j = 0; j < category.subcategories.length; j++) {
						final ReferenceCategory category2 = app.categoriesProvider.getCategoryByGuid (category.subcategories [j], vehicle.year, vehicle.brand, vehicle.model, vehicle.language, vehicle.market);
						if (!categories.contains (category2)) {
							// Grandchildren are appended right after their parent child, so
							// they sit among the children in the section list, not after all of
							// them.
							categories.add (category2);
						}

						if (category2.documents != null && category2.documents.length > 0) {
							for (int k = 0; k < category2.documents.length; k++) {
								final Article item = app.documentsProvider.findByGuid (category2.documents [k], vehicle.year, vehicle.brand, vehicle.model, vehicle.language, vehicle.market);
								if (!items.contains (item)) {
									items.add (item);
								}
							}
						}
					}
				}
			}
		}

		// The same lists feed the adapter's rows and its section indexer, so row positions and
		// section start positions refer to the same order.
		adapter = new ReferenceAdapter (activity, R.layout.reference_row, R.id.omRowIndTitle, items, categories);
		listView.setAdapter (adapter);
		listView.setOnItemClickListener (new AdapterView.OnItemClickListener () {
			@Override
			public void onItemClick (AdapterView<?> parent, View view, int position, long id)
			{
				// The tag holds the row's Article, set in getView; views without one, such as the
				// tablet spacer, yield null and are ignored.
				final Article item = (Article)view.getTag ();
				if (item == null) {
					return;
				}
				// A push channel subscription is recorded before the article opens.
				activity.app.subscribePushChannel("User_Opened_Manual_Article");
				activity.showDocument (item, false, false, false);
			}
		});
		// The floating header is inflated with the list as parent so it gets layout params, but it
		// is not attached to the list.
		listView.setPinnedHeaderView (LayoutInflater.from (activity).inflate (R.layout.reference_row_header, listView, false));
		// The adapter is the scroll listener, so each scroll passes the first visible position on
		// to update the floating header.
		listView.setOnScrollListener (adapter);
		listView.setDividerHeight (0);

		hideTitleBarControls ();

		return rootView;
	}

	/**
	 * Hides the image's whole parent container, not just the image, so anything sharing that
	 * container disappears too.
	 */
	private void hideTitleImage ()
	{
		if (titleImage != null) {
			ViewGroup group = (ViewGroup)titleImage.getParent ();
			group.setVisibility (View.GONE);
		}
	}

	/**
	 * Hides the activity's own title bar controls, since this fragment shows its own title.
	 */
	private void hideTitleBarControls ()
	{
		activity.titleBarRightButton.setVisibility (View.GONE);
		activity.titleBarRightTextButton.setVisibility (View.GONE);
		activity.titleBarTitle.setVisibility (View.GONE);
	}

	/**
	 * Turns the vehicle brand into a numeric id and picks the icon for the root category's
	 * resource key; getDrawableSafe loads it.
	 */
	protected void loadTitleImage ()
	{
		final int brand = MoparApp.getBrandId (vehicle.brand);
		titleImage.setImageDrawable (activity.getDrawableSafe (getCategoryIcon (category.resourceKey, brand)));
	}

	/**
	 * Finds the icon by comparing the key against localized key strings in a fixed order, within a
	 * per-brand branch. A null key throws NullPointerException at the first equals. An unlisted
	 * brand id, or a key that matches none of the strings, breaks out of the switch and falls back
	 * to dod_a_z_index.
	 */
	private int getCategoryIcon (String key, int brand)
	{
		switch (brand) {
		case 2:
			if (key.equals (activity.getStringSafe (R.string.omKeyInstrumentPanel))) {
				return R.drawable.dod_instrument_panel;
			} else if (key.equals (activity.getStringSafe (R.string.omKeyDrivingControls))) {
				return R.drawable.dod_driving_controls;
			} else if(key.equals (activity.getStringSafe (R.string.omKeyComfortAndConvenience))) {
				return R.drawable.dod_comfort_convenience;
			} else if (key.equals (activity.getStringSafe (R.string.omKeyAudioAndConnectivity))) {
				return R.drawable.dod_audio_connectivity;
			} else if (key.equals (activity.getStringSafe (R.string.omKeySafetyAndSecurity))) {
				return R.drawable.dod_safety_security;
			} else if(key.equals (activity.getStringSafe (R.string.omKeyVehicleMaintenance))) {
				return R.drawable.dod_vehicle_maintenance;
			} else if (key.equals (activity.getStringSafe (R.string.omKeyUtility))) {
				return R.drawable.dod_utility_offroad;
			} else if (key.equals (activity.getStringSafe (R.string.omKeyGettingStarted))) {
				return R.drawable.dod_getting_started;
			} else if (key.equals (activity.getStringSafe (R.string.omKeyEmergencyProcedures))) {
				return R.drawable.dod_emergency_procedure;
			} else if (key.equals (activity.getStringSafe (R.string.omKeyFrequentlyAsked))) {
				return R.drawable.dod_faqs;
			} else if (key.equals (activity.getStringSafe (R.string.omKeyFirstMonth))) {
				return R.drawable.dod_lease_return;
			} else if (key.equals (activity.getStringSafe (R.string.omKeyVehicleHighlights))) {
				return R.drawable.dod_a_z_index;
			}
		break;
		case 4:
			if (key.equals (activity.getStringSafe (R.string.omKeyInstrumentPanel))) {
				return R.drawable.jee_instrument_panel;
			} else if (key.equals (activity.getStringSafe (R.string.omKeyDrivingControls))) {
				return R.drawable.jee_driving_controls;
			} else if(key.equals (activity.getStringSafe (R.string.omKeyComfortAndConvenience))) {
				return R.drawable.jee_comfort_convenience;
			} else if (key.equals (activity.getStringSafe (R.string.omKeyAudioAndConnectivity))) {
				return R.drawable.jee_audio_connectivity;
			} else if (key.equals (activity.getStringSafe (R.string.omKeySafetyAndSecurity))) {
				return R.drawable.jee_safety_security;
			} else if(key.equals (activity.getStringSafe (R.string.omKeyVehicleMaintenance))) {
				return R.drawable.jee_vehicle_maintenance;
			} else if (key.equals (activity.getStringSafe (R.string.omKeyUtility))) {
				return R.drawable.jee_utility_offroad;
			} else if (key.equals (activity.getStringSafe (R.string.omKeyGettingStarted))) {
				return R.drawable.jee_getting_started;
			} else if (key.equals (activity.getStringSafe (R.string.omKeyEmergencyProcedures))) {
				return R.drawable.jee_emergency_procedure;
			} else if (key.equals (activity.getStringSafe (R.string.omKeyFrequentlyAsked))) {
				return R.drawable.jee_faqs;
			} else if (key.equals (activity.getStringSafe (R.string.omKeyFirstMonth))) {
				return R.drawable.jee_lease_return;
			} else if (key.equals (activity.getStringSafe (R.string.omKeyVehicleHighlights))) {
				return R.drawable.jee_a_z_index;
			}
		break;
		case 1:
			if (key.equals (activity.getStringSafe (R.string.omKeyInstrumentPanel))) {
				return R.drawable.ram_instrument_panel;
			} else if (key.equals (activity.getStringSafe (R.string.omKeyDrivingControls))) {
				return R.drawable.ram_driving_controls;
			} else if(key.equals (activity.getStringSafe (R.string.omKeyComfortAndConvenience))) {
				return R.drawable.ram_comfort_convenience;
			} else if (key.equals (activity.getStringSafe (R.string.omKeyAudioAndConnectivity))) {
				return R.drawable.ram_audio_connectivity;
			} else if (key.equals (activity.getStringSafe (R.string.omKeySafetyAndSecurity))) {
				return R.drawable.ram_safety_security;
			} else if(key.equals (activity.getStringSafe (R.string.omKeyVehicleMaintenance))) {
				return R.drawable.ram_vehicle_maintenance;
			} else if (key.equals (activity.getStringSafe (R.string.omKeyUtility))) {
				return R.drawable.ram_utility_offroad;
			} else if (key.equals (activity.getStringSafe (R.string.omKeyGettingStarted))) {
				return R.drawable.ram_getting_started;
			} else if (key.equals (activity.getStringSafe (R.string.omKeyEmergencyProcedures))) {
				return R.drawable.ram_emergency_procedure;
			} else if (key.equals (activity.getStringSafe (R.string.omKeyFrequentlyAsked))) {
				return R.drawable.ram_faqs;
			} else if (key.equals (activity.getStringSafe (R.string.omKeyFirstMonth))) {
				return R.drawable.ram_lease_return;
			} else if (key.equals (activity.getStringSafe (R.string.omKeyVehicleHighlights))) {
				return R.drawable.ram_a_z_index;
			}
		break;
		case 9:
			if (key.equals (activity.getStringSafe (R.string.omKeyInstrumentPanel))) {
				return R.drawable.alfa_instrument_panel;
			} else if (key.equals (activity.getStringSafe (R.string.omKeyDrivingControls))) {
				return R.drawable.alfa_driving_controls;
			} else if(key.equals (activity.getStringSafe (R.string.omKeyComfortAndConvenience))) {
				return R.drawable.alfa_comfort_convenience;
			} else if (key.equals (activity.getStringSafe (R.string.omKeyAudioAndConnectivity))) {
				return R.drawable.alfa_audio_connectivity;
			} else if (key.equals (activity.getStringSafe (R.string.omKeySafetyAndSecurity))) {
				return R.drawable.alfa_safety_security;
			} else if(key.equals (activity.getStringSafe (R.string.omKeyVehicleMaintenance))) {
				return R.drawable.alfa_vehicle_maintenance;
			} else if (key.equals (activity.getStringSafe (R.string.omKeyUtility))) {
				return R.drawable.alfa_utility_offroad;
			} else if (key.equals (activity.getStringSafe (R.string.omKeyGettingStarted))) {
				return R.drawable.alfa_getting_started;
			} else if (key.equals (activity.getStringSafe (R.string.omKeyEmergencyProcedures))) {
				return R.drawable.alfa_emergency_procedure;
			} else if (key.equals (activity.getStringSafe (R.string.omKeyFrequentlyAsked))) {
				return R.drawable.alfa_faqs;
			} else if (key.equals (activity.getStringSafe (R.string.omKeyFirstMonth))) {
				// In this brand branch the first-month key maps to alfa_by_category, where the
				// other branches use a lease_return icon.
				return R.drawable.alfa_by_category;
			} else if (key.equals (activity.getStringSafe (R.string.omKeyVehicleHighlights))) {
				return R.drawable.alfa_a_z_index;
			}
		break;
		case 3:
			if (key.equals (activity.getStringSafe (R.string.omKeyInstrumentPanel))) {
				return R.drawable.chry_instrument_panel;
			} else if (key.equals (activity.getStringSafe (R.string.omKeyDrivingControls))) {
				return R.drawable.chry_driving_controls;
			} else if(key.equals (activity.getStringSafe (R.string.omKeyComfortAndConvenience))) {
				return R.drawable.chry_comfort_convenience;
			} else if (key.equals (activity.getStringSafe (R.string.omKeyAudioAndConnectivity))) {
				return R.drawable.chry_audio_connectivity;
			} else if (key.equals (activity.getStringSafe (R.string.omKeySafetyAndSecurity))) {
				return R.drawable.chry_safety_security;
			} else if(key.equals (activity.getStringSafe (R.string.omKeyVehicleMaintenance))) {
				return R.drawable.chry_vehicle_maintenance;
			} else if (key.equals (activity.getStringSafe (R.string.omKeyUtility))) {
				return R.drawable.chry_utility_offroad;
			} else if (key.equals (activity.getStringSafe (R.string.omKeyGettingStarted))) {
				return R.drawable.chry_getting_started;
			} else if (key.equals (activity.getStringSafe (R.string.omKeyEmergencyProcedures))) {
				return R.drawable.chry_emergency_procedure;
			} else if (key.equals (activity.getStringSafe (R.string.omKeyFrequentlyAsked))) {
				return R.drawable.chry_faqs;
			} else if (key.equals (activity.getStringSafe (R.string.omKeyFirstMonth))) {
				return R.drawable.chry_lease_return;
			} else if (key.equals (activity.getStringSafe (R.string.omKeyVehicleHighlights))) {
				return R.drawable.chry_a_z_index;
			}
		break;
		// Brand ids 6 and 8 share one icon set.
		case 6:
		case 8:
			if (key.equals (activity.getStringSafe (R.string.omKeyInstrumentPanel))) {
				return R.drawable.fia_instrument_panel;
			} else if (key.equals (activity.getStringSafe (R.string.omKeyDrivingControls))) {
				return R.drawable.fia_driving_controls;
			} else if(key.equals (activity.getStringSafe (R.string.omKeyComfortAndConvenience))) {
				return R.drawable.fia_comfort_convenience;
			} else if (key.equals (activity.getStringSafe (R.string.omKeyAudioAndConnectivity))) {
				return R.drawable.fia_audio_connectivity;
			} else if (key.equals (activity.getStringSafe (R.string.omKeySafetyAndSecurity))) {
				return R.drawable.fia_safety_security;
			} else if(key.equals (activity.getStringSafe (R.string.omKeyVehicleMaintenance))) {
				return R.drawable.fia_vehicle_maintenance;
			} else if (key.equals (activity.getStringSafe (R.string.omKeyUtility))) {
				return R.drawable.fia_utility_offroad;
			} else if (key.equals (activity.getStringSafe (R.string.omKeyGettingStarted))) {
				return R.drawable.fia_getting_started;
			} else if (key.equals (activity.getStringSafe (R.string.omKeyEmergencyProcedures))) {
				return R.drawable.fia_emergency_procedure;
			} else if (key.equals (activity.getStringSafe (R.string.omKeyFrequentlyAsked))) {
				return R.drawable.fia_faqs;
			} else if (key.equals (activity.getStringSafe (R.string.omKeyFirstMonth))) {
				return R.drawable.fia_lease_return;
			} else if (key.equals (activity.getStringSafe (R.string.omKeyVehicleHighlights))) {
				return R.drawable.fia_a_z_index;
			}
		break;
		case 7:
			if (key.equals (activity.getStringSafe (R.string.omKeyInstrumentPanel))) {
				return R.drawable.srt_instrument_panel;
			} else if (key.equals (activity.getStringSafe (R.string.omKeyDrivingControls))) {
				return R.drawable.srt_driving_controls;
			} else if(key.equals (activity.getStringSafe (R.string.omKeyComfortAndConvenience))) {
				return R.drawable.srt_comfort_convenience;
			} else if (key.equals (activity.getStringSafe (R.string.omKeyAudioAndConnectivity))) {
				return R.drawable.srt_audio_connectivity;
			} else if (key.equals (activity.getStringSafe (R.string.omKeySafetyAndSecurity))) {
				return R.drawable.srt_safety_security;
			} else if(key.equals (activity.getStringSafe (R.string.omKeyVehicleMaintenance))) {
				return R.drawable.srt_vehicle_maintenance;
			} else if (key.equals (activity.getStringSafe (R.string.omKeyUtility))) {
				return R.drawable.srt_utility_offroad;
			} else if (key.equals (activity.getStringSafe (R.string.omKeyGettingStarted))) {
				return R.drawable.srt_getting_started;
			} else if (key.equals (activity.getStringSafe (R.string.omKeyEmergencyProcedures))) {
				return R.drawable.srt_emergency_procedure;
			} else if (key.equals (activity.getStringSafe (R.string.omKeyFrequentlyAsked))) {
				return R.drawable.srt_faqs;
			} else if (key.equals (activity.getStringSafe (R.string.omKeyFirstMonth))) {
				return R.drawable.srt_lease_return;
			} else if (key.equals (activity.getStringSafe (R.string.omKeyVehicleHighlights))) {
				return R.drawable.srt_a_z_index;
			} 
			break;
		}
		return R.drawable.dod_a_z_index;
	}

	/**
	 * The category is kept only in this field, not in the fragment arguments, so a fragment the
	 * system recreates starts with it null and shows an empty list.
	 */
	public void setCategory (ReferenceCategory category)
	{
		this.category = category;
	}

	/**
	 * Serves the article rows and answers section queries by handing them to a NameSectionIndexer
	 * over the same articles and categories. It also supplies the floating header's state and text
	 * to PinnedHeaderListView.
	 */
	private final class ReferenceAdapter extends ArrayAdapter<Article>
		implements OnScrollListener, SectionIndexer, PinnedHeaderListView.PinnedHeaderAdapter
	{
		/**
		 * Always set in the constructor; the null checks below return fallbacks if it is ever
		 * missing.
		 */
		private SectionIndexer sectionIndexer = null;

		/**
		 * The same list given to super, kept so rows and tags can read Articles by position.
		 */
		private List<Article> items;

		public ReferenceAdapter (Context context, int resource, int textViewResourceId, List<Article> Articles, List<ReferenceCategory> categories)
		{
			super (context, resource, textViewResourceId, Articles);

			items = Articles;

			this.sectionIndexer = new NameSectionIndexer (Articles, categories);
		}

		@Override
		public View getView (int position, View convertView, ViewGroup parent)
		{
			// Super reuses or inflates reference_row and fills omRowIndTitle from the item's
			// toString; bindRow then overwrites that text with the article title.
			final View rowView = super.getView (position, convertView, parent);

			final ImageView image = (ImageView)rowView.findViewById (R.id.reference_row_next);
			// The row's next arrow is tinted with the brand color on every bind, since recycled
			// views may come from anywhere.
			image.setColorFilter (MoparApp.brandMainColor);

			bindRow (rowView, position);
			rowView.setTag (items.get (position));

			return rowView;
		}

		private void bindRow (View rowView, int position)
		{
			View rowTopSpacer = rowView.findViewById (R.id.reference_row_top_spacer);
			View rowBottomSpacer = rowView.findViewById (R.id.reference_row_bottom_spacer);
			TextView header = (TextView)rowView.findViewById (R.id.header_text);
			TextView title = (TextView)rowView.findViewById (R.id.omRowIndTitle);
			ImageView imageView = (ImageView)rowView.findViewById (R.id.omRowCatIcon);

			if (title != null) {
				title.setText (items.get (position).title);
			}

			// The ImageView's original layout params are stored in its tag on first bind, so a
			// recycled row whose icon was collapsed to zero width can get its size back at the
			// restore below.
			if (imageView != null && imageView.getTag () == null) {
				imageView.setTag (imageView.getLayoutParams ());
			}
			// The icon file is looked up under the app-private content directory, in a folder
			// named by the vehicle key. A missing file leaves the icon invisible but still taking
			// space, while an article with no icon collapses it to zero width so the title shifts
			// left.
			if (items.get(position).icon != null && !items.get (position).icon.isEmpty() && imageView != null) {
				File file = new File (activity.getDir ("content", Context.MODE_PRIVATE),
						MoparApp.getVehicleKey (vehicle) + "/" + items.get (position).icon);
				if (file.exists ()) {
					imageView.setLayoutParams ((ViewGroup.LayoutParams)imageView.getTag ());
					imageView.setVisibility (View.VISIBLE);
					imageView.setImageBitmap (BitmapFactory.decodeFile (file.getAbsolutePath ()));
				} else {
					imageView.setVisibility (View.INVISIBLE);
					imageView.setImageBitmap (null);
				}
			} else {
				imageView.setVisibility (View.INVISIBLE);
				imageView.setLayoutParams(new RelativeLayout.LayoutParams(0, android.widget.RelativeLayout.LayoutParams.MATCH_PARENT));
				imageView.setImageBitmap (null);
			}

			// A row starts a section when that section's first position equals the row's position.
			// For example, with sections starting at 0 and 3, rows 0 and 3 show headers and rows
			// 1, 2 and 4 hide them.
			final int section = getSectionForPosition (position);
			if (getPositionForSection (section) == position) {
				// The cast relies on the indexer's sections being ReferenceCategory objects, as
				// built from the categories list.
				final String title2 = ((ReferenceCategory)sectionIndexer.getSections()[section]).title;
				header.setText (title2);

				if (MoparApp.isTabletDevice()) {
					header.setTextSize (TypedValue.COMPLEX_UNIT_DIP, 19);
					header.setBackgroundColor (activity.getColorCompat (R.color.transparent));
					header.setTextColor (0xff231f20);
				}
				else {
					header.setTextSize (TypedValue.COMPLEX_UNIT_DIP, 15);
					header.setBackgroundColor (activity.getColorCompat (R.color.k70));
					header.setTextColor (Color.WHITE);
				}

				// On phones the root category's own header is hidden, because the fragment title
				// already shows that name.
				if (!MoparApp.isTabletDevice() && isCurrentCategory (position)) {
					header.setVisibility (View.GONE);
				}
				else {
					header.setVisibility (View.VISIBLE);
				}

				rowTopSpacer.setVisibility (View.VISIBLE);
			} else {
				header.setVisibility (View.GONE);
				rowTopSpacer.setVisibility (View.GONE);
			}

			// With a single section, only the last row gets a bottom spacer. Otherwise a row gets
			// one when the next position lies in a different section, which closes each group.
			if (sectionIndexer.getSections ().length == 1 && position == getCount () - 1) {
				rowBottomSpacer.setVisibility (View.VISIBLE);
			} else if (getSectionForPosition (position + 1) != section) {
				rowBottomSpacer.setVisibility (View.VISIBLE);
			} else {
				rowBottomSpacer.setVisibility (View.GONE);
			}
		}

		@Override
		public int getPositionForSection (int section)
		{
			// Returns -1 when there is no indexer, and getHeaderState relies on -1 to mean there
			// is no next section.
			return this.sectionIndexer == null ? -1 : this.sectionIndexer.getPositionForSection (section);
		}

		@Override
		public int getSectionForPosition (int position)
		{
			return this.sectionIndexer == null ? -1 : this.sectionIndexer.getSectionForPosition (position);
		}

		@Override
		public Object[] getSections ()
		{
			// A single blank section stands in when no indexer exists, so callers never get a null
			// array.
			return sectionIndexer == null ? new String[] { " " } : sectionIndexer.getSections ();
		}

		@Override
		public void onScroll (AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{
			// Only a PinnedHeaderListView can move its floating header; other lists are ignored.
			if (view instanceof PinnedHeaderListView) {
				((PinnedHeaderListView)view).updateHeader (firstVisibleItem);
			}
		}

		/**
		 * Empty, but required by OnScrollListener.
		 */
		@Override
		public void onScrollStateChanged (AbsListView view, int scrollState)
		{
		}

		// Header state: 0 no pinned header, 1 pinned header shown, 2 pinned header pushed up by the next section
		@Override
		public int getHeaderState (int position)
		{
			// No list, no rows or a negative position (such as above the first row) means no
			// floating header.
			if (sectionIndexer == null || this.getCount () == 0 || position < 0) {
				return 0;
			}

			int section = getSectionForPosition (position);
			int nextSectionPosition = getPositionForSection (section + 1);

			// On the row just before the next section starts, phones report state 2 so the
			// floating header is pushed up. For example, with sections starting at 0, 3 and 6 and
			// the root in section 0, row 5 returns 2 and rows 0 to 2 return 0. When the indexer
			// reports -1, this check is skipped.
			if (nextSectionPosition != -1 && position == nextSectionPosition - 1) {
				if (!MoparApp.isTabletDevice() && !isCurrentCategory (position)) {
					return 2;
				}

				return 0;
			}

			// Tablets, and rows in the section titled like the root category, never get a floating
			// header.
			if (!MoparApp.isTabletDevice() && !isCurrentCategory (position))
				return 1;
			else
				return 0;
		}

		/**
		 * The alpha argument is not used; only the section title text is set.
		 */
		@Override
		public void configureHeader (View header, int position, int alpha)
		{
			TextView headerView = (TextView)header;
			final int section = getSectionForPosition (position);
			final String title = ((ReferenceCategory)sectionIndexer.getSections()[section]).title;
			headerView.setText (title);
		}

		/**
		 * Matches by title, not by identity, so any section whose title equals the root's title
		 * counts as current, and a null title on either side never matches.
		 */
		private boolean isCurrentCategory (int position)
		{
			if (category == null) return false;

			if (category.title == null) return false;

			if (sectionIndexer == null) return false;

			final int section = getSectionForPosition (position);
			final String title = ((ReferenceCategory)sectionIndexer.getSections()[section]).title;

			if (title == null) return false;

			return category.title.equals (title);
		}

	}

}
