/*
 * Shows the active vehicle's maintenance records as a filterable list, newest first. onCreateView
 * reloads records through ConProvMaintenance when the active VIN or login email differs from what
 * the provider holds. Otherwise it builds the list straight from the provider's stored records.
 * populateRecords wraps each record in a HistoryItem, and applyFilters then marks each item
 * checked against the current FilterArgs. Those filters come from the tablet overlay through apply
 * or from a returned bundle through onParentStateRestored. The loading flag is reported to an
 * EnabledListener, and a failed load offers a retry dialog or an inline error view.
 */
package com.obdaren.mopar.ownersapp.vehiclemaintenance;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.accidentassistant.ParentForwardingFragment;
import com.obdaren.mopar.ownersapp.common.CommonUtils;
import com.obdaren.mopar.ownersapp.common.ExtendedProgressBar;
import com.obdaren.mopar.ownersapp.data.ConProvMaintenance;
import com.obdaren.mopar.ownersapp.data.MaintenanceRecord;
import com.obdaren.mopar.ownersapp.data.VehicleInfo;
import com.obdaren.vehicleinfo.ram.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ServiceHistoryFragment extends ParentForwardingFragment implements FiltersOverlay.Listener {
    private boolean isTablet;

    private HistoryItemAdapter adapter;
    private List<HistoryItem> items;
    private FilterArgs filters;

    private FrameLayout contentContainer;
    private ListView itemsList;
    private ExtendedProgressBar progressBar;
    private View noRecordsView;
    private FilterButton filterButton;
    private FiltersOverlay filtersOverlay;

    /**
     * Set from the provider when a load succeeds and cleared when it fails.
     */
    private List<MaintenanceRecord> records = new ArrayList<>();
    private boolean loading;

    private EnabledListener enabledListener;

    public boolean isLoading() {
        return loading;
    }

    /**
     * The listener receives the loading flag itself, so a host that wants an enabled state must
     * invert it. filterButton must already be bound, so this can only run after onCreateView's
     * lookups.
     */
    private void setLoading(boolean loading) {
        this.loading = loading;
        if (enabledListener != null)
            enabledListener.onEnabledChanged(loading);
        filterButton.setEnabled(!loading);
    }

    public void setEnabledListener(EnabledListener listener) {
        enabledListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.vm_history_fragment, container, false);

        // Decides whether filters open in the inline overlay or in a dialog.
        isTablet = getResources().getBoolean(R.bool.isTablet);

        filterButton = (FilterButton) view.findViewById(R.id.filtersButton);
        contentContainer = (FrameLayout) view.findViewById(R.id.vm_history_content_container);
        itemsList = (ListView) view.findViewById(R.id.itemsList);
        noRecordsView = view.findViewById(R.id.noRecordsTextView);
        progressBar = (ExtendedProgressBar) view.findViewById(R.id.progressBar);
        progressBar.setColor(MoparApp.brandMainColor);
        if(isTablet) {
            // The overlay is bound only on tablets, and apply and cancel both hide it.
            filtersOverlay = (FiltersOverlay) view.findViewById(R.id.filtersOverlay);

            filterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MoparApp.getInstance().subscribePushChannel("User_Navigated_Filter");
                    filtersOverlay.show(ServiceHistoryFragment.this, filters);
                }
            });
        } else {
            filterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MoparApp.getInstance().subscribePushChannel("User_Navigated_Filter");
                    ServiceHistoryFilterFragment filterDialog = new ServiceHistoryFilterFragment();
                    Bundle args = new Bundle();
                    // onParentStateRestored reads a FilterArgs returned under "result".
                    args.putSerializable("filterArgs", filters);
                    filterDialog.setArguments(args);
                    ServiceHistoryFragment.this.showDialogViaParent(filterDialog, "Filters", 0);
                }
            });
        }

        // Records are reloaded when the stored data belongs to another VIN or account. Otherwise
        // they are shown at once, with no progress bar.
        if(hasProfileChanged())
            loadRecords();
        else
            populateRecords();
        return view;
    }

    private void initFilters() {
        // Create new filters if necessary
        if(filters == null) {
            filters = new FilterArgs();
            filters.includeRecent = true;
            filters.includeUpcoming = true;
            FilterCategory[] categories = FilterCategory.getAll();
            filters.categories = new ArrayList<>();
            for (int i = 0; i < categories.length; i++)
                filters.categories.add(categories[i]);
        }
    }

    private boolean hasProfileChanged() {
        ConProvMaintenance provider = ConProvMaintenance.getInstance(getActivity());
        String vin = MoparApp.getInstance().getActiveVehicle().vin;
        // A logged-out user maps to an empty key, so switching between logged out and any account
        // triggers a reload.
        String serviceKey = MoparApp.getInstance().isLoggedIn()
                ? MoparApp.getInstance().getLoginSession().email : "";

        return !vin.equals(provider.getVin()) || !serviceKey.equals(provider.getServiceKey());
    }

    private void loadRecords() {
        progressBar.setVisibility(View.VISIBLE);
        setLoading(true);
        ConProvMaintenance.getInstance(MoparApp.getInstance()).requestRecords(maintenanceListener);
    }

    private void showRetryAlert() {
        String message = getString(R.string.AppAlert_Alert_Content_General_ServerError) +
                " " +
                getString(R.string.AppAlert_Alert_Content_General_PleaseTryAgain);

        CommonUtils.DialogCallback callback = new CommonUtils.DialogCallback() {
            @Override
            public void onRetry() {
            }

            @Override
            public void onCancel() {
                showErrorView();
            }

            @Override
            public void onConfirm() {
                progressBar.setVisibility(View.VISIBLE);
                loadRecords();
            }
        };

        CommonUtils.showMoparDialog(message,
                null,
                getString(android.R.string.cancel),
                getString(R.string.AppAlert_Alert_Content_General_TryAgain),
                getActivity(), callback);
    }

    private void showErrorView() {
        final View errorView = getActivity().getLayoutInflater().inflate(R.layout.common_loading_and_error_layout, contentContainer, false);

        ImageView refreshButton = (ImageView) errorView.findViewById(R.id.loading_error_refresh_button);

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The error view removes itself before reloading, so another failure adds a single
                // new one rather than stacking.
                contentContainer.removeView(errorView);
                progressBar.setVisibility(View.VISIBLE);
                loadRecords();
            }
        });

        // Inflating with contentContainer as the parent gives FrameLayout params, which are then
        // centered.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) errorView.getLayoutParams();
        params.gravity = Gravity.CENTER;
        errorView.setLayoutParams(params);

        contentContainer.addView(errorView);
    }

    private void populateRecords() {
        // initFilters must run before applyFilters, which reads filters. setLoading(false)
        // re-enables the filter button and reports the end of loading to the host.
        progressBar.setVisibility(View.GONE);

        initFilters();

        setLoading(false);

        MoparApp app = MoparApp.getInstance();
        String vin = app.getActiveVehicle().vin;

        items = new ArrayList<>();

        // Sort the data by date
        List<MaintenanceRecord> data = ConProvMaintenance.getInstance(getActivity()).getRecordsByVin(vin);

        Collections.sort(data, new Comparator() {
            public int compare(Object o1, Object o2) {
                MaintenanceRecord record1 = (MaintenanceRecord) o1;
                MaintenanceRecord record2 = (MaintenanceRecord) o2;

                return compareRecords(record1, record2);
            }

            public int compareRecords(MaintenanceRecord record1, MaintenanceRecord record2) {
                // Comparing record2 to record1 reverses the natural date order, so the newest
                // record comes first.
                return record2.date.compareTo(record1.date);
            }
        });

        // Items are rebuilt on each call, so checked states come only from applyFilters below.
        for (MaintenanceRecord record : data) {
            HistoryItem item = new HistoryItem();
            item.setRecord(record);
            bindClick(item);
            items.add(item);
        }

        adapter = new HistoryItemAdapter(getActivity(), items);

        itemsList.setAdapter(adapter);
        applyFilters();

        // Depends only on the record count, not on how many items the filters check.
        noRecordsView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void bindClick(final HistoryItem item) {
        item.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRecord(item);
            }
        });
    }

    private void openRecord(HistoryItem item) {
        MaintenanceRecordFragment overlay = new MaintenanceRecordFragment();
        Bundle args = new Bundle();
        // Passes the record's composite key rather than the record itself.
        args.putSerializable("record", item.getRecord().compositeKey());
        overlay.setArguments(args);
        showDialogViaParent(overlay, "ViewRecord", 0);
    }

    @Override
    public void onParentStateRestored(Bundle result) {
        // The "result" value must be a FilterArgs; it becomes the current filters object directly.
        if (result != null && result.containsKey("result")) {
            filters = (FilterArgs) result.getSerializable("result");
            applyFilters();
        }
    }

    private void applyFilters() {
        // The +2 counts the recent and upcoming flags. Example: 3 registered categories, all
        // selected, with both flags on gives 5 of 5, sent as -1. Deselecting one category sends 4.
        int totalCount = FilterCategory.getAll().length + 2;
        int filterCount = filters.categories.size();
        if (filters.includeRecent) filterCount++;
        if (filters.includeUpcoming) filterCount++;
        if (filterCount == totalCount) filterCount = -1;
        filterButton.setCount(filterCount);
        for (HistoryItem item : items) {
            List<FilterCategory> categories = item.getRecord().maintenanceItems;
            boolean checked;
            // Unsynced records follow only the recent flag. Synced records need the upcoming flag
            // on and at least one of their categories in the selection, so a synced record with no
            // categories is never checked. contains relies on FilterCategory.equals, which that
            // class does not override, so categories match by identity.
            if (!item.getRecord().synced)
                checked = filters.includeRecent;
            else if (filters.includeUpcoming) {
                checked = false;
                for(FilterCategory category : categories) {
                    if (filters.categories.contains(category)) {
                        checked = true;
                        break;
                    }
                }
            }
            else {
                checked = false;
            }
            item.setChecked(checked);
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void apply(FilterArgs filters) {
        // Copies the incoming filters, category list included, so later changes to the passed
        // object leave this fragment's filters alone.
        this.filters = new FilterArgs();
        this.filters.includeRecent = filters.includeRecent;
        this.filters.includeUpcoming = filters.includeUpcoming;
        this.filters.categories = new ArrayList<>(filters.categories);
        applyFilters();
        filtersOverlay.setVisibility(View.GONE);
    }

    @Override
    public void cancel() {
        filtersOverlay.setVisibility(View.GONE);
    }

    /**
     * Kept in a field so every loadRecords call passes the same listener instance.
     */
    ConProvMaintenance.MaintenanceListener maintenanceListener = new ConProvMaintenance.MaintenanceListener() {
        @Override
        public void onProviderReady(ConProvMaintenance provider) {
            // Results that arrive while isAdded() returns false are dropped, so no views are touched.
            if (isAdded()) {
                MoparApp app = MoparApp.getInstance();
                VehicleInfo vehicle = app.getActiveVehicle();

                records = provider.getRecordsByVin(vehicle.vin);
                // populateRecords also hides the progress bar and clears the loading flag.
                populateRecords();
            }
        }

        @Override
        public void onFailed(Object arg) {
            // The loading flag is not reset here, so the filter button and the host's Add button
            // stay disabled until a later load succeeds.
            if (isAdded()) {
                progressBar.setVisibility(View.GONE);
                records.clear();
                showRetryAlert();
            }
        }
    };

    /**
     * Called with the loading flag's value each time setLoading runs.
     */
    public interface EnabledListener {
        void onEnabledChanged(boolean enabled);
    }
}
