/*
 * Hosts a stack of child screens in one container and decides whether the user may move on.
 * showDialogViaParent pushes a child under a tag and records that tag in current. forwardSaveState
 * pops one entry and makes the new top current. onActivityResult hands results to the child named
 * by current. isValid hides the keyboard and asks the top child; if that child refuses but an
 * earlier entry exists, it steps back instead of failing.
 */
package com.obdaren.mopar.ownersapp.accidentassistant;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdaren.mopar.ownersapp.common.CommonUtils;
import com.obdaren.vehicleinfo.ram.R;

import java.util.List;

public class AccidentAssistantFragment2 extends ParentForwardingFragment implements Validatable {

	protected View rootView;
	private boolean started = false;
	/**
	 * Tag of the child that receives activity results; null until the first screen is pushed.
	 */
	private String current = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.accident_assistant_fragment, container, false);

		setHasOptionsMenu(true);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// The flag stops the first screen from being shown again each time onResume() runs.
		if (!started) {
			started = true;

			AccidentAssistantFragment mainFragment = new AccidentAssistantFragment();
			mainFragment.setArguments(getArguments());

			// Pushed with tag main, so it becomes the bottom back-stack entry and the first target
			// for results.
			showDialogViaParent(mainFragment, "main", 0);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (this.current != null) {
			Fragment f = getChildFragmentManager().findFragmentByTag(this.current);
			f.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Example: with two entries and a top child that rejects its input, this pops back to the
	 * first and still returns true. With one entry it returns false, and with an empty stack it
	 * also returns false.
	 */
	@Override
	public boolean isValid() {
		CommonUtils.hideKeyboard(getActivity());
		List<Fragment> fragments = getChildFragmentManager().getFragments();
		int stackHeight = getChildFragmentManager().getBackStackEntryCount();
		boolean valid = false;

		if (stackHeight > 0) {
			// The last fragment in the manager's list is taken as the visible top.
			Fragment fragment = fragments.get(fragments.size() - 1);

			valid = (fragment instanceof Validatable) ? ((Validatable) fragment).isValid() : (fragment instanceof Validatable);

			if (valid) {
				// source fragment gave the thumbs up
			} else if (stackHeight > 1) {
				forwardSaveState(null);
				valid = true;
			} else {
				valid = false;
			}
		}

		return valid;
	}

	@Override
	public void launchIntentForResult(Intent intent, int requestCode, Fragment fragment) {

	}

	@Override
	public void showDialogViaParent(Fragment fragment, String tag, int triggerPress) {
		current = tag;
		FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
		// Read before the commit, so the very first push sees zero.
		final int backStackEntries = getChildFragmentManager().getBackStackEntryCount();

		if (backStackEntries == 0) {
			// first entry - no enter animation
			fragmentTransaction.setCustomAnimations(R.anim.still, R.anim.still,
					R.anim.slide_from_left, R.anim.slide_to_right);
		} else {
			// later entries - slide in from the right
			fragmentTransaction.setCustomAnimations(R.anim.slide_from_right, R.anim.slide_to_left,
					R.anim.slide_from_left, R.anim.slide_to_right);
		}

		fragmentTransaction.replace(R.id.nestedFragmentContainer, fragment, tag);
		// The back-stack entry is named with the same tag, which forwardSaveState reads back to
		// find the new top.
		fragmentTransaction.addToBackStack(tag);
		fragmentTransaction.commitAllowingStateLoss();
	}

	@Override
	public void forwardSaveState(Bundle savedState) {
		FragmentManager fm = getChildFragmentManager();

		// Pops synchronously, so the count below already excludes the removed entry; isValid calls
		// this only with at least two entries, leaving one after the pop.
		fm.popBackStackImmediate();
		current = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName(); // set the new topmost fragment as the target
											// for results
		Fragment wrapped = fm.findFragmentByTag(this.current);

		// The saved state, null when called from isValid, is handed to the restored child.
		if (wrapped instanceof ParentForwardingFragment) {
			((ParentForwardingFragment) wrapped).onParentStateRestored(savedState);
		}
	}
}
