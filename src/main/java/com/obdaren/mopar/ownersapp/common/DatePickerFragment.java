/*
 * Shows a system date dialog and turns the chosen year, month and day into epoch milliseconds for
 * whichever listener was set.
 */
package com.obdaren.mopar.ownersapp.common;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Date picker dialog opened on today's date. The picked day (at midnight, local time) is handed to
 * the listener as a millisecond timestamp.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private DateSelectedListener listener;

    public void setListener(DateSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar c = Calendar.getInstance();
        return new DatePickerDialog(getActivity(), this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes the time fields, so the picked day yields its local midnight and not the
        // current clock time carried over from getInstance().
        c.clear();
        // DatePicker and Calendar both count months from 0, so the month passes through unchanged.
        c.set(year, month, dayOfMonth);
        // With no listener set, the choice is dropped.
        if (listener != null) {
            listener.onDateSelected(c.getTimeInMillis());
        }
    }

    public interface DateSelectedListener {
        void onDateSelected(long timestamp);
    }
}
