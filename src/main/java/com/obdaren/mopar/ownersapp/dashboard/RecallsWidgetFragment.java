/*
 * Lists vehicles with open recalls as tappable rows, one per VIN, each with a badge that counts
 * its recalls. The data comes from the shared MoparApp.apiConfig. loadRecalls rebuilds the whole
 * list each time the fragment resumes, and also whenever a local broadcast with action
 * recalls_intent arrives while the fragment is resumed. Depending on apiConfig, the widget shows a
 * spinner, a server-error message, a no-recalls message or the rows. Recalls are grouped by VIN
 * into RecallGroup objects, ordered by fetch time and inflated into contentLayout with dividers
 * between them. Tapping a row opens the recalls screen for that VIN.
 */
package com.obdaren.mopar.ownersapp.dashboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdaren.mopar.ownersapp.MainAct;
import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.api.RecallInfo;
import com.obdaren.mopar.ownersapp.common.CommonUtils;
import com.obdaren.mopar.ownersapp.common.CustomFontTextView;
import com.obdaren.mopar.ownersapp.common.ExtendedProgressBar;
import com.obdaren.vehicleinfo.ram.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecallsWidgetFragment extends android.support.v4.app.Fragment {
    /**
     * Stored in onCreateView and used as the Context for broadcasts, inflation and navigation.
     */
    private MainAct activity;
    private View rootView;
    private LinearLayout contentLayout;
    /**
     * Created in onCreateView, registered in onResume and unregistered in onPause, so the list
     * only reloads from broadcasts while the fragment is resumed.
     */
    private RecallsReceiver receiver;
    private RelativeLayout spinnerBox;
    private CustomFontTextView messageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (MainAct) getActivity();
        rootView = inflater.inflate(R.layout.dashboard_widget_recalls, container, false);
        contentLayout = (LinearLayout) rootView.findViewById(R.id.recalls_content);
        spinnerBox = (RelativeLayout) rootView.findViewById(R.id.recalls_spinner_box);
        messageView = (CustomFontTextView) rootView.findViewById(R.id.recalls_message);
        ExtendedProgressBar progressBar = (ExtendedProgressBar) rootView.findViewById(R.id.recalls_progress_bar);
        progressBar.setColor(MoparApp.brandMainColor);
        receiver = new RecallsReceiver();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        android.support.v4.content.LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, new IntentFilter("recalls_intent"));
        loadRecalls();
    }

    @Override
    public void onPause() {
        super.onPause();
        android.support.v4.content.LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
    }

    /**
     * Replaces the spinner with a fixed message, so callers rely on it to hide the spinner as
     * well.
     */
    private void showMessage(int textId) {
        spinnerBox.setVisibility(View.GONE);
        messageView.setVisibility(View.VISIBLE);
        messageView.setText(textId);
    }

    private void loadRecalls() {
        // The list is cleared first so that repeated loads, such as a broadcast arriving after
        // onResume, never stack duplicate rows.
        contentLayout.removeAllViews();

        // A null apiConfig with a network available is treated as still loading: the spinner stays
        // up until a broadcast triggers another load. With no network the server-error text is
        // shown instead.
        if (MoparApp.apiConfig == null) {
            if (CommonUtils.isNetworkAvailable(activity)) {
                contentLayout.removeAllViews();
                spinnerBox.setVisibility(View.VISIBLE);
                messageView.setVisibility(View.GONE);
            } else {
                showMessage(R.string.AppAlert_Alert_Content_General_ServerError);
            }
        } else if (MoparApp.apiConfig.status == 0) {
            showMessage(R.string.AppAlert_Alert_Content_General_ServerError);
        } else if (MoparApp.apiConfig.status == 2) {
            showMessage(R.string.Everyday_Care_Recalls_No_Recalls_Found);
        } else {
            spinnerBox.setVisibility(View.GONE);
            messageView.setVisibility(View.GONE);
            // One row per vehicle, counting its recalls
            Map<String, RecallGroup> recallsMap = new HashMap<>();
            for (int i = 0; i < MoparApp.apiConfig.recalls.size(); i++) {
                RecallInfo recall = MoparApp.apiConfig.recalls.get(i);
                // Recalls that lack a VIN, colour or make are skipped, so they are neither counted
                // nor shown.
                if (recall.vin == null || recall.color == null || recall.make == null) continue;
                // The first recall for a VIN creates the group with count 1 and supplies its title
                // and date, and later recalls only add to the count. Three recalls for one VIN
                // give one row that shows 3.
                if (recallsMap.containsKey(recall.vin)) {
                    recallsMap.get(recall.vin).count++;
                } else {
                    recallsMap.put(recall.vin, new RecallGroup(recall));
                }
            }
            // Every entry may be filtered out, and then the no-recalls text is shown even though
            // the status asked for rows.
            if (recallsMap.size() == 0) {
                showMessage(R.string.Everyday_Care_Recalls_No_Recalls_Found);
            } else {
                List<RecallGroup> list = new ArrayList<>(recallsMap.values());
                // compareTo puts later fetch times first, and the reverse then puts the earliest
                // first. Dates 100 and 200 sort to [200, 100] and end as [100, 200].
                Collections.sort(list);
                Collections.reverse(list);
                for (int i = 0; i < list.size(); i++) {
                    RecallGroup group = list.get(i);
                    // Inflated with no parent, so the root layout attributes in the row's XML are
                    // not applied to it.
                    RelativeLayout recallRow = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.dashboard_widget_recalls_row, null);
                    TextView title = (TextView) recallRow.findViewById(R.id.recalls_widget_row_title);
                    title.setText(group.title);
                    CustomFontTextView recallCounter = (CustomFontTextView) recallRow.findViewById(R.id.recalls_widget_row_counter);
                    ImageView recallCounterBackground = (ImageView) recallRow.findViewById(R.id.recalls_widget_row_counter_back);
                    // A count up to 9 shows the number. A count of 10 or more shows 9+ on a
                    // background widened to the extended counter width, so 12 recalls display as
                    // 9+.
                    if (group.count < 10) {
                        recallCounter.setText("" + group.count);
                    } else {
                        recallCounter.setText("9+");
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) recallCounterBackground.getLayoutParams();
                        layoutParams.width = getResources().getDimensionPixelSize(R.dimen.recalls_extended_counter_width);
                        recallCounterBackground.setLayoutParams(layoutParams);
                    }
                    recallCounter.setTextColor(MoparApp.brandSecondaryColor);
                    recallCounterBackground.setColorFilter(MoparApp.brandMainColor);
                    recallRow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            MoparApp.getInstance().subscribePushChannel("User_Navigated_Recalls");
                            // Opens the recalls screen keyed by this group's VIN.
                            activity.showRecalls(group.key, false);
                        }
                    });
                    contentLayout.addView(recallRow);
                    // Dividers go only between rows, so three rows get two dividers.
                    if (i < list.size() - 1) {
                        View divider = new View(activity);
                        divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.general_divider)));
                        divider.setBackgroundColor(getResources().getColor(R.color.k40));
                        contentLayout.addView(divider);
                    }
                }
            }
        }
    }

    /**
     * Every broadcast it receives triggers a full reload, whatever the intent carries.
     */
    public class RecallsReceiver extends BroadcastReceiver {
        public RecallsReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            loadRecalls();
        }
    }

    /**
     * Per-VIN totals for one row: the recall count, the first recall's fetchTime as date, a
     * display title and the VIN as key.
     */
    private class RecallGroup implements Comparable {
        int count;
        long date;
        String title;
        String key;

        @Override
        public int compareTo(Object o) {
            return compareByDate((RecallGroup) o);
        }

        private RecallGroup(RecallInfo recall) {
            count = 1;
            // The title joins dealerNote, year, colour and make, separated by spaces.
            title = recall.dealerNote + " " + recall.year + " " + recall.color + " " + recall.make;
            key = recall.vin;
            date = recall.fetchTime;
        }

        /**
         * Compares the other group's date against this one, so a later date sorts earlier. A null
         * argument counts as equal.
         */
        public int compareByDate(RecallGroup widgetGroup) {
            if (widgetGroup != null) return compareLongs(widgetGroup.date, date);
            else return 0;
        }

        /**
         * Returns -1, 0 or 1 without subtracting, so a large gap between the two values cannot
         * overflow an int result.
         */
        public int compareLongs(long long1, long long2) {
            return long1 < long2 ? -1 : (long1 == long2 ? 0 : 1);
        }
    }
}
