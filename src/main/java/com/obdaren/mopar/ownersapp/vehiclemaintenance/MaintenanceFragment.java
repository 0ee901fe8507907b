/*
 * Hosts the vehicle-maintenance screen: a header banner and two tabs that swap an upcoming-mileage
 * child fragment and a service-history child fragment in and out of one container. onCreateView
 * builds the header, binds the tabs and attaches their listeners. When there is no access token it
 * logs out and goes to the splash login. Otherwise it reopens the tab last saved in the arguments
 * Bundle. Each tab switch writes its name into that Bundle, so a later onCreateView opens the same
 * tab. The header subtitle acts as an Add button only on the history tab, and its enabled state
 * follows the history fragment's loading flag.
 */
package com.obdaren.mopar.ownersapp.vehiclemaintenance;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdaren.mopar.ownersapp.MainAct;
import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.accidentassistant.AccidentBannerController;
import com.obdaren.mopar.ownersapp.accidentassistant.ParentForwardingFragment;
import com.obdaren.mopar.ownersapp.api.AuthService;
import com.obdaren.mopar.ownersapp.common.CommonUtils;
import com.obdaren.vehicleinfo.ram.R;

import java.util.List;

public class MaintenanceFragment extends ParentForwardingFragment {

    /**
     * Fetched once when the fragment object is built, then reused by the click handlers to
     * subscribe push channels.
     */
    private MoparApp app = MoparApp.getInstance();
    private AccidentBannerController header;
    private MaintenanceTab upcomingTab;
    private MaintenanceTab historyTab;
    /**
     * Typed as a plain Fragment; showUpcoming fills it with a MaintenanceMileageFragment the first
     * time it runs.
     */
    private android.support.v4.app.Fragment upcomingFragment;
    private ServiceHistoryFragment historyFragment;

    /**
     * saveTab later calls putString on getArguments() without a null check. It depends on this Bundle being
     * handed to setArguments here.
     */
    public MaintenanceFragment() {
        // Init args
        setArguments(new Bundle());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.vm_main_fragment, container, false);

        // The header must exist before restoreTab, because both tab methods change it. The tabs
        // are bound before setupTabListeners attaches click handlers to them.
        setupHeader();
        bindTabs(view);
        setupTabListeners();

        // Without a token no tab is restored and no child fragment is added, but the inflated view
        // is still returned.
        if(AuthService.getAccessToken() == null) {
            MoparApp.getInstance().logout();
            ((MainAct)getActivity()).goToSplashLogin();
        }
        else {
            restoreTab();
        }

        return view;
    }

    private void setupHeader() {
        Bundle args = getArguments();
        header = new AccidentBannerController((MainAct)getActivity());
        header.showTitle(R.string.Vehicle_Maintenance_Content_Title);
        // A missing or false showBackArrow shows the loading state instead of a back button.
        if(args != null && args.getBoolean("showBackArrow", false))
            header.showBackButton();
        else
            header.showLoading();
        header.setSubtitleClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.subscribePushChannel("User_Navigated_Add");
                addRecord();
            }
        });
    }

    private void bindTabs(View view) {
        upcomingTab = (MaintenanceTab) view.findViewById(R.id.upcomingTab);
        historyTab = (MaintenanceTab) view.findViewById(R.id.historyTab);
    }

    private void setupTabListeners() {
        upcomingTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.subscribePushChannel("User_Navigated_Upcoming");
                showUpcoming();
            }
        });

        historyTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.subscribePushChannel("User_Navigated_History");
                showHistory();
            }
        });
    }

    private void restoreTab() {
        // This early enable does not last: showUpcoming hides the subtitle, and showHistory
        // disables it again until loading ends.
        header.setSubtitleEnabled(true);
        Bundle args = getArguments();
        String tab = "upcoming";
        // With no "tab" key the screen opens on upcoming. Any stored value other than exactly
        // "upcoming", including null, opens history.
        if(args != null && args.containsKey("tab")) {
            tab = args.getString("tab");
        }
        if("upcoming".equals(tab))
            showUpcoming();
        else
            showHistory();
    }

    private void showUpcoming() {
        // The tab fragment is created once and reused. When it already exists and isAdded() is true,
        // only the tab state and the header change, and no transaction runs.
        if(upcomingFragment == null || !upcomingFragment.isAdded()) {
            CommonUtils.hideKeyboard(getActivity());
            saveTab("upcoming");
            upcomingTab.setChecked(true);
            historyTab.setChecked(false);
            if (upcomingFragment == null) {
                upcomingFragment = new MaintenanceMileageFragment();
            }
            header.hideSubtitle();
            showFragment(upcomingFragment);
        }
        else {
            upcomingTab.setChecked(true);
            historyTab.setChecked(false);
            header.hideSubtitle();
        }
    }

    private void showHistory() {
        // Follows the same create-once scheme as showUpcoming. The enabled listener is attached
        // only when the history fragment is first created.
        if(historyFragment == null || !historyFragment.isAdded()) {
            CommonUtils.hideKeyboard(getActivity());
            saveTab("history");
            upcomingTab.setChecked(false);
            historyTab.setChecked(true);
            if (historyFragment == null) {
                historyFragment = new ServiceHistoryFragment();
                historyFragment.setEnabledListener(new ServiceHistoryFragment.EnabledListener() {
                    @Override
                    public void onEnabledChanged(boolean enabled) {
                        // isAdded stops a late report from touching the header after this fragment
                        // leaves its activity. setLoading passes the loading flag, so the subtitle
                        // is enabled only when loading is false.
                        if(isAdded())
                            header.setSubtitleEnabled(!enabled);
                    }
                });
            }
            header.showSubtitle(R.string.Vehicle_Maintenance_Content_Button_Add);
            // Stays disabled until the history fragment reports loading as false through the
            // listener.
            header.setSubtitleEnabled(false);
            showFragment(historyFragment);
        }
        else {
            upcomingTab.setChecked(false);
            historyTab.setChecked(true);
            header.showSubtitle(R.string.Vehicle_Maintenance_Content_Button_Add);
            // An already-added fragment sends no new report, so the enabled state is read directly
            // from isLoading.
            header.setSubtitleEnabled(!historyFragment.isLoading());
        }
    }

    private void saveTab(String tab) {
        getArguments().putString("tab", tab);
    }

    private void addRecord() {
        MaintenanceRecordFragment fragment = new MaintenanceRecordFragment();
        showDialogViaParent(fragment, "NewRecord", 0);
    }

    private void showFragment(android.support.v4.app.Fragment fragment) {
        android.support.v4.app.FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // replace removes the other tab's fragment from the container, so its isAdded becomes
        // false. Switching back then commits a new transaction with that same instance.
        transaction.replace(R.id.fragmentContainer, fragment);
        transaction.commit();
    }

    @Override
    public void onParentStateRestored(Bundle result) {
        // Only bundles with a "result" key are forwarded, and only to the first child fragment, if
        // it is a ParentForwardingFragment.
        if(result != null && result.containsKey("result")) {
            List<android.support.v4.app.Fragment> fragments = getChildFragmentManager().getFragments();
            if(fragments.size() > 0) {
                android.support.v4.app.Fragment fragment = fragments.get(0);
                if(fragment instanceof ParentForwardingFragment) {
                    ((ParentForwardingFragment) fragment).onParentStateRestored(result);
                }
            }
        }
    }
}
