/*
 * Wraps one maintenance record for a list row, together with its click listener and a checked
 * flag, and tells every registered Observer after any setter runs.
 */
package com.obdaren.mopar.ownersapp.vehiclemaintenance;

import android.view.View;

import com.obdaren.mopar.ownersapp.data.MaintenanceRecord;

import java.util.Observable;

public class HistoryItem extends Observable {
    private MaintenanceRecord record;
    private View.OnClickListener clickListener;
    private boolean checked;

    public MaintenanceRecord getRecord() { return record; }

    public void setRecord(MaintenanceRecord record) {
        this.record = record;
        notifyChanged();
    }

    public View.OnClickListener getClickListener() { return clickListener; }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
        notifyChanged();
    }

    public boolean isChecked() { return checked; }

    public void setChecked(boolean checked) {
        this.checked = checked;
        notifyChanged();
    }

    private void notifyChanged() {
        // Observable skips notifyObservers unless the changed flag is set first. notifyObservers
        // then clears the flag and passes no argument.
        setChanged();
        notifyObservers();
    }
}
