package com.obdaren.mopar.ownersapp.reference;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdaren.mopar.ownersapp.MainAct;
import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.data.ReferenceCategory;
import com.obdaren.vehicleinfo.ram.R;

import java.util.ArrayList;

/**
 * Fragment to display topics in a multi-pane layout on tablets. Each
 * part of the layout is a different fragment so we delegate the left sidebar to
 * CategoryReferenceFragment, and the listing itself to ReferenceFragment.
 */

public class ReferenceFragment2 extends Fragment {
    private ArrayList<ReferenceCategory> topics;
    private CategoryReferenceFragment barFragment;
    private ReferenceCategory selectedTopic;

    protected MainAct activity;
    protected MoparApp app;
    private View contentView;

    /**
     * setBarData must run before the view is created; otherwise no sidebar fragment is placed and
     * no topic is preselected.
     */
    public void setBarData(CategoryReferenceFragment barFragment, ArrayList<ReferenceCategory> topics) {
        this.barFragment = barFragment;
        this.topics = topics;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (MainAct) getActivity();
        app = (MoparApp) activity.getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        contentView = inflater.inflate(R.layout.reference_tablet_frag, container, false);

        if (barFragment != null) {
            getChildFragmentManager().beginTransaction().replace(R.id.reference_tablet_left_bar, barFragment).commit();
        }

        // An existing selection survives view recreation; the first topic is picked only when none
        // is selected and the list is non-empty.
        if (topics != null && topics.size() != 0 && selectedTopic == null) {
            selectedTopic = topics.get(0);
        }
        hideSideBars();
        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // With no topics given, selectedTopic stays null and the detail pane is still built, with
        // a null category.
        showTopic(selectedTopic);
    }

    public void hideSideBars() {
        activity.titleBarRightButton.setVisibility(View.GONE);
        activity.titleBarRightTextButton.setVisibility(View.GONE);
    }

    /**
     * Show the detail pane for the given topic and remember it as the selected one.
     *
     * @param topic The topic we should show.
     */
    public void showTopic(ReferenceCategory topic) {
        selectedTopic = topic;
        // A new detail fragment is built on every call and replaces whatever the contents
        // container held.
        ReferenceFragment topicFragment = new ReferenceFragment();
        topicFragment.setCategory(topic);
        getChildFragmentManager().beginTransaction().replace(R.id.reference_tablet_contents, topicFragment).commit();
    }
}
