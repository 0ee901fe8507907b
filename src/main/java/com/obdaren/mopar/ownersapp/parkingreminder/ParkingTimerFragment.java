/*
 * Manages the parking countdown inside the parent's content area by attaching a
 * ParkingTimerFragment2 helper that holds the selected time. startTimer persists the expiry,
 * offers a five-minute warning when enough time remains, and schedules the expiry alarms;
 * cancelTimer clears the persisted state, the alarms and the helper's display. Both are called
 * from ParkingReminderFragment2.onParkNowClicked and use app and timerHelper, so onCreateView must
 * have run first.
 */
package com.obdaren.mopar.ownersapp.parkingreminder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdaren.mopar.ownersapp.MainAct;
import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.common.CommonUtils;
import com.obdaren.vehicleinfo.ram.R;

import java.lang.reflect.Field;

public class ParkingTimerFragment extends Fragment {

	private View rootView;
	long parkedUntil;
	private int minutes = 1;
	private String dayLabel = "Today";
	private String expireText;
	private String defaultText;
	private ParkingTimerFragment2 timerHelper;
	private ParkingReminderFragment2 parkingFragment;
	private MainAct mainActivity;
	private MoparApp app;
	
	// Base fragment field "mChildFragmentManager", cleared reflectively in onDetach()
	private static final Field childFragmentField;
    static {
        Field f = null;
        try {
        	// The lookup runs once at class load; a missing field leaves childFragmentField null,
        	// and onDetach then skips the clearing.
        	f = Fragment.class.getDeclaredField("mChildFragmentManager");
            f.setAccessible(true);
        }
        catch (NoSuchFieldException e){
     
        }
        childFragmentField = f;
     
    }
	
	@Override
    public void onDetach() {
        super.onDetach();
        Field childFragmentManagerField = childFragmentField;
        if (childFragmentManagerField != null) {
            try {  
            	childFragmentManagerField.set(this, null);
            } catch (Exception e){
              
            }
        }

    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		parkingFragment = (ParkingReminderFragment2) getParentFragment();		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		mainActivity = (MainAct) getActivity();
		app = (MoparApp) mainActivity.getApplication();
		defaultText = getString(R.string.Parking_Reminder_Parking_Reminder_Content_Parking_Timer_Default_Text);
		expireText = getActivity().getString(R.string.Parking_Reminder_Parking_Reminder_Content_Parking_Expire);
		rootView = inflater.inflate(R.layout.pr_set_timer_frag,
				container, false);
		timerHelper = new ParkingTimerFragment2();
		// Restores the persisted expiry in epoch milliseconds, or 0 when no timer is set.
		parkedUntil = app.getLongPreference("parking_timestamp", 0L);
		getChildFragmentManager().beginTransaction().replace(R.id.parking_reminder_set_timer_container,
				timerHelper).commit();
		return rootView;
	}

	protected void cancelTimer() {
		parkedUntil = 0;
		app.setLongPreference("parking_timestamp", 0L);
		parkingFragment.state.cancelTimer();
		if (!MoparApp.isTabletDevice()) {
			timerHelper.cancelTick();
		}
		CommonUtils.cancelParkingAlarms(getActivity());
		timerHelper.resetToSetup();
		// Resets the helper to 15 * 60 = 900 seconds.
		timerHelper.setRemainingSeconds(15 * 60);
	}



	public void startTimer() {
		org.joda.time.DateTime selectedTime = timerHelper.getSelectedTime();
		updateTimeText(selectedTime);
		parkedUntil = selectedTime.getMillis();
		// The alarm time uses the elapsed-realtime clock to match ELAPSED_REALTIME_WAKEUP below,
		// so wall clock changes do not shift it; parkedUntil stays in wall-clock milliseconds for
		// the preference.
		final long targetTime = SystemClock.elapsedRealtime() + timerHelper.getRemainingMillis();
		app.setLongPreference("parking_timestamp", parkedUntil);
		app.setBooleanPreference("is_timed", true);
		// check that time is more than 5 minutes from current time
		int mins = (int) Math.ceil(Math.round((parkedUntil - System.currentTimeMillis()) / 1000f) / 60f);
		if (mins > 5) {
			// onCancel schedules expiry without the warning alarm and onConfirm schedules it with
			// one; onRetry does nothing, so nothing is scheduled along that path.
			CommonUtils.showMoparDialog(
					getString(R.string.AppAlert_Alert_Content_Five_Min_Warning_Title),
					null,
					getString(R.string.AppAlert_Alert_Content_Five_Min_Warning_Cancel),
					getString(R.string.AppAlert_Alert_Content_Five_Min_Warning_Accept),
					getActivity(), new CommonUtils.DialogCallback() {
						@Override
						public void onRetry() {

						}

						@Override
						public void onCancel() {
							scheduleExpiry(targetTime, false);
						}

						@Override
						public void onConfirm() {
							scheduleExpiry(targetTime, true);

						}
					});
		} else {
			scheduleExpiry(targetTime, false);						
		}		
	}
	
	private void scheduleAlarm(long targetTime, MoparApp app, boolean notify) {
		AlarmManager am = (AlarmManager)(app.getSystemService(Context.ALARM_SERVICE));
		// FLAG_CANCEL_CURRENT replaces any earlier expiry intent with this request code, so
		// restarting the timer leaves a single expiry alarm; the warning below uses a different
		// code and does not replace it.
		PendingIntent pi = PendingIntent.getBroadcast(app, 334456, 
		          new Intent(app, ParkingExpiredReceiver.class), PendingIntent.FLAG_CANCEL_CURRENT);
		// From API 19 set() may be delivered inexactly, so setExact keeps the alarm on time.
		if (Build.VERSION.SDK_INT >= 19) {
			am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, targetTime, pi);
		} else {
			am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, targetTime, pi);
		}
		if (notify) {
			pi = PendingIntent.getBroadcast(app, 334455, 
			          new Intent(app, FiveMinutesWarningReceiver.class), PendingIntent.FLAG_CANCEL_CURRENT);
			if (Build.VERSION.SDK_INT >= 19) {
				// 300000 ms is five minutes before expiry; no warning alarm is set when notify is
				// false.
				am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, targetTime - 300000, pi);
			} else {
				am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, targetTime - 300000, pi);
			}
		}
	}

	private void scheduleExpiry(final long targetTime, boolean notify) {
		// The chosen warning setting is stored before the alarm service starts and the alarms are
		// set.
		app.setBooleanPreference("parking_alarm5min", notify);		
		app.startService(new Intent(app, ParkingAlarmService.class));		
		scheduleAlarm(targetTime, app, notify);			
		if (notify) {
			app.subscribePushChannel("User_ParkingTimer_Notification_Enabled");
		} else {
			app.subscribePushChannel("User_ParkingTimer_Notification_Rejected");
		}
		parkingFragment.state.refreshTimerButton();
		timerHelper.refreshTimer();		
	}

	private void updateTimeText(org.joda.time.DateTime selectedTime) {
		String message;
		if (selectedTime != null) {
		    message = expireText;
		    String dateText = expireText;
		    if (selectedTime.isBeforeNow()) {
		        dateText = "Parking expired";
		    }
		    // Compares the day of month with the activity clock: the same day appends the day
		    // label on a new line, any other day appends the weekday and full date.
		    if (selectedTime.getDayOfMonth() == mainActivity.getClock().getDayOfMonth()) {
		    	dateText += "\n" + dayLabel;
		    } else {
                dateText += selectedTime.toString(" EEE,") + "\n" + selectedTime.toString("MMM d, yyyy"); 
		    }
			message = dateText + " at " + selectedTime.toString("h:mm aa");
		}
	}

	public void setRemainingSeconds(int minutes2) {
		// Ignored until onCreateView has created the helper.
		if (timerHelper != null) {
			timerHelper.setRemainingSeconds(minutes2);
		}
	}

}
