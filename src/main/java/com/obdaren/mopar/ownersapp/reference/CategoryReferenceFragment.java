/*
 * Shows the active vehicle's reference categories as a list, with each row giving a category title
 * and the number of documents under it, including nested subcategories. A caller passes the
 * categories in with setCategories before the view is built. onCreate picks up the main activity,
 * the application and the active vehicle, and onCreateView then inflates the layout, sets the
 * brand banner and title bar, and attaches CategoryListAdapter. Tapping a row, or the one-shot
 * emergency-procedures flag, hands a category to the main activity's showCategory.
 */
package com.obdaren.mopar.ownersapp.reference;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obdaren.mopar.ownersapp.MainAct;
import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.data.ReferenceCategory;
import com.obdaren.mopar.ownersapp.data.VehicleInfo;
import com.obdaren.vehicleinfo.ram.R;

import java.util.ArrayList;

public class CategoryReferenceFragment extends Fragment
{
	protected MoparApp app;
	protected MainAct mainActivity;
	protected VehicleInfo settings;
	
	protected ImageView titleImage;
	protected TextView titleView;
	
	/**
	 * Stays null until setCategories is called; while it is null, onCreateView leaves the list
	 * without an adapter.
	 */
	protected ArrayList<ReferenceCategory> categories;
	private View rootView;
	
	/**
	 * Set by setCategories and cleared in onCreateView once the adapter has read it.
	 */
	private boolean showEmergencyProcedures;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The cast requires the host activity to be MainAct. setTitleImage and countDocuments read
		// app and settings, and onCreate runs before onCreateView, so both are set by the time
		// they are used.
		mainActivity = (MainAct)getActivity();
		app = (MoparApp)mainActivity.getApplication();
		settings = app.getActiveVehicle();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);		
		rootView = inflater.inflate(R.layout.reference_by_category, container, false);

		ListView categoriesList = (ListView)rootView.findViewById(R.id.reference_categories_list);
		titleImage = (ImageView)rootView.findViewById(R.id.reference_title_image);
		titleView = (TextView)rootView.findViewById(R.id.reference_title);
		
		setTitleImage();
		
		
		// ListView wraps the adapter when spacer views are added, so getView still receives
		// positions counted within categories. Older ListView versions require header views to be
		// added before setAdapter, which this order meets.
		categoriesList.addFooterView(((LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.reference_list_view_footer_spacer, null, false));
		categoriesList.addHeaderView(((LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.reference_list_view_header_spacer, null, false));
		
		if (categories != null)
		{
			CategoryListAdapter adapter = new CategoryListAdapter(mainActivity, R.layout.reference_category_list_row, categories, showEmergencyProcedures);
			showEmergencyProcedures = false;
			categoriesList.setAdapter(adapter);
		}
		
		setupTitle();
		
		return rootView;
	}
	
	/**
	 * The title bar belongs to MainAct and is shared between screens, so every element this
	 * touches is set explicitly.
	 */
	public void setupTitle()
	{
		titleView.setText(mainActivity.getStringSafe(R.string.Reference_By_Category_Title));
		
		mainActivity.titleBarRightButton.setVisibility(View.GONE);
		mainActivity.titleBarRightTextButton.setVisibility(View.GONE);
		
		mainActivity.titleBarTitle.setVisibility(View.GONE);
		mainActivity.titleBarLogo.setVisibility(View.VISIBLE);
	}
	
	protected void setTitleImage()
	{
		// Turns the brand name into an id and picks the matching category banner. An id with no
		// case leaves whatever image the layout provides.
		switch (MoparApp.getBrandId(settings.brand))
		{
		case 1://ram
			titleImage.setImageDrawable(mainActivity.getDrawableSafe(R.drawable.ram_by_category));
			break;
		case 2://Dodge
			titleImage.setImageDrawable(mainActivity.getDrawableSafe(R.drawable.dod_by_category));
			break;
		case 3://chrysler
			titleImage.setImageDrawable(mainActivity.getDrawableSafe(R.drawable.chry_by_category));
			break;
		case 4://Jeep
			titleImage.setImageDrawable(mainActivity.getDrawableSafe(R.drawable.jee_by_category));
			break;
		case 6://Fiat
			titleImage.setImageDrawable(mainActivity.getDrawableSafe(R.drawable.fia_by_category));
			break;
		case 7://SRT
			titleImage.setImageDrawable(mainActivity.getDrawableSafe(R.drawable.srt_by_category));
			break;
		case 8:
			titleImage.setImageDrawable(mainActivity.getDrawableSafe(R.drawable.fia_by_category));
			break;
		case 9://Alfa
			titleImage.setImageDrawable(mainActivity.getDrawableSafe(R.drawable.alfa_by_category));
			break;

		}
	}
	
	/**
	 * Only onCreateView reads these values, so the call must come before the view is created to
	 * take effect. The list is kept by reference.
	 */
	public void setCategories(ArrayList<ReferenceCategory> cats, boolean buildEmergencyProcedures)
	{
		categories = cats;
		showEmergencyProcedures = buildEmergencyProcedures;
	}
	
	/**
	 * Each row caches its child views in a ViewHolder stored as the row's tag, so recycled rows
	 * skip findViewById.
	 */
	private class CategoryListAdapter extends ArrayAdapter<ReferenceCategory> {
		ArrayList<ReferenceCategory> items = null;
		int rowLayoutId;
		Context context;
		
		public CategoryListAdapter(Context context, int resource, ArrayList<ReferenceCategory> items, boolean buildEmergencyProcedures){
			super(context, resource, items);
			this.rowLayoutId = resource;
			this.context = context;
			this.items = items;
			
			// Runs while the adapter is constructed. onCreateView clears the flag right after, so the
			// matching category opens only on the first view creation, not on a return to the list.
			if(buildEmergencyProcedures){
				highlightEmergencyProcedures();
			}
		}

		/**
		 * Compares every title case-insensitively with the localized emergency-procedures title
		 * and passes each match to showCategory, so several matches would each be shown.
		 */
		private void highlightEmergencyProcedures(){
			for(final ReferenceCategory category : items){
				if(category.title.equalsIgnoreCase(context.getString(R.string.Dashboard_Widgets_Emergency_Procedures_Title))){
					mainActivity.showCategory(category);
				}
			}
		}
		
		class ViewHolder {
			TextView titleView;
			TextView countView;
			ImageView countBackground;
		}
		
		@Override
		public View getView(int pos, View row, ViewGroup parent){
			
			ViewHolder holder;
			// A null row means ListView has no recycled view to offer, so a row is inflated and
			// its holder is stored as the tag. Otherwise the tag holds the holder created when
			// that row was first inflated.
			if(row == null)
			{
				LayoutInflater inflater = ((Activity)context).getLayoutInflater();
				row = inflater.inflate(rowLayoutId, parent, false);

				holder = new ViewHolder();	
				
				holder.titleView = (TextView)row.findViewById(R.id.reference_row_title);
				holder.countView = (TextView)row.findViewById(R.id.reference_row_doc_count);
				holder.countBackground = (ImageView)row.findViewById(R.id.reference_row_doc_count_background);
			
				row.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)row.getTag(); 
			}
			
			holder.countBackground.setColorFilter(MoparApp.brandMainColor);
			
			final ReferenceCategory category = items.get(pos);
			
			holder.titleView.setText(category.title);
			
			// Recounted on every bind, which walks the whole subcategory tree through the provider
			// each time.
			int numberOfDocs = countDocuments(category);
			holder.countView.setText(numberOfDocs +"");			
			holder.countView.setTextColor(MoparApp.brandSecondaryColor);
			
			
			// A new listener is set on every bind, so a recycled row opens the category it now
			// shows rather than the one it was built for.
			View.OnClickListener click = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mainActivity.showCategory(category);
				}
			};
			
			row.setOnClickListener(click);
			
			return row; 
		}
	}
	
	/**
	 * Adds the category's own documents to the recursive counts of its subcategories, which are
	 * resolved by GUID for the active vehicle's year, brand, model, language and market. A null
	 * documents array counts as 0. Example: a category with 3 documents and two leaf subcategories
	 * holding 2 and 0 documents gives 3 + 2 + 0 = 5.
	 */
	public int countDocuments(ReferenceCategory category)
	{
		int count = 0;		
		
		if(category.documents != null){
			count += category.documents.length;
		}
		
		if(category.subcategories != null && category.subcategories.length > 0){
			for(int i = 0; i < category.subcategories.length; i++){
				ReferenceCategory subCategory = app.categoriesProvider.getCategoryByGuid(category.subcategories[i], settings.year, settings.brand, settings.model, settings.language, settings.market);
				count += countDocuments(subCategory);
			}
		}
		
		return count;
	}
}
