/*
 * Stand-in for Google Play services' class com.google.android.gms.ads.AdRequest
 * (not the real library). A plain value handed to AdView.loadAd; made with its Builder.
 */
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    /** Builds an AdRequest. */
    public static final class Builder {

        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
