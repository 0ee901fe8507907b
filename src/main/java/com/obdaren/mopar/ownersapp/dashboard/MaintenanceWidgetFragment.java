/*
 * Shows the active vehicle's next maintenance mileage as a dashboard card. One root layout
 * switches between content, a progress spinner, a login prompt and a server-error message.
 * onCreateView picks the starting state: a session with an access token either fetches the
 * schedule through MaintenanceManager or, when no refresh is needed, shows what the manager
 * already caches, and anything else shows the login prompt. After a successful fetch the optional
 * OnRefreshListener is told, and then the card redraws from MaintenanceManager.cachedSchedule
 * rather than from the callback's argument. Tapping the header opens the maintenance screen or,
 * without a valid session, logs out and returns to login.
 */
package com.obdaren.mopar.ownersapp.dashboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdaren.mopar.ownersapp.MainAct;
import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.api.AuthService;
import com.obdaren.mopar.ownersapp.common.ExtendedProgressBar;
import com.obdaren.mopar.ownersapp.common.ResultCallback;
import com.obdaren.mopar.ownersapp.vehiclemaintenance.MaintenanceInfo;
import com.obdaren.mopar.ownersapp.vehiclemaintenance.MaintenanceManager;
import com.obdaren.vehicleinfo.ram.R;

import java.text.NumberFormat;
import java.util.Locale;

/*
    Widget for vehicle maintenance.
 */
public class MaintenanceWidgetFragment extends android.support.v4.app.Fragment {

    /**
     * initViews fills these view references from rootView, and every show method depends on them,
     * so initViews must run before any of those methods.
     */
    View rootView;
    View contentLayout;
    View progressLayout;
    TextView errorView;
    ExtendedProgressBar progressBar;
    /**
     * Optional listener set through setOnRefreshListener; it may stay null, which notifyListener
     * tolerates.
     */
    OnRefreshListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dashboard_widget_vehicle_maintenance, container, false);
        initViews();
        setupHeader();
        // Both checks are needed here: a logged-in flag with no access token is handled the same
        // way as being logged out.
        if (MoparApp.getInstance().isLoggedIn() && AuthService.getAccessToken() != null) {
            // When the manager reports no refresh is needed, a recreated widget reuses the cached
            // schedule instead of fetching it again.
            if (MaintenanceManager.needsRefresh()) {
                loadMaintenance();
            } else {
                showMaintenanceInfo();
            }
        } else {
            showLoginPrompt();
        }
        return rootView;
    }

    private void initViews() {
        contentLayout = rootView.findViewById(R.id.contentLayout);
        progressLayout = rootView.findViewById(R.id.progressLayout);
        errorView = (TextView) rootView.findViewById(R.id.errorView);
        progressBar = (ExtendedProgressBar) rootView.findViewById(R.id.progressBar);
        ImageView arrowImage = (ImageView) rootView.findViewById(R.id.arrow);
        // Both arrow icons and the spinner take the brand colour read at view creation.
        arrowImage.setColorFilter(MoparApp.brandMainColor);
        ImageView appointmentArrowImage = (ImageView) rootView.findViewById(R.id.appointmentArrow);
        appointmentArrowImage.setColorFilter(MoparApp.brandMainColor);
        progressBar.setColor(MoparApp.brandMainColor);
    }

    private void setupHeader() {
        View headerLayout = rootView.findViewById(R.id.headerLayout);
        headerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast assumes the host activity is MainAct. The session is checked again at
                // tap time because it may have changed since the view was built.
                MainAct activity = (MainAct) getActivity();
                if (MoparApp.getInstance().isLoggedIn() && AuthService.getAccessToken() != null) {
                    MoparApp.getInstance().subscribePushChannel("User_Navigated_Maintenance");
                    activity.showMaintenanceScreen(true);
                } else {
                    // A stale login is cleared before the user is sent to the splash login screen.
                    MoparApp.getInstance().logout();
                    activity.goToSplashLogin();
                }
            }
        });
        // The appointment row is always hidden in this widget, whatever the login state.
        rootView.findViewById(R.id.makeAppointmentLayout).setVisibility(View.GONE);
    }

    private void showLoginPrompt() {
        contentLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        errorView.setText(R.string.Vehicle_Maintenance_Content_Widget_Login_Prompt);
    }

    private void loadMaintenance() {
        contentLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        MoparApp app = MoparApp.getInstance();
        // The fetch is keyed by the session uid and the active vehicle's VIN.
        MaintenanceManager.fetchSchedule(app.getLoginSession().uid, app.getActiveVehicle().vin, new ResultCallback<MaintenanceInfo>() {
            @Override
            public void onResult(MaintenanceInfo scheduleItem, Object error) {
                // The callback may arrive after the fragment is detached, and isAdded keeps it
                // from touching views at that point.
                if (isAdded()) {
                    // A null result counts as a failure even when no error object is given.
                    if (error != null || scheduleItem == null) {
                        showServerError();
                    } else {
                        // The listener is told before the card redraws from the manager's cache.
                        notifyListener();
                        showMaintenanceInfo();
                    }
                }
            }
        });
    }

    private void showMaintenanceInfo() {
        contentLayout.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);
        TextView nextMaintenance = (TextView) rootView.findViewById(R.id.nextMaintenanceTextView);
        View milesTextView = rootView.findViewById(R.id.milesTextView);
        // This uses US grouping whatever the device locale, so a futureMileage of 12000 renders as
        // 12,000.
        NumberFormat numberformat = NumberFormat.getInstance(Locale.US);
        if (MaintenanceManager.cachedSchedule != null) {
            nextMaintenance.setText(numberformat.format(MaintenanceManager.cachedSchedule.futureMileage));
            milesTextView.setVisibility(View.VISIBLE);
        } else {
            // With nothing cached, the number is blanked and the miles label hidden so that the
            // unit never shows on its own.
            nextMaintenance.setText("");
            milesTextView.setVisibility(View.GONE);
        }
    }

    private void showServerError() {
        contentLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        errorView.setText(R.string.AppAlert_Alert_Content_General_ServerError);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    private void notifyListener() {
        if (listener!=null) {
            listener.onRefresh();
        }
    }

    public interface OnRefreshListener {
        public void onRefresh();
    }
}
