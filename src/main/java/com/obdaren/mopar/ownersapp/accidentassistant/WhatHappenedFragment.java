/*
 * Shows the accident's stored notes and lets the user enter or remove them. On tablets the notes
 * editor is embedded in a child container with a cancel button; on other devices it is pushed
 * through the parent. Removal is staged: markRemoved only hides the notes, and the provider's
 * notes are cleared when edit mode ends unless unmarkRemoved ran first.
 */
package com.obdaren.mopar.ownersapp.accidentassistant;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdaren.mopar.ownersapp.data.ConProvAccident;
import com.obdaren.vehicleinfo.ram.R;

public class WhatHappenedFragment extends ParentForwardingFragment implements Editable2 {

	private View rootView;
	private View enterNotesButton;
	private View cancelButton;
	private View removeButton;
	private TextView notesText;
	private boolean editing = false;
	private boolean showingNotes = false;
	private boolean isTablet = false;
	/**
	 * Set by markRemoved and consumed by setEditing(false), which clears the stored notes.
	 */
	private boolean notesRemoved = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.aa_what_happened_fragment, container, false);

		isTablet = getResources().getBoolean(R.bool.isTablet);

		removeButton = rootView.findViewById(R.id.removeButton);

		enterNotesButton = rootView.findViewById(R.id.enterNotesButton);
		cancelButton = rootView.findViewById(R.id.cancelAddButton);
		notesText = (TextView) rootView.findViewById(R.id.notesTextView);
		// The enter button is disabled while editing, matching showEnterButton and setEditing.
		enterNotesButton.setEnabled(!editing);

		enterNotesButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isTablet) {
					if (!showingNotes) {
						openNotesEditor();
					}
				} else {
					showDialogViaParent(new EnterNotesFragment(), "EnterNotes", 1);
				}
			}
		});

		// Only tablets embed the editor, so only they need a cancel handler.
		if (isTablet) {
			cancelButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					hideNotesEditor();
				}
			});
		}

		removeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				markRemoved();
			}
		});

		loadNotes();

		return rootView;
	}

	private void openNotesEditor() {
		EnterNotesFragment fragment = new EnterNotesFragment();
		FragmentManager fm = getChildFragmentManager();

		showingNotes = true;
		notesText.setVisibility(View.GONE);
		removeButton.setVisibility(View.GONE);
		showCancelButton();
		// The editor occupies notesFragmentContainer with no back-stack entry while the notes text
		// and remove button are hidden.
		fm.beginTransaction().replace(R.id.notesFragmentContainer, fragment, "EnterNotes").commit();
	}

	private void hideNotesEditor() {
		FragmentManager fm = getChildFragmentManager();
		Fragment fragment = fm.findFragmentByTag("EnterNotes");

		showingNotes = false;
		showEnterButton();
		// Reloading shows the notes text again after openNotesEditor hid it.
		loadNotes();
		if (fragment != null) {
			fm.beginTransaction().remove(fragment).commit();
		}
	}

	private void showCancelButton() {
		cancelButton.setVisibility(View.VISIBLE);
		enterNotesButton.setVisibility(View.GONE);
	}

	private void showEnterButton() {
		cancelButton.setVisibility(View.GONE);
		enterNotesButton.setVisibility(View.VISIBLE);
		enterNotesButton.setEnabled(!editing);
	}

	@Override
	public void forwardSaveState(Bundle savedState) {
		hideNotesEditor();
		loadNotes();
	}

	private void loadNotes() {
		AccidentData accident = ConProvAccident.getInstance(getActivity()).getAccident();

		// Null or empty notes leave the text's visibility unchanged, and the remove button appears
		// only in edit mode.
		if ((accident.notes != null) && (accident.notes.length() > 0)) {
			notesText.setVisibility(View.VISIBLE);
			notesText.setText(accident.notes);

			if (editing) {
				removeButton.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void setEditing(boolean editing) {
		this.editing = editing;

		if (rootView != null) {
			if ((notesText != null) && (removeButton != null)) {
				// In edit mode the remove button copies the notes text's visibility, so it shows
				// only when notes are displayed; outside edit mode it is hidden.
				removeButton.setVisibility(editing ? notesText.getVisibility() : View.GONE);
			}

			if (enterNotesButton != null) {
				enterNotesButton.setEnabled(!editing);
			}
		}

		// Clearing happens when edit mode ends, and the flag then resets so it runs once.
		if (!editing && notesRemoved) {
			clearNotes();
			notesRemoved = false;
		}
	}

	private void clearNotes() {
		ConProvAccident accidents = ConProvAccident.getInstance(getActivity());
		AccidentData accident = accidents.getAccident();

		// Only the notes field is set to null; the rest of the accident record is saved back as
		// loaded.
		accident.notes = null;
		accidents.saveAccident(accident);
	}

	@Override
	public void markRemoved() {
		notesRemoved = true;
		notesText.setVisibility(View.GONE);
		removeButton.setVisibility(View.GONE);
	}

	@Override
	public void unmarkRemoved() {
		// The hidden notes text stays hidden until loadNotes runs again.
		notesRemoved = false;
	}
}
