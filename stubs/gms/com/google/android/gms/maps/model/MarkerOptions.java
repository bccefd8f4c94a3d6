/*
 * Stand-in for Google Play services' class com.google.android.gms.maps.model.MarkerOptions
 * (not the real library). Describes a marker (position and title) for GoogleMap.addMarker;
 * the setters return this for chaining.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    private LatLng position;
    private String title;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }
}
