package com.obdaren.mopar.ownersapp.accidentassistant;

import android.content.Intent;
import android.os.Bundle;

import com.obdaren.mopar.ownersapp.common.CommonUtils;

import java.lang.ref.WeakReference;

/**
 * Forwards dialog, save-state and intent requests up a chain of ParentForwardingFragment parents.
 * A subclass that overrides these methods handles the request.
 */
public abstract class ParentForwardingFragment extends android.support.v4.app.Fragment {

    protected WeakReference<ParentForwardingFragment> parentRef;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The parent is held weakly. When getParentFragment() is not a ParentForwardingFragment, the reference is
        // empty and forwarded calls are dropped.
        if (getParentFragment() instanceof ParentForwardingFragment) {

            parentRef = new WeakReference<>((ParentForwardingFragment)getParentFragment());
        } else {
            parentRef = new WeakReference<>(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void showDialogViaParent(android.support.v4.app.Fragment dialogFrag, String tag, int dialogType) {

        // parentRef is set in onCreate(Bundle); calling this earlier throws NullPointerException.
        if (parentRef.get() != null) {
            parentRef.get().showDialogViaParent(dialogFrag, tag, dialogType);
        }
    }

    /**
     * Hides the keyboard and passes 'outState' on to the parent fragment.
     */
    public void forwardSaveState(Bundle outState) {

        CommonUtils.hideKeyboard(getActivity());

        if (parentRef.get() != null) {
            parentRef.get().forwardSaveState(outState);
        }
    }

    /**
     * Hook for restoring state; does nothing by default.
     */
    public void onParentStateRestored(Bundle savedState) {
    }

    public android.support.v4.app.FragmentActivity getHostActivity() {
        return getActivity();
    }

    public void launchIntentForResult(Intent intent, int requestCode, android.support.v4.app.Fragment fragment) {

        if (parentRef.get() != null) {
            parentRef.get().launchIntentForResult(intent, requestCode, fragment);
        }
    }
}
