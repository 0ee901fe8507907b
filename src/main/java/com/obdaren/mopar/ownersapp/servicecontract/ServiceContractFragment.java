/*
 * Shows the active vehicle's service contract. When the view is created, the fragment uses the
 * contract cached in ServiceContractLoader's static fields if the VIN and last name still match;
 * otherwise it starts a loader. The loader callback picks one of three outcomes: the filled
 * contract view, a not-found message for error code "1", or a server error dialog. Cancel on that
 * dialog adds an inline refresh button. The current or not-current status compares the vehicle's
 * live mileage and the present time with the contract's limits.
 */
package com.obdaren.mopar.ownersapp.servicecontract;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdaren.mopar.ownersapp.MainAct;
import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.accidentassistant.AccidentBannerController;
import com.obdaren.mopar.ownersapp.common.CommonUtils;
import com.obdaren.mopar.ownersapp.common.ResultCallback;
import com.obdaren.mopar.ownersapp.data.VehicleInfo;
import com.obdaren.vehicleinfo.ram.R;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class ServiceContractFragment extends Fragment {

    private AccidentBannerController actionBarHelper;
    private View rootView;
    private View contentContainer;
    private View progressLayout;
    private View errorLayout;
    private TextView errorTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // rootView must be a FrameLayout, because showRetryLayout casts it to add and remove its
        // overlay.
        rootView = inflater.inflate(R.layout.purchased_service_contract_fragment, container, false);
        setHasOptionsMenu(true);

        // setupActionBar casts the host to MainAct, so this fragment only works inside that
        // activity.
        setupActionBar();

        contentContainer = rootView.findViewById(R.id.contract_content_container);
        progressLayout = rootView.findViewById(R.id.progressLayout);
        errorLayout = rootView.findViewById(R.id.errorLayout);
        errorTextView = (TextView) rootView.findViewById(R.id.errorTextView);

        if (needsReload()) {
            loadContract();
        } else {
            showContract(ServiceContractLoader.cachedContract);
        }

        return rootView;
    }

    private void setupActionBar() {
        MainAct activity = (MainAct)getActivity();
        this.actionBarHelper = new AccidentBannerController(activity);
        actionBarHelper.setTitle(R.string.Main_Menu_Menu_Items_Service_Contract);
        actionBarHelper.update();
    }

    /**
     * Reload when there is no cache, or when the cached VIN or last name differs, e.g. after
     * switching vehicles. cachedTime is not checked, so a matching cache is reused however old it
     * is.
     */
    private boolean needsReload() {

        VehicleInfo vehicleInfo = MoparApp.getInstance().getActiveVehicle();
        String lastName = MoparApp.getInstance().getLoginSession().lastname;

        final boolean reload =
            ServiceContractLoader.cachedContract == null ||
            !vehicleInfo.vin.equals(ServiceContractLoader.cachedVin) ||
            !lastName.equals(ServiceContractLoader.cachedLastName);
                
        return reload;
    }

    private void loadContract() {

        String vin = MoparApp.getInstance().getActiveVehicle().vin;
        String dealerCode = MoparApp.getInstance().getActiveVehicle().assignedDealerName;
        String lastName = MoparApp.getInstance().getLoginSession().lastname;

        // The spinner stays up until the callback hides it or the error path replaces it.
        progressLayout.setVisibility(View.VISIBLE);

        ServiceContractLoader loader = new ServiceContractLoader(vin, dealerCode, lastName, new ResultCallback<ServiceContract>() {

            @Override
            public void onResult(ServiceContract result, Object metadata) {

                // isAdded skips all view and resource work when the fragment was detached before
                // the reply arrived.
                if (isAdded()) {
                    progressLayout.setVisibility(View.GONE);

                    // Any metadata counts as failure, even alongside a result. Metadata "1" shows
                    // not-found; "7", or null metadata with a null result (a parse failure),
                    // becomes "" or another code and opens the dialog.
                    if (metadata != null || result == null) {

                        String errorCode = metadata instanceof String ? (String) metadata : "";

                        if ("1".equals(errorCode)) {
                            showNotFound();
                        } else {
                            showErrorDialog();
                        }

                    } else {
                        showContract(result);
                    }
                }
            }
        });

        loader.execute();

    }

    private void showContract(ServiceContract contract) {

        View dot = rootView.findViewById(R.id.dot);
        TextView contractStatusTextView = (TextView) rootView.findViewById(R.id.contractStatusTextView);
        TextView dealerNameTextView = (TextView) rootView.findViewById(R.id.dealerNameTextView);
        TextView addressTextView = (TextView)  rootView.findViewById(R.id.addressTextView);
        TextView cityStateZipTextView = (TextView)  rootView.findViewById(R.id.cityStateZipTextView);
        TextView effectiveDateTextView = (TextView) rootView.findViewById(R.id.effectiveDateTextView);
        TextView expirationDateTextView = (TextView) rootView.findViewById(R.id.expirationDateTextView);
        TextView originalMileageTextView = (TextView) rootView.findViewById(R.id.originalMileageTextView);
        TextView expirationMileageTextView = (TextView) rootView.findViewById(R.id.expirationMileageTextView);
        TextView descriptionTextView = (TextView) rootView.findViewById(R.id.descriptionTextView);

        // Dates use the device locale's default style. Mileage always uses US grouping, e.g. 36000
        // shows as "36,000" followed by the miles string.
        java.text.DateFormat dateFormat = java.text.DateFormat.getDateInstance();
        NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);

        String miles = getResources().getString(R.string.Vehicle_Maintenance_Content_Upcoming_Miles);

        Drawable dotDrawable = dot.getBackground();

        // The status dot's background is tinted green or red with MULTIPLY, so the drawable's own
        // colour is kept underneath.
        if (isContractCurrent(contract)) {
            dotDrawable.setColorFilter(getResources().getColor(R.color.good_green), PorterDuff.Mode.MULTIPLY);
            contractStatusTextView.setText(R.string.PurchasedServiceContract_Content_ContractIsCurrent);
        } else {
            dotDrawable.setColorFilter(getResources().getColor(R.color.warning_red), PorterDuff.Mode.MULTIPLY);
            contractStatusTextView.setText(R.string.PurchasedServiceContract_Content_ContractIsNotCurrent);
        }

        dealerNameTextView.setText(contract.dealerName);

        // The second address line is added on a new line only when it is present and non-empty.
        if (contract.dealerAddressLine2 != null && !contract.dealerAddressLine2.isEmpty()) {
            addressTextView.setText(contract.dealerAddressLine1 + "\n" + contract.dealerAddressLine2);
        } else {
            addressTextView.setText(contract.dealerAddressLine1);
        }

        // Shown as city, comma, state, space, zip, all taken straight from the contract.
        cityStateZipTextView.setText(contract.dealerCity + ", " + contract.dealerState + " " + contract.dealerZip);

        effectiveDateTextView.setText(dateFormat.format(contract.effectiveDate.getTime()));
        expirationDateTextView.setText(dateFormat.format(contract.expirationDate.getTime()));
        // This shows the odometer recorded in the contract, not the vehicle's live mileage that
        // isContractCurrent uses.
        originalMileageTextView.setText(numberFormat.format(contract.currentOdometer) + " " + miles);
        expirationMileageTextView.setText(numberFormat.format(contract.expirationOdometer) + " " + miles);
        descriptionTextView.setText(contract.planDescription);

        // The container becomes visible only after every field has been filled.
        contentContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Current only when both limits are unmet. At 40,000 miles against a 36,000 limit it is not
     * current even before the date, and equal mileage also counts as not current. Expiration dates
     * parse to midnight at the start of that day, so the day itself counts as expired.
     */
    private boolean isContractCurrent(ServiceContract contract) {

        int currentOdometer = getCurrentOdometer();

        Calendar now = GregorianCalendar.getInstance();

        return currentOdometer < contract.expirationOdometer &&
            now.getTimeInMillis() < contract.expirationDate.getTimeInMillis();

    }

    private int getCurrentOdometer() {
        return MoparApp.getInstance().getActiveVehicle().currentMiles;
    }

    /**
     * Hides the spinner and replaces the content with the not-found text; no dialog or retry is
     * offered.
     */
    private void showNotFound() {
        progressLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        errorTextView.setText(R.string.PurchasedServiceContract_Content_ContractNotFound);
    }

    /**
     * Try again reloads directly; Cancel leaves an inline refresh button instead. onRetry does
     * nothing here.
     */
    private void showErrorDialog() {

        showServerErrorDialog(new CommonUtils.DialogCallback() {

            @Override
            public void onRetry() {

            }

            @Override
            public void onCancel() {
                showRetryLayout();
            }

            @Override
            public void onConfirm() {
                loadContract();
            }
        });
    }

    private void showRetryLayout() {
        // Inflating with rootView as parent but not attached gives the view
        // FrameLayout.LayoutParams, which the cast below relies on.
        final View refreshLayout = getActivity().getLayoutInflater().inflate(R.layout.common_loading_and_error_layout, (FrameLayout) rootView, false);
        ImageView refreshButton = (ImageView) refreshLayout.findViewById(R.id.loading_error_refresh_button);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((FrameLayout) rootView).removeView(refreshLayout);
                progressLayout.setVisibility(View.VISIBLE);
                loadContract();
            }
        });
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) refreshLayout.getLayoutParams();
        params.gravity = Gravity.CENTER;
        refreshLayout.setLayoutParams(params);
        ((FrameLayout) rootView).addView(refreshLayout);
    }

    private void showServerErrorDialog(CommonUtils.DialogCallback listener) {
        // Both messages are joined into the first text argument, and null is passed for the second
        // text argument.
        final String message =
            getString(R.string.AppAlert_Alert_Content_General_ServerError) + " " +
            getString(R.string.AppAlert_Alert_Content_General_PleaseTryAgain);

        CommonUtils.showMoparDialog(
            message, null, getString(android.R.string.cancel), getString(R.string.AppAlert_Alert_Content_General_TryAgain),
            getActivity(), listener);
    }

}
