/*
 * Stand-in for Google Play services' class com.google.android.gms.maps.CameraUpdateFactory
 * (not the real library). Makes the CameraUpdate values the app passes to GoogleMap.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /** Camera centred on latLng at the given zoom level. */
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }
}
