package com.obdaren.mopar.ownersapp.vehiclemaintenance;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdaren.mopar.ownersapp.accidentassistant.ParentForwardingFragment;
import com.obdaren.mopar.ownersapp.accidentassistant.Validatable;
import com.obdaren.mopar.ownersapp.common.CommonUtils;
import com.obdaren.vehicleinfo.ram.R;

/** 
 * Maintenance fragment container 
 * Hosts the nested maintenance fragments and their back stack
 */
public class MaintenanceContainerFragment extends ParentForwardingFragment
	implements Validatable {
	/** Root view object from resources */
    protected View rootView;
    
    /** Holds last nested fragment for forwarding its onActivityResult calls */
	private Fragment nestedFragment;
	
	private boolean isLoaded = false;
	private String currentTag = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate layout
		rootView = inflater.inflate(R.layout.vehicle_maintenance_fragment, container, false);

		setHasOptionsMenu(true);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		if (!isLoaded) {
			// Set before the transaction so the tabs fragment is pushed only once per instance,
			// however often this runs.
			isLoaded = true;

			MaintenanceFragment maintenanceFragment = new MaintenanceFragment();
			if (getArguments() != null) maintenanceFragment.setArguments(getArguments());
			showDialogViaParent(maintenanceFragment, "main", 0);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Fragment nestedFragment = this.nestedFragment;
		// Falls back to the fragment tagged currentTag when no calling fragment was remembered.
		if (nestedFragment == null && currentTag != null) {
			nestedFragment = getChildFragmentManager().findFragmentByTag(currentTag);
		}
		if (nestedFragment != null)
			nestedFragment.onActivityResult(requestCode, resultCode, data);

		// Cleared so a later result is not sent to a stale caller.
		this.nestedFragment = null;
	}


	/**
	 * Pops the nested back stack and passes the bundle to the fragment now on top
	 */
	@Override
	public void  forwardSaveState(Bundle outState) {
		FragmentManager fragmentManager = getChildFragmentManager();
		fragmentManager.popBackStackImmediate();

		String forwardToTag = fragmentManager.getBackStackEntryAt(
			fragmentManager.getBackStackEntryCount() - 1).getName();

		// Tracks the fragment now on top so activity results reach it. When called from isValid,
		// outState is null.
		currentTag = forwardToTag;
		Fragment fragmentToForward = fragmentManager.findFragmentByTag(forwardToTag);
		if (fragmentToForward instanceof ParentForwardingFragment) {
		    ((ParentForwardingFragment)fragmentToForward).onParentStateRestored(outState);
		}
	}

	/** Shows the fragment in the nested container and adds it to the back stack */
	@Override
	public void showDialogViaParent(Fragment dialogFragment, String tag, int requestCode) {
		CommonUtils.hideKeyboard(getActivity());
		
		currentTag = tag;
	    FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
	    
		// The first fragment appears without sliding in. Later ones slide in from the right. Both
		// slide out to the right when popped.
		if (getChildFragmentManager().getBackStackEntryCount() == 0) {
			transaction.setCustomAnimations(
				R.anim.still,
				R.anim.still,
		    	R.anim.slide_from_left,
		    	R.anim.slide_to_right);
		} else {
		    transaction.setCustomAnimations(
		    	R.anim.slide_from_right,
		    	R.anim.slide_to_left,
		    	R.anim.slide_from_left,
		    	R.anim.slide_to_right);
		}

	    transaction.replace(
	    	R.id.nestedFragmentContainer,
	        dialogFragment,
	        tag);
	    transaction.addToBackStack(tag);
	    transaction.commit();
	}

	
	/**
	 * Lets the top nested fragment handle the request first, then pops the back stack;
	 * returns false when nothing was handled
	 */
	@Override
	public boolean  isValid() {
		CommonUtils.hideKeyboard(getActivity());
		
	    FragmentManager fragmentManager = getChildFragmentManager();
		int nFragments = fragmentManager.getBackStackEntryCount();
		boolean outValid = false;
		
		if (nFragments > 0) {
    	    Fragment topFragment = fragmentManager.findFragmentById(R.id.nestedFragmentContainer);
    	    boolean validatable = topFragment instanceof Validatable;
    	    // The top fragment gets the first chance to handle the request. With only one entry
    	    // left and nothing handled, false is returned so the caller can act.
    	    if (validatable ? ((Validatable)topFragment).isValid() : validatable) {
    	        outValid = true;
    	    } else if (nFragments > 1) {
        		forwardSaveState(null);
        		outValid = true;
    	    }
        }
      
        return outValid;
	}


	/**
	 * Remembers the calling fragment so the activity result can be forwarded to it
	 */
	@Override
	public void launchIntentForResult(Intent intent, int requestCode,
			Fragment callingFragment) {
		// Started from this fragment so the result returns to onActivityResult here, which passes
		// it on.
		nestedFragment = callingFragment;
		
		startActivityForResult(intent, requestCode);
	}
   
}
