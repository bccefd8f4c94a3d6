/*
 * Stand-in for Google Play services' class com.google.android.gms.ads.AdListener
 * (not the real library). Receives the events of an AdView here: the app overrides
 * the callbacks it cares about; the defaults do nothing.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    /** Called by AdView.loadAd once the (empty) banner is ready. */
    public void onAdLoaded() {
    }

    /** Called when the user leaves the app from the banner; never happens with this stand-in. */
    public void onAdLeftApplication() {
    }
}
