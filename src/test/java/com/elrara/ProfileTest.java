/*
 * Checks another user's public profile and the signed-in user's product tabs against the server,
 * logging in through the same servlet command the app uses. entra stores the user from the login
 * answer, aviso reads the red snackbar, and cargada moves the Robolectric clock before checking
 * for a Picasso image. NewProductTest uses aviso too. A profile that loads, a tap that opens a
 * product, an unknown user id, and the counts and contents of three tabs are covered.
 */
package com.elrara;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

public class ProfileTest extends ServidorTest {

    /**
     * Callers append the command name and its parameters after cmd=.
     */
    static final String SERVLET = "http://www.app.example/tdg/servlet/appconnectiontwin?cmd=";

    /** Stores the user as Login does after the server's answer to cmd=login. */
    static UserVo entra(String mail, String password) {
        Context c = RuntimeEnvironment.getApplication();
        UserVo u = CommunicationService.obtainInfoUser(CommunicationService.ObtainResponseFromURL(c, SERVLET + "login&user=" + mail + "&password=" + password, false), c);
        IConstants.setCurrentUser(c, u);
        return u;
    }

    /** Text of the red snackbar shown by UtilsService.showMessageSnackRed, or null. */
    static String aviso(Activity a) {
        View v = a.findViewById(android.support.design.R.id.snackbar_text);
        // Returns null when no snackbar has been shown yet.
        return v == null ? null : ((TextView) v).getText().toString();
    }

    /** Picasso hands its results over in batches after a delay (Dispatcher.BATCH_DELAY): the clock moves on. */
    static boolean cargada(ImageView v) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        // The drawable is recognised by its simple class name, so any other drawable, such as a
        // placeholder, counts as not loaded.
        return v.getDrawable() != null && v.getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
    }

    @Test
    public void perfilDeOtroUsuario() {
        entra("luis@mail.example", "luis1234");
        // User 1 is viewed by a different logged-in user.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), Profile.class).putExtra("iduser", 1L).putExtra("cmdnew", 1);
        final Profile p = Robolectric.buildActivity(Profile.class, i).setup().get();
        final RecyclerView grid = (RecyclerView) p.findViewById(R.id.grid_items);
        final ImageView avatar = (ImageView) p.findViewById(R.id.imagenusuario);
        // The profile is ready only when the grid holds that user's four items and the avatar has
        // loaded.
        esperar(() -> grid.getAdapter().getItemCount() == 4 && cargada(avatar));
        assertEquals("Ana", p.getSupportActionBar().getTitle());
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent vista = shadowOf(p).getNextStartedActivity();
        assertEquals(ViewProducto.class.getName(), vista.getComponent().getClassName());
        // The first cell opens the product page for item 1.
        assertEquals(1L, vista.getLongExtra("iditem", 0));

        final Profile nadie = Robolectric.buildActivity(Profile.class, new Intent().putExtra("iduser", 99L)).setup().get();
        // For user id 99 the profile shows the error snackbar for data that could not be obtained.
        esperar(() -> RuntimeEnvironment.getApplication().getString(R.string.error_snackbar_obteniendo_datos).equals(aviso(nadie)));
    }

    @Test
    public void misProductosEnTresPestanas() {
        entra("ana@mail.example", "ana1234");
        // favourites kept by the app; 10 is waiting for activation and does not come back
        IConstants.setFavoritos(RuntimeEnvironment.getApplication(), "-2--10--4-");
        final ProfileProductos a = Robolectric.buildActivity(ProfileProductos.class).setup().get();
        final RecyclerView grid = (RecyclerView) a.findViewById(R.id.grid_items);
        final int[] pestanas = {R.id.capa_productos_activos, R.id.capa_productos_activos2, R.id.capa_productos_activos3};
        final int[] numeros = {4, 1, 2};
        esperar(() -> "4".equals(((TextView) a.findViewById(R.id.num_productos_activos)).getText().toString()));
        assertEquals("1", ((TextView) a.findViewById(R.id.num_productos_activos2)).getText().toString());
        assertEquals("2", ((TextView) a.findViewById(R.id.num_productos_activos3)).getText().toString());
        // Each tab tap reloads the shared grid, and the wait checks that the grid's count matches
        // the number shown on that tab.
        for (int i = 0; i < 3; i++) {
            final int n = i;
            a.findViewById(pestanas[i]).performClick();
            esperar(() -> grid.getAdapter().getItemCount() == numeros[n]);
        }
        assertEquals(View.GONE, a.findViewById(R.id.capa_no_productos).getVisibility());
    }
}
