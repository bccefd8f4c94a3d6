/*
 * Stand-in for Google Play services' class com.google.android.gms.maps.GoogleMap
 * (not the real library). A map without tiles: it keeps its type, its markers and its
 * camera (target and zoom), and reports a tap on the SupportMapFragment's blank view to
 * the OnMapClickListener with the camera target.
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;

    /** Reports taps on the map. */
    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    private int mapType = MAP_TYPE_NORMAL;
    private final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
    private LatLng cameraTarget = new LatLng(0, 0);
    private float cameraZoom = 0f;
    private OnMapClickListener onMapClickListener;

    GoogleMap() {
    }

    /** Called by SupportMapFragment with the blank view this map owns. */
    void attachView(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onMapClickListener != null) {
                    // Gives the camera target, not the tapped point as the real map does.
                    onMapClickListener.onMapClick(cameraTarget);
                }
            }
        });
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    /** Keeps the marker in the map's list. */
    public void addMarker(MarkerOptions options) {
        // Returns nothing; the real addMarker returns a Marker.
        markers.add(options);
    }

    /** Removes every marker. */
    public void clear() {
        markers.clear();
    }

    /** Applies the update's target and zoom to the camera. */
    public void moveCamera(CameraUpdate update) {
        if (update.target != null) {
            cameraTarget = update.target;
        }
        cameraZoom = update.zoom;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    /** The markers added so far (read-only), in order. */
    public List<MarkerOptions> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    public LatLng getCameraTarget() {
        return cameraTarget;
    }

    public float getCameraZoom() {
        return cameraZoom;
    }
}
