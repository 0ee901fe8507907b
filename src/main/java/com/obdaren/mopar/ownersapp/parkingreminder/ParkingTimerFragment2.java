package com.obdaren.mopar.ownersapp.parkingreminder;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdaren.mopar.ownersapp.MainAct;
import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.parkingreminder.timepickerview.TimePickerView;
import com.obdaren.vehicleinfo.ram.R;

import org.joda.time.DateTime;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows the parking timer picker. The "parking_timestamp" preference holds the expiry time in
 * epoch millis, and 0 means no timer is set.
 */
public class ParkingTimerFragment2 extends Fragment
{

    protected MoparApp app;

    private View timerView;
    private TimePickerView picker;
    private Timer timer;
    /**
     * Copy of the stored expiry. It is re-read from preferences on every refreshTimer call.
     */
    private long expiryMillis;

    // ------------------------------------------------------------------------------------------------

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        app = (MoparApp) getActivity().getApplication();
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        super.onCreateView( inflater, container, savedInstanceState );

        // inflate the view for this fragment
        timerView = inflater.inflate( R.layout.pr_timer_view_frag, container, false );

        // get a handle on the timer view for later use
        picker = (TimePickerView) timerView.findViewById( R.id.pr_time_picker_view );

        expiryMillis = app.getLongPreference( "parking_timestamp", (long) 0 );

        //--------------------------------
        // show appropriate mode depending
        // on whether something was already
        // set with our parking timer
        //--------------------------------
        if ( expiryMillis == 0 )
        {
            picker.playIntroAnimation();
        }
        else
           picker.showCountdown();

        refreshTimer();

        return timerView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        refreshTimer();
    }

    /**
     * Starts the one-second tick only while an expiry is stored, and stops it otherwise. On
     * tablets nothing happens, so no tick runs there.
     */
    void refreshTimer()
    {
        // update our view based on the persisted parking timestamp
        if ( !MoparApp.isTabletDevice() )
        {
            expiryMillis = app.getLongPreference( "parking_timestamp", (long) 0 );

            if ( expiryMillis != 0 )
            {
                // The null check stops repeated calls, from creation and from onResume(), from stacking a
                // second Timer.
                if ( timer == null )
                {
                    timer = new Timer();
                    // A delay of 0 runs the first tick at once, so the label is right before a
                    // second has passed.
                    timer.scheduleAtFixedRate( new TickTask(), (long) 0, (long) 1000 );  // repeat every 1s
                }
            }
            else
            {
                //--------------------------------------
                // cancel any timer that may be running
                // because no timestamp is stored
                //--------------------------------------
                cancelTick();
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        cancelTick();
    }

    // ------------------------------------------------------------------------------------------------

    /**
     * Refresh the controller view to indicate countdown progress.
     */
    private void tick()
    {
        // Rounds to the nearest second: 90,400 ms left gives 90 and 90,600 ms gives 91. Past
        // expiry gives a negative value, which setSeconds clamps to 0.
        int seconds = Math.round( (float) (expiryMillis - System.currentTimeMillis()) / (float) 1000.0 );
        setRemainingSeconds( seconds );
    }

    /**
     * TimerTask used to tick every second to update the remaining time.
     */
    private class TickTask extends TimerTask
    {
        /**
         * This runs on the Timer's own thread, so the view update is posted through the activity
         * handler rather than done here.
         */
        public void run()
        {
            ( (MainAct) getActivity() ).getHandler().post(  new Runnable()
            {
                public void run()
                {
                    tick();
                }
            } );
        }
    }

    // ----------------------------------------------------------------------------------

    /**
     * Getter for the currently selected time.
     */
    public DateTime getSelectedTime()
    {
        return picker.getSelectedTime();
    }

    /**
     * Determine exactly how many millis into the future this timer is set for.
     */
    public long getRemainingMillis()
    {
        // Comes from the picker's current selection, not from expiryMillis.
        return picker.getTimeDiff();
    }

    /**
     * Switch the timer view to the non-interactive countdown display.
     */
    public void resumeCountdown()
    {
        picker.showCountdown();
    }

    /**
     * Reset the timer view to display the control wheel for setting the alarm.
     */
    public void resetToSetup()
    {
        picker.showSetting();
    }

    /**
     * Programatically set the remaining alarm time.
     */
    public void setRemainingSeconds( int seconds )
    {
        picker.setSeconds( seconds );
    }

    // ----------------------------------------------------------------------------------

    /**
     * Cancel the tick timer, if it's running.
     */
    public void cancelTick()
    {
        if ( timer != null )
        {
            // A cancelled java.util.Timer cannot be scheduled again. Nulling it lets refreshTimer
            // build a new one.
            timer.cancel();
            timer = null;
        }
    }}
