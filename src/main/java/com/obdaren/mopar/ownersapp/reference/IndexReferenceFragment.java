/*
 * Builds an A-to-Z index of the active vehicle's documents, with section headers that pin to the
 * top while scrolling and a side strip of letters. onCreate gathers the vehicle's documents, adds
 * the MOPAR brand documents unless the brand is fiat, and adds the documents of the brand's
 * categories except the heritage one. It then sorts everything and collects the distinct first
 * letters. onCreateView installs IndexRowAdapter, which builds a CollatedSectionIndexer from those
 * letters, as the list's adapter and scroll listener, and gives the same letters to ABCScrollView.
 * Tapping a row's content box opens that document through the main activity.
 */
package com.obdaren.mopar.ownersapp.reference;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.obdaren.mopar.ownersapp.MainAct;
import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.data.Article;
import com.obdaren.mopar.ownersapp.data.ReferenceCategory;
import com.obdaren.mopar.ownersapp.data.VehicleInfo;
import com.obdaren.mopar.ownersapp.reference.abcscrollwidget.ABCScrollView;
import com.obdaren.mopar.ownersapp.reference.abcscrollwidget.SectionIndexMapper;
import com.obdaren.mopar.ownersapp.reference.pinnedheader.CollatedSectionIndexer;
import com.obdaren.mopar.ownersapp.reference.pinnedheader.PinnedHeaderListView;
import com.obdaren.vehicleinfo.ram.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

public class IndexReferenceFragment extends Fragment {

	protected MoparApp app;
	protected MainAct mainActivity;

	private PinnedHeaderListView listView;
	protected ImageView titleImage;

	/**
	 * Filled once in onCreate. The adapter holds this same list, so its sorted order is what the
	 * section indexer sees.
	 */
	private List<Article> items;

	private IndexRowAdapter adapter;

	private View rootView;

	/**
	 * Insertion-ordered, so the letters follow the sorted titles. The adapter, the ABC scroller
	 * and the side strip all read this one set.
	 */
	private LinkedHashSet<String> sectionLetters;
	private VehicleInfo settings;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainActivity = (MainAct) getActivity();
		app = (MoparApp) mainActivity.getApplication();
		settings = app.getActiveVehicle();

		// The addAll calls below extend this returned list in place.
		items = app.documentsProvider.findDocuments(settings.year, settings.brand, settings.model, settings.language, settings.market);	

		// Any brand other than fiat, compared case-insensitively, also gets the brand-level MOPAR
		// documents. A null result adds nothing.
		if(!settings.brand.equalsIgnoreCase("fiat"))
		{
			ArrayList<Article> brandArticles = app.documentsProvider.findDocuments(0,"MOPAR", "BRAND", settings.language, settings.market);
			if(brandArticles != null){
				items.addAll(brandArticles);
			}	
		}

		// get the articles 
		List<Article> secondaryItems = new ArrayList<Article>();

		// add the articles of every brand category except the heritage one
		List<ReferenceCategory> allCategories = app.categoriesProvider.getCategories(0, settings.brand, "BRAND", settings.language, settings.market);

		for(ReferenceCategory category : allCategories){
			// The heritage category is recognised by its localized title, compared
			// case-insensitively.
			if(category.title.equalsIgnoreCase(mainActivity.getStringSafe(R.string.heritageWelcome))){
				continue;
			}
			if(category.documents != null && category.documents.length != 0){
				for (String s : category.documents) {
					// GUIDs that resolve to null are skipped.
					Article a = app.documentsProvider.findByGuid(s, 0, settings.brand, "BRAND", settings.language, settings.market);

					if(a != null){
						secondaryItems.add(a);
					}
				}
			}
		}

		items.addAll(secondaryItems);

		// Uses Article's own ordering. The section letters, the indexer's positions and the pinned
		// headers all depend on this order.
		Collections.sort(items);

		sectionLetters = new LinkedHashSet<String>();

		// Each distinct first letter is added once, upper-cased. Titles whose first character
		// passes the NumberUtils.isNumber check all share "#".
		for(Article article : items){
			// charAt(0) requires every title to have at least one character.
			String firstLetter = Character.toString(article.title.charAt(0));
			if(firstLetter != null){
				if(org.apache.commons.lang3.math.NumberUtils.isNumber(firstLetter)){
					sectionLetters.add("#");
				}
				else{
					sectionLetters.add(firstLetter.toUpperCase());
				}
			}
		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.reference_by_index, container, false);

		listView = (PinnedHeaderListView) rootView.findViewById(R.id.reference_categories_list);
		titleImage = (ImageView)rootView.findViewById(R.id.reference_title_image);

		if (items != null) {
			adapter  = new IndexRowAdapter(mainActivity, R.layout.reference_row, R.id.omRowIndTitle, items);
			listView.setAdapter(adapter);
		}

		listView.setPinnedHeaderView(LayoutInflater.from(mainActivity)
				.inflate(R.layout.reference_row_header, listView, false));
		// The adapter doubles as the scroll listener; its onScroll passes the first visible
		// position to the list's updateHeader.
		listView.setOnScrollListener(adapter);
		listView.setDividerHeight(0);


		ABCScrollView abcscrollview = ((ABCScrollView) rootView.findViewById(R.id.quickscroll));
		abcscrollview.init(listView, adapter, sectionLetters);

		FrameLayout indexContainer = (FrameLayout)rootView.findViewById(R.id.index_abc_container);

		indexContainer.addView(buildSectionIndex());
		indexContainer.setBackgroundColor(MoparApp.brandMainColor);

		setTitleImage();

		showMainBar();

		return rootView;
	}

	private void showMainBar()
	{
		mainActivity.titleBarRightButton.setVisibility(View.GONE);
		mainActivity.titleBarRightTextButton.setVisibility(View.GONE);

		mainActivity.titleBarTitle.setVisibility(View.GONE);
		mainActivity.titleBarLogo.setVisibility(View.VISIBLE);		
	}

	protected void setTitleImage()
	{
		switch (MoparApp.getBrandId(settings.brand))
		{
		case 1://ram
			titleImage.setImageDrawable(mainActivity.getDrawableSafe(R.drawable.ram_a_z_index));
			break;
		case 2://Dodge
			titleImage.setImageDrawable(mainActivity.getDrawableSafe(R.drawable.dod_a_z_index));
			break;
		case 3://chrysler
			titleImage.setImageDrawable(mainActivity.getDrawableSafe(R.drawable.chry_a_z_index));
			break;
		case 4://Jeep
			titleImage.setImageDrawable(mainActivity.getDrawableSafe(R.drawable.jee_a_z_index));
			break;
		case 6://Fiat
			titleImage.setImageDrawable(mainActivity.getDrawableSafe(R.drawable.fia_a_z_index));
			break;
		case 7://SRT
			titleImage.setImageDrawable(mainActivity.getDrawableSafe(R.drawable.srt_a_z_index));
			break;
		case 8:
			titleImage.setImageDrawable(mainActivity.getDrawableSafe(R.drawable.fia_a_z_index));
			break;
		case 9://Alfa
			titleImage.setImageDrawable(mainActivity.getDrawableSafe(R.drawable.alfa_a_z_index));
			break;

		}
	}

	/**
	 * Builds a vertical strip 30 dp wide with one TextView per section letter. Every view has
	 * weight 1 and the weight sum equals the letter count, so the letters share the height evenly.
	 * Example: with 20 letters on a density-2 screen, the strip is 60 px wide and each letter gets
	 * one twentieth of the height left after padding.
	 */
	private ViewGroup buildSectionIndex(){

		LinearLayout sectionLayout = new LinearLayout(getActivity());

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				(int)(30 * getResources().getDisplayMetrics().density), ViewGroup.LayoutParams.MATCH_PARENT);

		sectionLayout.setLayoutParams(layoutParams);

		int padding = mainActivity.getDimensionRounded(R.dimen.indexer_padding);

		sectionLayout.setPadding(0, padding, 0, padding);		
		sectionLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams param =new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		param.weight = 1f;
		// Letter size is 17 dp on tablets and 13 dp otherwise.
		float textSize = MoparApp.isTabletDevice()?17f:13f;

		sectionLayout.setWeightSum(sectionLetters.size());

		for(String ch : sectionLetters){

			TextView tv = new TextView(getActivity());
			// One LayoutParams object is shared by every letter view.
			tv.setLayoutParams(param);
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
			tv.setText(ch);
			tv.setTypeface(MoparApp.robotoCondensedBold);

			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			tv.setTextColor(MoparApp.brandSecondaryColor);

			sectionLayout.addView(tv);			
		}

		return sectionLayout;
	}

	/**
	 * Serves the rows and also supplies the section data used by the list, the pinned header and
	 * the ABC scroller.
	 */
	private final class IndexRowAdapter extends ArrayAdapter<Article> implements AbsListView.OnScrollListener, SectionIndexer, SectionIndexMapper, PinnedHeaderListView.PinnedHeaderAdapter
	{
		private SectionIndexer sectionIndexer;

		private List<Article> items;

		public IndexRowAdapter(Context context, int rid1, int rid2,
				List<Article> objects) {
			super(context, rid1, rid2, objects);

			// Titles are copied in list order, so indexer positions match adapter positions.
			String[] titles = new String[objects.size()];

			for(int i = 0; i < objects.size(); i++){
				titles[i] = objects.get(i).title;
			}

			this.items = objects;

			// The letters are joined in set order into the single string the collated indexer
			// takes.
			String letters = "";
			for(String ch : sectionLetters ){
				letters += ch;
			}

			sectionIndexer = new CollatedSectionIndexer(titles, letters);			
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// super.getView inflates or recycles the row and writes the item's toString into the
			// omRowIndTitle view. bindSectionViews then replaces that text with the title.
			View view = super.getView(position, convertView, parent);

			ImageView next = (ImageView)view.findViewById(R.id.reference_row_next);
			next.setColorFilter(MoparApp.brandMainColor);

			bindSectionViews(view, position);

			View contentBox = view.findViewById(R.id.reference_row_content_box);

			// The listener is replaced on every bind, so a recycled row opens the document at its
			// current position.
			contentBox.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					mainActivity.showDocument(items.get(position), false, false, true);
				}
			});

			return view;
		}

		/**
		 * A row starts a section when the first position of its section equals its own position;
		 * only then are the header letter and top spacer shown. The bottom spacer shows when the
		 * next position belongs to another section. Example: with sections A at 0 and B at 3,
		 * position 3 shows header "B" and position 2 shows the bottom spacer.
		 */
		private void bindSectionViews(View view, int position) {
			final View topSpace = view
					.findViewById(R.id.reference_row_top_spacer);
			final View bottomSpace = view
					.findViewById(R.id.reference_row_bottom_spacer);

			final TextView header = (TextView) view.findViewById(R.id.header_text);
			TextView title = (TextView) view.findViewById(R.id.omRowIndTitle);
			ImageView catIcon = (ImageView) view.findViewById(R.id.omRowCatIcon);
			catIcon.setVisibility(View.INVISIBLE);
			// The category icon is hidden and collapsed to zero width.
			catIcon.setLayoutParams((new RelativeLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT)));

			if (title != null) {
				title.setText(items.get(position).title);
			}

			final int sectionNumber = getSectionForPosition(position);

			if (getPositionForSection(sectionNumber) == position) {
				header.setVisibility(View.VISIBLE);
				header.setText((String) sectionIndexer.getSections()[sectionNumber]);
				topSpace.setVisibility(View.VISIBLE);

			} else {
				header.setVisibility(View.GONE);
				topSpace.setVisibility(View.GONE);
			}

			if(getSectionForPosition(position+1) != sectionNumber){
				bottomSpace.setVisibility(View.VISIBLE);
			}
			else{
				bottomSpace.setVisibility(View.GONE);
			}
		}

		@Override
		public int getPositionForSection(int section) {
			// -1 stands for "no indexer"; getHeaderState checks the same null case before using
			// these methods.
			if(sectionIndexer == null){
				return -1;
			}
			return sectionIndexer.getPositionForSection(section);
		}

		@Override
		public int getSectionForPosition(int position) {
			if(sectionIndexer == null){
				return -1;
			}
			return sectionIndexer.getSectionForPosition(position);
		}

		@Override
		public Object[] getSections() {
			if(sectionIndexer == null){
				// Without an indexer, a single blank section is returned.
				return new String[]{" "};
			}
			else{
				return sectionIndexer.getSections();
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Only a PinnedHeaderListView has a header to update.
			if (view instanceof PinnedHeaderListView) {
				((PinnedHeaderListView) view).updateHeader(firstVisibleItem);
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {}

		// 0: no header, 1: header visible, 2: header pushed up by the next section
		@Override
		public int getHeaderState(int position) {
			final int realPosition = position;
			if (realPosition < 0 || getCount() == 0 || sectionIndexer == null) {
				return 0;
			}

			// A row gets state 2 when it is the last row before the next section begins. A -1 for
			// the next section is treated as no next section and gives state 1. Example: with
			// sections starting at 0 and 3, position 2 gives 2 and position 1 gives 1.
			final int section = getSectionForPosition(realPosition);
			final int nextSectionPosition = getPositionForSection(section + 1);
			if (nextSectionPosition != -1
					&& realPosition == nextSectionPosition - 1) {
				return 2;
			}
			return 1;
		}

		@Override
		public void configureHeader(View header, int position, int alpha) {
			// The header view must be a TextView; it shows the letter of the section that contains
			// the position.
			final TextView textView = (TextView) header;
			final int section = getSectionForPosition(position);
			textView.setText((String) getSections()[section]);
		}

		/**
		 * Maps an index in the letter set to the first adapter position of that section by calling
		 * the indexer directly.
		 */
		@Override
		public int getPositionForIndex(int index) {
			return sectionIndexer.getPositionForSection(index);
		}
	}
}
