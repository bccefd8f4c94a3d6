package com.elrara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import placesstub.Places;
import stubserver.StubServer;

/**
 * Base of the tests that run the app against the stand-in server: starts it once, gives each test
 * the seed data again and clears the app's static state kept between screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServidorTest {

    @Before
    public void arrancaServidor() {
        StubServer.start();
        Places.start();
        // reset() hands back the seed data, so one test's changes never reach the next.
        StubServer.reset();
        // These statics outlive a test, so each is set back to its starting value.
        IConstants.listado_items_disponibles = new ArrayList<ProductoVo>();
        IConstants.FLAG_VALORAR_APP_MARKET = -2;
        IConstants.FLAG_MOSTRAR_VENTANA_VALORAR_APP_MARKET = false;
        MainActivity.s_search = "";
        MainActivity.i_search_distancia = 0;
        CommunicationService.MAX_ID_ITEM_BUSQUEDA = 0;
        NewProduct.producto = null;
        ViewProducto.producto = null;
        com.zallatia.Inbox.FLAG_NUMERO_ACTUAL_CHATS_MOSTRAR = com.zallatia.Inbox.FLAG_NUMERO_INICIAL_CHATS_MOSTRAR;
        com.zallatia.Inbox.CURRENT_MENSAJE_CHAT = "";
        com.zallatia.Inbox.isAppInForegroundMode_Chat = false;
        com.zallatia.Inbox.ID_CURRENT_CONVERSATION_CHAT = 0;
        // Picasso is a static singleton: a new one each test, since its dispatcher's delayed
        // messages follow the test clock, which starts again at every test
        try {
            // Reads Picasso's private field by name; if it is missing, the AssertionError fails
            // every test.
            Field picasso = Picasso.class.getDeclaredField("singleton");
            picasso.setAccessible(true);
            picasso.set(null, null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the app's worker threads while the main looper runs what they post. */
    public static void esperar(Callable<Boolean> condicion) {
        // Fifteen seconds of wall-clock time, not the Robolectric clock.
        long fin = System.currentTimeMillis() + 15000;
        while (true) {
            // Runs what the worker threads posted to the main looper before each check.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // A null result or a thrown exception counts as not yet and is retried until the
                // timeout.
                if (Boolean.TRUE.equals(condicion.call())) {
                    return;
                }
            } catch (Exception e) {}
            if (System.currentTimeMillis() > fin) {
                fail("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {}
        }
    }

    /** A screen paused and resumed receives accion once; once it is destroyed, not at all. */
    public static void recibeUnaVez(ActivityController<?> pantalla, String accion) {
        pantalla.pause().resume();
        // Exactly one receiver: a second registration on resume would make it two.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(accion)).size());
        pantalla.pause().stop().destroy();
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(accion)).size());
    }

    /** Opens the screen as Android does, waits until listo, closes it: can the garbage collector then free it? */
    public static boolean seLibera(Class<? extends Activity> pantalla, Callable<Boolean> listo) {
        WeakReference<Activity> cerrada = cierra(pantalla, listo);
        // At most 100 rounds of 50 ms, about five seconds; System.gc() is only a request, hence
        // the repeats.
        for (int i = 0; i < 100 && cerrada.get() != null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            System.gc();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {}
        }
        return cerrada.get() == null;
    }

    /**
     * The controller lives only in this method, so once it returns the test itself keeps nothing
     * but the weak reference.
     */
    private static WeakReference<Activity> cierra(Class<? extends Activity> pantalla, Callable<Boolean> listo) {
        ActivityController<? extends Activity> c = Robolectric.buildActivity(pantalla).setup();
        esperar(listo);
        c.pause().stop().destroy();
        return new WeakReference<Activity>(c.get());
    }
}
