/*
 * Grants a fixed list of permission names in Robolectric's context shadow. Both permission checks
 * scan NORMAL and answer PERMISSION_GRANTED on an exact match. Every other name, null included,
 * gets ShadowContextImpl's own answer.
 */
package com.obdaren.mopar.ownersapp;

import android.content.pm.PackageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host's install-time grant: as Android does at install, the permissions of normal protection
 * level that the manifest asks for (network state, internet, vibrate, wake lock ...) are granted
 * from the start, before Application.onCreate. Dangerous ones stay with the app's runtime request.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class InstallGrants extends ShadowContextImpl {

    /**
     * Entries are matched with String.equals, so they must be exact and case-sensitive. A name
     * added here is granted by both checks below.
     */
    static final String[] NORMAL = {
            "android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE", "android.permission.VIBRATE",
            "android.permission.WAKE_LOCK", "android.permission.RECEIVE_BOOT_COMPLETED", "android.permission.GET_ACCOUNTS",
            "android.permission.MANAGE_ACCOUNTS", "android.permission.AUTHENTICATE_ACCOUNTS", "android.permission.USE_CREDENTIALS"};

    @Implementation
    @Override
    protected int checkPermission(String permission, int pid, int uid) {
        for (String p : NORMAL) {
            if (p.equals(permission)) return PackageManager.PERMISSION_GRANTED;
        }
        // An unlisted name keeps the superclass's answer, so the two overrides change nothing
        // else.
        return super.checkPermission(permission, pid, uid);
    }

    @Implementation
    @Override
    protected int checkCallingOrSelfPermission(String permission) {
        for (String p : NORMAL) {
            if (p.equals(permission)) return PackageManager.PERMISSION_GRANTED;
        }
        return super.checkCallingOrSelfPermission(permission);
    }
}
