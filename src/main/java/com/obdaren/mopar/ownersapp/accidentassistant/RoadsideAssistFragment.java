package com.obdaren.mopar.ownersapp.accidentassistant;

import com.obdaren.mopar.ownersapp.MainAct;
import com.obdaren.mopar.ownersapp.fragments.RoadsideFragment;
import com.obdaren.vehicleinfo.ram.R;

import java.lang.ref.WeakReference;

/** Roadside assistance screen shown inside the accident assistant; it
 *	returns to the parent fragment when validated.
 */
public class RoadsideAssistFragment extends RoadsideFragment
										implements Validatable {
	/**
	 * The parent is held weakly so this fragment does not keep it alive. It is captured in onResume().
	 */
	WeakReference<ParentForwardingFragment> hostRef;
	AccidentBannerController		toolbar;

	@Override
	public void onResume() {
		super.onResume();

		hostRef = new WeakReference<ParentForwardingFragment>(
				(ParentForwardingFragment) getParentFragment());
	}

	@Override
	protected void showTitle() {
		toolbar = new AccidentBannerController((MainAct)getActivity());
		toolbar.setTitle( R.string.Main_Menu_Menu_Items_Roadside_Assistance );
		toolbar.update();
	}

	/**
	 * Validation always succeeds. As a side effect it forwards to the parent, if the parent still
	 * exists.
	 */
	@Override
	public boolean isValid() {
		returnToParent();

		return true;
	}

	/**
	 * Forwards to the parent fragment, if it is still around.
	 */
	public void returnToParent() {

		if( hostRef.get() != null ) {
			hostRef.get().forwardSaveState(null);
		}
	}
}
