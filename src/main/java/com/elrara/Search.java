package com.elrara;

import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * Pantalla de búsqueda por lugar, distancia y categoría.
 */
public class Search extends AppCompatActivity {

	// índice de la tabla de IConstants.getDISTANCIA_BUSQUEDA_TEXTO: 100Km
	public static final int VALOR_PREDETERMINADO_DISTANCIA = 5;

	public static ArrayList<String> arrayCategorias = null;
	public static ArrayList<String> arrayCategoriasID = null;
}
