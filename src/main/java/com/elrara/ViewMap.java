/*
 * Shows one marker at the latitude and longitude passed in the launching intent, with the camera
 * centred on it at the intent's zoom level. The toolbar's up arrow behaves as back. Missing
 * coordinates default to 0,0, and a missing zoom to the IConstants default.
 */
package com.elrara;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Mapa a pantalla completa del lugar de un producto.
 */
public class ViewMap extends AppCompatActivity {

    private GoogleMap mMap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viewmap);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The layout may lack a toolbar; in that case whatever action bar the theme provides is
        // the one configured below, if any.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        //add item back
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(getResources().getString(R.string.ubicacion_del_producto));
        }

        double latitud = getIntent().getDoubleExtra("latitud", 0);
        double longitud = getIntent().getDoubleExtra("longitud", 0);
        int zoom = getIntent().getIntExtra("zoom", IConstants.ZOOM_LEVEL_SEARCH_LOCATION_INIT_ITEM_VIEW_MAP);

        // getMap returns the map synchronously and can be null when the map is not available. In
        // that case no marker is added and the camera is not moved.
        mMap = ((SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map)).getMap();

        if (mMap != null) {
            mMap.addMarker(new MarkerOptions()
                    .position(new LatLng(latitud, longitud))
                    .title(getResources().getString(R.string.ubicacion_del_producto)));
            // moveCamera rather than an animation puts the view straight on the marker when the
            // screen opens.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitud, longitud), zoom));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home id is the up arrow enabled in onCreate; handling it here makes it return
            // exactly like the back key.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
