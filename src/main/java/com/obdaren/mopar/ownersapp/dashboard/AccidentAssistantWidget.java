/*
 * Shows a dashboard card whose body text depends on whether the user has any insurance on file, a
 * flag the parent dashboard passes in as the "enteredInsurance" argument. Tapping the card
 * subscribes to a push channel and asks the host activity to open the accident assistant.
 */
package com.obdaren.mopar.ownersapp.dashboard;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdaren.mopar.ownersapp.MainAct;
import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.vehicleinfo.ram.R;

public class AccidentAssistantWidget extends Fragment implements
		View.OnClickListener {

	private boolean enteredInsurance;
	private TextView titleText;

	private MainAct activity;
	private MoparApp app;
	private RelativeLayout articleLayout;
	private View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(
				R.layout.dashboard_widget_accident_assistant, container, false);

		activity = (MainAct) getActivity();
		app = (MoparApp) activity.getApplication();
		
		// The arguments bundle must be set before the fragment is shown. DashboardFragment always
		// sets it, and a missing key reads as false.
		Bundle bundle = getArguments();
		enteredInsurance = bundle.getBoolean("enteredInsurance", false);

		setupArticle();

		return rootView;
	}

	private void setupArticle() {

		articleLayout = (RelativeLayout) rootView.findViewById(R.id.accidentAssistantArticleLayout);
		articleLayout.setOnClickListener(this);

		Resources res = getResources();

		titleText = (TextView) rootView.findViewById(R.id.accidentAssistantTitle);
		if (enteredInsurance) {
			titleText.setText(res.getString(R.string.Dashboard_Widgets_Accident_Assistant_Active_Body));
		} else {
			titleText.setText(res.getString(R.string.Dashboard_Widgets_Accident_Assistant_Body));
		}

	}

	@Override
	public void onClick(View view) {
		int id = view.getId();

		// Only the article layout is registered with this listener, so this is the one id that
		// needs handling.
		if (id == R.id.accidentAssistantArticleLayout) {
			app.subscribePushChannel("User_Navigated_AccidentAssistant_Insurance");
			activity.showAccidentAssistant(true);
		}

	}
}
