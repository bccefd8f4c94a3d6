package com.elrara;

import android.support.v7.app.AppCompatActivity;

/**
 * Mapa a pantalla completa del lugar de un producto.
 */
public class ViewMap extends AppCompatActivity {
}
