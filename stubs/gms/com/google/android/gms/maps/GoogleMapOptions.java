/*
 * Stand-in for Google Play services' class com.google.android.gms.maps.GoogleMapOptions
 * (not the real library). A plain holder of map options; builder methods return this.
 */
package com.google.android.gms.maps;

public final class GoogleMapOptions {

    private boolean liteMode;
    private int mapType = GoogleMap.MAP_TYPE_NORMAL;

    public GoogleMapOptions() {
    }

    public GoogleMapOptions liteMode(boolean enabled) {
        liteMode = enabled;
        return this;
    }

    public boolean getLiteMode() {
        return liteMode;
    }

    /** The map type these options ask for (MAP_TYPE_NORMAL unless set otherwise). */
    public int getMapType() {
        return mapType;
    }
}
