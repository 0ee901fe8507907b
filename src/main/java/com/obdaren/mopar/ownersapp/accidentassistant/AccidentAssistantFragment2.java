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

/**
 * Hosts the assistant's screens in its own container and routes results to the screen tracked in
 * current.
 */
public class AccidentAssistantFragment2 extends ParentForwardingFragment implements Validatable {

	protected View rootView;
	private boolean started = false;
	private String current = null;

	@Override
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.accident_assistant_fragment, container, false);

		d(true);
		return rootView;
	}

	@Override
	public void v() {
		super.v();

		// The flag stops the first screen from being shown again each time v() runs.
		if (!started) {
			started = true;

			AccidentAssistantFragment mainFragment = new AccidentAssistantFragment();
			mainFragment.g(i());

			showDialogViaParent(mainFragment, "main", 0);
		}
	}

	@Override
	public void a(int requestCode, int resultCode, Intent data) {
		super.a(requestCode, resultCode, data);

		// Results go only to the fragment whose tag was last recorded in current.
		if (this.current != null) {
			Fragment f = m().a(this.current);
			f.a(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean isValid() {
		CommonUtils.hideKeyboard(j());
		List<Fragment> fragments = m().f();
		int stackHeight = m().e();
		boolean valid = false;

		// With an empty stack nothing is checked and false is returned.
		if (stackHeight > 0) {
			Fragment fragment = fragments.get(stackHeight - 1);

			// A top fragment that is not Validatable counts as invalid.
			valid = (fragment instanceof Validatable) ? ((Validatable) fragment).isValid() : (fragment instanceof Validatable);

			// An invalid top fragment with others beneath it runs forwardSaveState and still
			// reports true. A lone invalid fragment reports false.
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
		// Records the tag so later results reach this new screen.
		current = tag;
		FragmentTransaction fragmentTransaction = m().a();
		final int backStackEntries = m().e();

		if (backStackEntries == 0) {
			// first entry - no enter animation
			fragmentTransaction.a(R.anim.still, R.anim.still,
					R.anim.slide_from_left, R.anim.slide_to_right);
		} else {
			// later entries - slide in from the right
			fragmentTransaction.a(R.anim.slide_from_right, R.anim.slide_to_left,
					R.anim.slide_from_left, R.anim.slide_to_right);
		}

		fragmentTransaction.b(R.id.nestedFragmentContainer, fragment, tag);
		fragmentTransaction.a(tag);
		fragmentTransaction.b();
	}

	@Override
	public void forwardSaveState(Bundle savedState) {
		FragmentManager fm = m();

		// isValid calls this only when the stack holds more than one entry.
		fm.d();
		current = fm.a(fm.e() - 1).c(); // set the new topmost fragment as the target
											// for results
		Fragment wrapped = fm.a(this.current);

		// Only a ParentForwardingFragment receives the saved state; other fragments just become
		// the result target.
		if (wrapped instanceof ParentForwardingFragment) {
			((ParentForwardingFragment) wrapped).onParentStateRestored(savedState);
		}
	}
}
