/*
 * Stand-in for Google Play services' class com.google.android.gms.maps.SupportMapFragment
 * (not the real library). A support-library Fragment usable in a layout through
 * <fragment android:name="com.google.android.gms.maps.SupportMapFragment">; its view is a
 * blank FrameLayout owned by the GoogleMap that getMap() returns.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        map.attachView(view);
        return view;
    }

    /** The map of this fragment (available as soon as the fragment exists). */
    public GoogleMap getMap() {
        // Never null; the real getMap may return null until the map is ready.
        return map;
    }
}
