/*
 * Stand-in for Google Play services' class com.google.android.gms.maps.CameraUpdate
 * (not the real library). A value made by CameraUpdateFactory holding the camera
 * target and zoom that GoogleMap.moveCamera applies.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
