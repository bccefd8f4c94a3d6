/*
 * Stand-in for Google Play services' class com.google.android.gms.common.GoogleApiAvailability
 * (not the real library). The stand-ins under com.google.android.gms are always present,
 * so it answers ConnectionResult.SUCCESS.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    private GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** The stand-ins are part of the app: always SUCCESS. */
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** No error can be fixed by the user here (there is nothing to install or update). */
    public boolean isUserResolvableError(int errorCode) {
        // Always false; the real class answers true for fixable codes such as SERVICE_MISSING.
        return false;
    }

    /** A plain dialog naming the error code; the caller shows it. */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services: " + errorCode)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
