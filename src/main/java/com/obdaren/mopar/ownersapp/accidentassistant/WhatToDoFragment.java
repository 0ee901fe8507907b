/*
 * Shows a static guidance layout and sets up the accident banner with a back button and a title
 * status.
 */
package com.obdaren.mopar.ownersapp.accidentassistant;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdaren.mopar.ownersapp.MainAct;
import com.obdaren.vehicleinfo.ram.R;

public class WhatToDoFragment extends ParentForwardingFragment {

	AccidentBannerController headerPresenter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View thisFragmentView = inflater.inflate(R.layout.aa_what_to_do_fragment, container, false);

		// A new banner controller is created on each onCreateView, and the hosting activity must
		// be a MainAct or the cast fails.
		headerPresenter = new AccidentBannerController((MainAct) getActivity());
		headerPresenter.showBackButton();

		headerPresenter.showStatus(R.string.Accident_Assistant_General_Know_What_to_Do_Title);

		return thisFragmentView;
	}
}
