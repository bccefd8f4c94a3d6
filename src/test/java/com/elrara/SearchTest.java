/*
 * Drives the search screen end to end against the server that ServidorTest starts. A text search
 * is saved first. Search is opened from MainActivity's header, a place is picked from the address
 * suggestions, and the distance and category spinners are set. The saved SearchVo, the filtered
 * grid and the header text are then checked. A second test opens Search directly with no saved
 * search and shows that an address with no matching places saves nothing. Both tests rely on
 * esperar to run the main looper until the app's worker threads have answered.
 */
package com.elrara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SearchTest extends ServidorTest {

    /**
     * Counts products through the grid adapter, so it reflects what the adapter holds rather than
     * how many rows are laid out on screen.
     */
    private static int productos(MainActivity main) {
        return ((RecyclerView) main.findViewById(R.id.grid_items)).getAdapter().getItemCount();
    }

    /**
     * Reads the header that MainActivity shows above the grid; the tests match fragments of it,
     * not the whole text.
     */
    private static String cabecera(MainActivity main) {
        return ((TextView) main.findViewById(R.id.info_search)).getText().toString();
    }

    @Test
    public void lugarDistanciaYCategoriaFiltranElGridYPermitenOrdenarPorCercania() {
        Context app = RuntimeEnvironment.getApplication();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The grid must first show its six unfiltered products, so that later counts reflect the
        // search and not the first load.
        esperar(() -> productos(main) == 6);
        // una búsqueda de texto del toolbar (orden 2) y la última búsqueda hace años
        SearchVo texto = new SearchVo();
        texto.setText("televisor");
        texto.setOrder(2);
        IConstants.setCurrentSearch(app, texto);
        app.getSharedPreferences("tdgsetting", 0).edit().putString("SEARCH_RESET_LAST_DATE", "2020/01/01 00:00:00").commit();
        // Clearing the static copy leaves the date just written to preferences as the one in play;
        // with a date that old, searchHasToBeReseted reports true.
        IConstants.SEARCH_RESET_LAST_DATE = "";
        assertTrue(IConstants.searchHasToBeReseted(app));

        // Tapping the header starts Search, and that intent is reused below to build the activity,
        // so it carries whatever extras MainActivity put in it.
        main.findViewById(R.id.info_search).performClick();
        Intent abrir = shadowOf(main).getNextStartedActivity();
        assertEquals(Search.class.getName(), abrir.getComponent().getClassName());
        Search search = Robolectric.buildActivity(Search.class, abrir).setup().get();
        EditText direccion = search.findViewById(R.id.search_place_direccion);
        ListView sugerencias = search.findViewById(R.id.search_place_sugerencias);
        // Typing a three-letter prefix triggers the place lookup; this prefix yields three
        // suggestions, and the second is checked by its full text.
        direccion.setText("mad");
        esperar(() -> sugerencias.getAdapter().getCount() == 3);
        assertEquals("Getafe, Madrid, España", sugerencias.getAdapter().getItem(1));
        // Picking the first suggestion puts its full text in the address field and empties the
        // list, which shows the lookup closed after the choice.
        shadowOf(sugerencias).performItemClick(0);
        esperar(() -> direccion.getText().toString().equals("Madrid, España") && sugerencias.getAdapter().getCount() == 0);
        ((Spinner) search.findViewById(R.id.search_place_distancia)).setSelection(3);      // 20Km
        ((Spinner) search.findViewById(R.id.search_place_categoria)).setSelection(2);      // 2-Electrónica
        search.findViewById(R.id.search_place_buscar).performClick();
        assertTrue(search.isFinishing());

        SearchVo guardada = IConstants.getCurrentSearch(app);
        // The picked place's coordinates are compared with a 1e-4 tolerance; the text and order 2
        // of the earlier toolbar search survive the place search, and a reset is no longer due.
        assertEquals(40.4168, guardada.getLatitud(), 1e-4);
        assertEquals(-3.7038, guardada.getLongitud(), 1e-4);
        assertEquals("televisor", guardada.getText());
        assertEquals(2, guardada.getOrder());
        assertFalse(IConstants.searchHasToBeReseted(app));
        // DOSEARCH: solo el televisor de Getafe (12 km, Electrónica); la bicicleta de Sol es de Deportes
        esperar(() -> productos(main) == 1 && cabecera(main).contains("20Km desde Madrid, España"));
        assertEquals(4, IConstants.listado_items_disponibles.get(0).getIdItem());
        assertTrue(cabecera(main), cabecera(main).contains("con la palabra televisor de la categoría Electrónica"));

        // con lugar, "más cercanos" ya está disponible
        OpcionesOrdenar ordenar = Robolectric.buildActivity(OpcionesOrdenar.class).setup().get();
        // Sorting by nearest needs a place; after it the header switches to the proximity wording
        // and the count stays at one, so sorting keeps the filter.
        ordenar.findViewById(R.id.ordenar_cercanos).performClick();
        assertTrue(ordenar.isFinishing());
        esperar(() -> cabecera(main).contains("cerca de Madrid, España") && productos(main) == 1);

        // al volver a abrir, la búsqueda actual
        search = Robolectric.buildActivity(Search.class, abrir).setup().get();
        assertEquals("Madrid, España", ((EditText) search.findViewById(R.id.search_place_direccion)).getText().toString());
        assertEquals(3, ((Spinner) search.findViewById(R.id.search_place_distancia)).getSelectedItemPosition());
        assertEquals("Electrónica", ((Spinner) search.findViewById(R.id.search_place_categoria)).getSelectedItem());
    }

    @Test
    public void unaDireccionSinLugaresNoOfreceNadaNiGuarda() {
        // Opened with cmdopen and cmdfrom 1 and no saved search, the spinners show their defaults:
        // 11 distances with 100Km selected and the worldwide choice last, and 11 categories with
        // all selected.
        Intent abrir = new Intent(RuntimeEnvironment.getApplication(), Search.class).putExtra("cmdopen", true).putExtra("cmdfrom", 1);
        Search search = Robolectric.buildActivity(Search.class, abrir).setup().get();
        Spinner distancia = search.findViewById(R.id.search_place_distancia);
        Spinner categoria = search.findViewById(R.id.search_place_categoria);
        assertEquals(11, distancia.getCount());
        assertEquals("100Km", distancia.getSelectedItem());
        assertEquals("Todo el mundo", distancia.getItemAtPosition(10));
        assertEquals(11, categoria.getCount());
        assertEquals("Todas las categorías", categoria.getSelectedItem());

        EditText direccion = search.findViewById(R.id.search_place_direccion);
        ListView sugerencias = search.findViewById(R.id.search_place_sugerencias);
        direccion.setText("val");
        esperar(() -> sugerencias.getAdapter().getCount() == 2);
        // One more letter leaves no matching places; pressing Buscar then finishes the screen
        // without saving, so getCurrentSearch stays null.
        direccion.setText("valz");
        esperar(() -> sugerencias.getAdapter().getCount() == 0);
        search.findViewById(R.id.search_place_buscar).performClick();
        assertTrue(search.isFinishing());
        assertNull(IConstants.getCurrentSearch(RuntimeEnvironment.getApplication()));
    }
}
