/*
 * Shows repair shops on a child FindLocationFragment by acting as its host. When the map reports a
 * location, a RepairShopTask starts with this fragment as callback, and the shops it returns are
 * handed to the map as its dealer list. Clicks on an entry cast it back to RepairShop to open
 * details or an appointment page. Info windows drop the save icon and hide the appointment icon
 * when a shop has no region. A static flag limits the collision alert to the first time any
 * instance builds its view in the process.
 */
package com.obdaren.mopar.ownersapp.accidentassistant;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdaren.mopar.ownersapp.MainAct;
import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.WebViewActivity;
import com.obdaren.mopar.ownersapp.common.CommonUtils;
import com.obdaren.mopar.ownersapp.map.FindLocationFragment;
import com.obdaren.mopar.ownersapp.map.LocationInfo;
import com.obdaren.vehicleinfo.ram.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FindRepairShopFragment extends ParentForwardingFragment implements RepairShopTask.ShopListCallback, FindLocationFragment.FindLocationHost {
	FindLocationFragment mapFragment;
	AccidentBannerController toolbar;
	/**
	 * Static, so it is shared by all instances and stays set for the life of the loaded class,
	 * even when the fragment is re-created.
	 */
	static boolean shownAlert = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The child is looked up first, so a re-created fragment whose child manager has already
		// restored the map does not add a second one.
		mapFragment = (FindLocationFragment)getChildFragmentManager().findFragmentById(R.id.fragmentContainer);
		if (mapFragment == null) {
			mapFragment = new FindLocationFragment();

			getChildFragmentManager().beginTransaction().add(R.id.fragmentContainer, mapFragment).commit();
			// Carries out the add immediately rather than leaving it queued for later on the main
			// thread.
			getChildFragmentManager().executePendingTransactions();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.aa_find_repair_shop_fragment, container, false);

		setupToolbar();
		showCollisionAlert();

		return rootView;
	}

	private void setupToolbar() {
		toolbar = new AccidentBannerController((MainAct)getActivity());
		toolbar.showBackButton();
		toolbar.showStatus(R.string.Accident_Assistant_Find_a_Repair_Shop_Title);
	}

	@Override
	public List<LocationInfo> loadNearbyDealers(Location l) {
		// Returns null; nearby shops reach the map through onShopsReceived instead.
		return null;
	}

	@Override
	public boolean isLoyaltyEnabled() { return false; }

	@Override
	public void onDealerInfoClick(LocationInfo item) {
		showShopDetails((RepairShop)item);
	}

	@Override
	public void onAppointmentClick(LocationInfo item) {
		openAppointmentPage((RepairShop)item);
	}

	@Override
	public void onLocationFound(double latitude, double longitude) {
		// Passing this as the callback routes the task's results to onShopsReceived.
		RepairShopTask.start(getActivity(), latitude, longitude, 150, 5, this);
	}

	@Override
	public void onShopsReceived(List<RepairShop> shops) {
		// Copied element by element because a List of RepairShop is not a List of LocationInfo
		// under Java generics; a null result becomes an empty list, so onDealersLoaded is still
		// called.
		List<LocationInfo> list = new ArrayList<>();
		if(shops != null)
		{
			for(int i = 0; i < shops.size(); i++)
			{
				list.add(shops.get(i));
			}
		}
		mapFragment.onDealersLoaded(list);
	}

	@Override public void onSaveDealer(LocationInfo info) {}
	@Override public void onRemoveDealer(LocationInfo info) {}

	@Override
	public int getListEntryLayout() {
		return R.layout.map_location_list_entry;
	}

	private void openAppointmentPage(RepairShop shop) {
		Intent intent = new Intent(getActivity().getApplicationContext(), WebViewActivity.class);
		intent.putExtra("title", getString(R.string.Accident_Assistant_Find_a_Repair_Shop_Make_an_appointment));
		// The appointment page address comes from the shop's region field, the same field
		// createInfoView checks before it shows the appointment icon.
		intent.putExtra("url", shop.region);
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
		MoparApp.getInstance().subscribePushChannel("User_Selected_RepairShop_MakeAppointment");
	}

	public void showShopDetails(RepairShop selectedRepairShop)
	{
		if(selectedRepairShop != null)
		{
			// The selection is stored on the map fragment before the details fragment, created
			// without arguments, is shown through the parent.
			mapFragment.selectedDealer = selectedRepairShop;
			RepairShopDetailsFragment fragment = new RepairShopDetailsFragment();
			this.showDialogViaParent(fragment, "detailsFrag", 0);
		}
		else
		{
			Log.d("FindRepairShopFragment", "Trying to launch ShopDetails with selectedDealer = null");
		}
	}

	@Override
	public View createInfoView(LocationInfo location, ViewGroup parent)  {
		View view = getActivity().getLayoutInflater().inflate(R.layout.map_info_window_content, parent, false);

		RepairShop dealer = (RepairShop)location;
		ImageButton savedIcon = (ImageButton)view.findViewById(R.id.map_location_saved_icon);
		ImageButton apptIcon = (ImageButton)view.findViewById(R.id.map_appt_icon);
		ImageButton directionsIcon = (ImageButton)view.findViewById(R.id.map_directions_icon);
		TextView distanceText = (TextView)view.findViewById(R.id.map_location_distance);
		TextView nameText = (TextView)view.findViewById(R.id.map_location_name);
		ImageView arrowIcon = (ImageView)view.findViewById(R.id.map_arrow);

		savedIcon.setVisibility(View.GONE);
		directionsIcon.setColorFilter(MoparApp.brandMainColor);
		if((location.region == null || location.region.isEmpty()))
		{
			apptIcon.setVisibility(View.GONE);
		}
		else
		{
			apptIcon.setColorFilter(MoparApp.brandMainColor);
		}
		arrowIcon.setColorFilter(MoparApp.brandMainColor);

		nameText.setText(dealer.name);
		// A distance of exactly 0.0 leaves the distance text unset. Otherwise it is formatted to
		// one decimal, so 3.46 becomes 3.5, and followed by the miles string lower-cased under
		// English rules, which keeps the result the same on any device locale.
		if (dealer.distance != 0.0F)  {
			DecimalFormat formatter = new DecimalFormat("0.0");
			String mileStr = getResources().getString(R.string.Accident_Assistant_Find_a_Repair_Shop_Miles).toLowerCase(Locale.ENGLISH);
			distanceText.setText(formatter.format(dealer.distance) + " " + mileStr);
		}

		return view;
	}

	private void showCollisionAlert() {
		// The push channel is subscribed and the flag set before the dialog opens; line breaks in
		// the message become spaces, and all three callbacks do nothing.
		if (!shownAlert) {
			((MoparApp) getActivity().getApplication()).subscribePushChannel("CollisionCopy_Shown");
			shownAlert = true;

			CommonUtils.DialogCallback callback = new CommonUtils.DialogCallback() {
				@Override
				public void onRetry() {
				}

				@Override
				public void onConfirm() {
				}

				@Override
				public void onCancel() {
				}
			};

			String title = getResources().getString(R.string.Accident_Assistant_Find_a_Repair_Shop_Alert_Title);
			String message = getResources().getString(R.string.Accident_Assistant_Find_a_Repair_Shop_Alert_Body);
			message = message.replace('\n', ' ');
			String ok = getResources().getString(R.string.Accident_Assistant_Find_a_Repair_Shop_Alert_OK_Button_Title);
			CommonUtils.showMoparDialog(title, message, null, ok, getActivity(), callback);
		}
	}
}
