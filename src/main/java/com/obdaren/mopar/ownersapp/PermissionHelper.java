/*
 * Static helpers that request Android runtime permissions for a fragment or an activity. Each
 * entry point first checks every permission with ContextCompat. If any is missing, it forwards the
 * request to the system through the matching dispatcher, and the answer later reaches the caller's
 * onRequestPermissionsResult. When all are already granted, it calls that same callback at once
 * with the given request code, so callers can handle both paths in one place.
 */
package com.obdaren.mopar.ownersapp;

import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

/**
 * Helpers for requesting runtime permissions. When every permission is already granted,
 * the result callback is invoked directly instead of asking the system.
 *
 */
public class PermissionHelper {

    /* Fragment methods. */

    public static void requestPermissionsForFragment(final AppCompatActivity activity, final Fragment fragment, final int permissionRequestCode, String[] permissions) {
        // Set when any permission is not granted; a single missing permission is enough to send
        // the whole request to the system.
        boolean languageLevel6 = false;
        for (String permission : permissions) {
            // Checks against the fragment's host activity, so the fragment must be attached when
            // this is called.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(fragment.getActivity(), permission) !=
                PackageManager.PERMISSION_GRANTED) {
                languageLevel6 = true;
            }
        }
        if (languageLevel6) {
            dispatchFragmentPermissionRequest(activity, fragment, permissionRequestCode, permissions);
        } else {
            // Called synchronously from within the caller's request, with a results array holding
            // one GRANTED entry.
            fragment.onRequestPermissionsResult(permissionRequestCode, permissions, new int[] { PackageManager.PERMISSION_GRANTED });
        }
    }

    private static void dispatchFragmentPermissionRequest(final AppCompatActivity activity, final Fragment fragment,
                                                          final int permissionRequestCode, final String[] permissions) {
        // The activity argument is not used; requesting through the fragment delivers the result
        // to the fragment's own callback.
        fragment.requestPermissions(permissions, permissionRequestCode);
    }

    /* Activity methods. */

    public static void requestPermissions(AppCompatActivity activity, int permissionRequestCode, String[] permissions) {
        boolean languageLevel6 = false;
        for (String permission : permissions) {
            if (android.support.v4.content.ContextCompat.checkSelfPermission(activity, permission) !=
                PackageManager.PERMISSION_GRANTED) {
                languageLevel6 = true;
            }
        }
        if (languageLevel6) {
            dispatchActivityPermissionRequest(activity, permissionRequestCode, permissions);
        } else {
            activity.onRequestPermissionsResult(permissionRequestCode, permissions, new int[] { PackageManager.PERMISSION_GRANTED });
        }
    }

    private static void dispatchActivityPermissionRequest(final AppCompatActivity activity, final int permissionRequestCode,
                                                          final String... permissions) {
        // ActivityCompat delivers the answer to the activity's onRequestPermissionsResult under
        // the same request code.
        android.support.v4.app.ActivityCompat.requestPermissions(activity, permissions, permissionRequestCode);
    }

}
