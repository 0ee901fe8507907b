/*
 * Edits the notes text of the current accident record held by ConProvAccident. The box is
 * pre-filled from the stored notes, and the save button is enabled only while the box has text.
 * Saving writes the text back through the provider and then forwards save state to the parent.
 * Tablets get no toolbar banner.
 */
package com.obdaren.mopar.ownersapp.accidentassistant;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.obdaren.mopar.ownersapp.MainAct;
import com.obdaren.mopar.ownersapp.MoparApp;
import com.obdaren.mopar.ownersapp.data.ConProvAccident;
import com.obdaren.vehicleinfo.ram.R;

public class EnterNotesFragment extends ParentForwardingFragment {
	View saveButton;
	EditText notesBox;
	AccidentBannerController toolbar;
	boolean tablet = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.aa_enter_notes_fragment, container, false);
		// On tablets the banner setup is skipped, which leaves toolbar null.
		tablet = getResources().getBoolean(R.bool.isTablet);
		if (!tablet)
			setupToolbar();

		ConProvAccident provider = ConProvAccident.getInstance(getActivity());
		AccidentData accident = provider.getAccident();

		notesBox = (EditText)rootView.findViewById(R.id.notesTextBox);
		saveButton = rootView.findViewById(R.id.saveButton);
		saveButton.setEnabled(false);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((MoparApp) getActivity().getApplication()).subscribePushChannel("User_Added_WhatHappened");
				saveNotes();
			}
		});
		// The text is set before the watcher is attached, so pre-filled notes leave the button
		// disabled until the user changes the text.
		notesBox.setText(accident.notes == null ? "" : accident.notes);
		notesBox.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}
			@Override public void afterTextChanged(Editable editable) {}

			@Override
			public void onTextChanged(CharSequence sequence, int start, int before, int count) {
				// Emptying the box disables saving, so this button never writes an empty string.
				if (sequence.length() == 0)
					saveButton.setEnabled(false);
				else
					saveButton.setEnabled(true);
			}
		});

		return rootView;
	}

	private void setupToolbar() {
		toolbar = new AccidentBannerController((MainAct)getActivity());
		toolbar.showBackButton();
		toolbar.showStatus(R.string.Accident_Assistant_Document_An_Accident_What_Happened_Title);
	}

	private void saveNotes() {
		ConProvAccident provider = ConProvAccident.getInstance(getActivity());
		String notes = notesBox.getText().toString();
		// The record is read again from the provider at save time, its notes replaced and saved,
		// and only then is the parent notified.
		AccidentData accident = provider.getAccident();
		accident.notes = notes;
		provider.saveAccident(accident);
		forwardSaveState(null);
	}
}
