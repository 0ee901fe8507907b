package com.obdaren.mopar.ownersapp.parkingreminder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.l;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdaren.mopar.ownersapp.MainAct;
import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.common.CommonUtils;
import com.obdaren.vehicleinfo.ram.R;

import java.lang.reflect.Field;

/**
 * Sets the parking timer. It stores the expiry as a wall-clock time in "parking_timestamp" and
 * schedules broadcasts on the elapsed-realtime clock.
 */
public class ParkingTimerFragment extends l {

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
	
	// Base fragment field "D", cleared reflectively in c()
	private static final Field childFragmentField;
    static {
        Field f = null;
        try {
        	f = l.class.getDeclaredField("D");
            f.setAccessible(true);
        }
        catch (NoSuchFieldException e){
     
        }
        childFragmentField = f;
     
    }
	
	@Override
    public void c() {
        super.c();
        Field childFragmentManagerField = childFragmentField;
        if (childFragmentManagerField != null) {
            try {  
            	childFragmentManagerField.set(this, null);
            } catch (Exception e){
              
            }
        }

    }
	
	@Override
	public void a(Bundle savedInstanceState) {
		super.a(savedInstanceState);		
		parkingFragment = (ParkingReminderFragment2) n();		
	}

	@Override
	public View a(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.a(inflater, container, savedInstanceState);
		mainActivity = (MainAct) j();
		app = (MoparApp) mainActivity.getApplication();
		defaultText = a(R.string.Parking_Reminder_Parking_Reminder_Content_Parking_Timer_Default_Text);
		expireText = j().getString(R.string.Parking_Reminder_Parking_Reminder_Content_Parking_Expire);
		rootView = inflater.inflate(R.layout.pr_set_timer_frag,
				container, false);
		timerHelper = new ParkingTimerFragment2();
		// A stored 0 means no timer is set.
		parkedUntil = app.getLongPreference("parking_timestamp", 0L);
		m().a().b(R.id.parking_reminder_set_timer_container,
				timerHelper).a();
		return rootView;
	}

	protected void cancelTimer() {
		parkedUntil = 0;
		app.setLongPreference("parking_timestamp", 0L);
		parkingFragment.state.cancelTimer();
		// The tick is cancelled only on non-tablet devices.
		if (!MoparApp.isTabletDevice()) {
			timerHelper.cancelTick();
		}
		CommonUtils.cancelParkingAlarms(j());
		timerHelper.resetToSetup();
		// The picker resets to 15 * 60 = 900 seconds.
		timerHelper.setRemainingSeconds(15 * 60);
	}



	public void startTimer() {
		org.b.a.b_2 selectedTime = timerHelper.getSelectedTime();
		updateTimeText(selectedTime);
		parkedUntil = selectedTime.c();
		// The alarm target uses elapsedRealtime to match ELAPSED_REALTIME_WAKEUP, so wall-clock
		// changes do not shift it.
		final long targetTime = SystemClock.elapsedRealtime() + timerHelper.getRemainingMillis();
		app.setLongPreference("parking_timestamp", parkedUntil);
		app.setBooleanPreference("is_timed", true);
		// check that time is more than 5 minutes from current time
		int mins = (int) Math.ceil(Math.round((parkedUntil - System.currentTimeMillis()) / 1000f) / 60f);
		if (mins > 5) {
			CommonUtils.showMoparDialog(
					a(R.string.AppAlert_Alert_Content_Five_Min_Warning_Title),
					null,
					a(R.string.AppAlert_Alert_Content_Five_Min_Warning_Cancel),
					a(R.string.AppAlert_Alert_Content_Five_Min_Warning_Accept),
					j(), new CommonUtils.DialogCallback() {
						@Override
						public void onDismiss() {

						}

						@Override
						public void onCancel() {
							scheduleExpiry(targetTime, false);
						}

						@Override
						public void onAccept() {
							scheduleExpiry(targetTime, true);

						}
					});
		} else {
			scheduleExpiry(targetTime, false);						
		}		
	}
	
	/**
	 * The two alarms use different request codes so they don't replace each other.
	 * FLAG_CANCEL_CURRENT makes a new schedule replace an earlier one with the same code.
	 */
	private void scheduleAlarm(long targetTime, MoparApp app, boolean notify) {
		AlarmManager am = (AlarmManager)(app.getSystemService(Context.ALARM_SERVICE));
		PendingIntent pi = PendingIntent.getBroadcast(app, 334456, 
		          new Intent(app, ParkingExpiredReceiver.class), PendingIntent.FLAG_CANCEL_CURRENT);
		// From API 19, set() may be deferred, so setExact is used to keep the expiry on time.
		if (Build.VERSION.SDK_INT >= 19) {
			am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, targetTime, pi);
		} else {
			am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, targetTime, pi);
		}
		if (notify) {
			pi = PendingIntent.getBroadcast(app, 334455, 
			          new Intent(app, FiveMinutesWarningReceiver.class), PendingIntent.FLAG_CANCEL_CURRENT);
			if (Build.VERSION.SDK_INT >= 19) {
				// 300000 ms is 5 minutes, so the warning fires five minutes before expiry.
				am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, targetTime - 300000, pi);
			} else {
				am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, targetTime - 300000, pi);
			}
		}
	}

	private void scheduleExpiry(final long targetTime, boolean notify) {
		// The warning choice is saved before any alarm is set.
		app.setBooleanPreference("parking_alarm5min", notify);		
		app.startService(new Intent(app, ParkingAlarmService.class));		
		scheduleAlarm(targetTime, app, notify);			
		if (notify) {
			app.subscribePushChannel("User_ParkingTimer_Notification_Enabled");
		} else {
			app.subscribePushChannel("User_ParkingTimer_Notification_Rejected");
		}
		parkingFragment.state.refreshTimerButton();
		timerHelper.refreshState();		
	}

	private void updateTimeText(org.b.a.b_2 selectedTime) {
		String message;
		if (selectedTime != null) {
		    message = expireText;
		    String dateText = expireText;
		    if (selectedTime.k()) {
		        dateText = "Parking expired";
		    }
		    if (selectedTime.i() == mainActivity.getClock().i()) {
		    	dateText += "\n" + dayLabel;
		    } else {
                dateText += selectedTime.a(" EEE,") + "\n" + selectedTime.a("MMM d, yyyy"); 
		    }
			message = dateText + " at " + selectedTime.a("h:mm aa");
		}
	}

	public void setMinutes(int minutes2) {
		if (timerHelper != null) {
			timerHelper.setRemainingSeconds(minutes2);
		}
	}

}
