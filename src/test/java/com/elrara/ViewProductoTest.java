/*
 * Tests the product detail screen, ViewProducto, as seen by different roles: no session, two
 * ordinary users and an admin. Each session is written straight into IConstants in the form Login
 * would store it. Helpers open the screen by iditem and wait until the reference text or a
 * snackbar appears. Others read views and menu visibility, press the positive dialog button, and
 * collect started intents, toasts and raw server replies. The tests cover the displayed fields,
 * the seller profile and map, sharing, contacting, favourite and spam marks, owner and admin
 * actions, and which menu options each role sees in each product state.
 */
package com.elrara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.zallatia.Chat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

public class ViewProductoTest extends ServidorTest {

    /**
     * User ids from the seed data; each one also indexes MAIL and CLAVE, where index 0 holds empty
     * strings for the anonymous viewer.
     */
    static final int ANONIMO = 0, ANA = 1, LUIS = 2, ADMIN = 3;
    static final String[] MAIL = {"", "ana@mail.example", "luis@mail.example", "admin@mail.example"};
    static final String[] CLAVE = {"", "ana1234", "luis1234", "admin1234"};

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** La sesión tal como la guarda Login tras entrar (0: sin sesión). */
    static void entra(int id) {
        // Stores stuser 1 for any signed-in id and 0 for id 0, with -1 for both coordinates; for
        // id 0 a user object is still stored rather than cleared.
        UserVo u = new UserVo();
        u.setIduser(id);
        u.setMail(MAIL[id]);
        u.setPassword(CLAVE[id]);
        u.setStuser(id > 0 ? 1 : 0);
        u.setLatitud(-1);
        u.setLongitud(-1);
        IConstants.setCurrentUser(app(), u);
    }

    /** ViewProducto como lo abre MainActivity (extra iditem); espera el producto o el aviso. */
    static ViewProducto abre(long iditem) {
        // The id goes in as a long extra. The screen counts as ready when the reference is filled
        // or when a snackbar appears, which is how an unknown or hidden product shows up.
        Intent i = new Intent(app(), ViewProducto.class);
        i.putExtra("iditem", iditem);
        final ViewProducto a = Robolectric.buildActivity(ViewProducto.class, i).setup().get();
        esperar(() -> texto(a, R.id.referencia).length() > 0 || snack(a) != null);
        return a;
    }

    /**
     * Every caller passes the id of a TextView; any other view type fails the cast.
     */
    static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String snack(Activity a) {
        // The snackbar's text view comes from the design library and is null while no snackbar is
        // shown, which abre and several asserts rely on.
        TextView t = (TextView) a.findViewById(android.support.design.R.id.snackbar_text);
        return t == null ? null : t.getText().toString();
    }

    /**
     * Only VISIBLE counts; both INVISIBLE and GONE read as false.
     */
    static boolean visible(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static Menu menu(Activity a) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
    }

    /** Elige una opción del menú de la toolbar. */
    static void opcion(Activity a, int id) {
        menu(a).performIdentifierAction(id, 0);
        // A condition that is already true makes esperar idle the main looper once and return, so
        // the work posted by the menu action runs.
        esperar(() -> true);
    }

    /** Opciones visibles del menú, en el orden de menu_item.xml, como cadena de 0/1. */
    static String opciones(Activity a) {
        // The order sets the digit positions. For example, "110000010" means favourite, share and
        // spam only; any id missing from the menu would throw in findItem.
        int[] ids = {R.id.action_favorito, R.id.action_share, R.id.action_activar, R.id.action_editar,
                R.id.action_eliminar, R.id.action_producto_no_cumple_minimo, R.id.action_producto_bloquear_usuario,
                R.id.action_spam, R.id.action_otras_opciones};
        String s = "";
        for (int id : ids) {
            s += menu(a).findItem(id).isVisible() ? "1" : "0";
        }
        return s;
    }

    /**
     * The latest dialog shown anywhere in the test, not just on the current screen.
     */
    static AlertDialog dialogo() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void acepta() {
        // Clicks the positive button of the latest dialog, then runs what the click posted.
        dialogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperar(() -> true);
    }

    static Intent siguiente(final Activity a) {
        final Intent[] i = new Intent[1];
        // Polls because the intent is started from posted work; the one-element array carries the
        // found intent out of the lambda.
        esperar(() -> (i[0] = shadowOf(a).getNextStartedActivity()) != null);
        return i[0];
    }

    static void esperaToast(final String texto) {
        // Passes if the text appeared in any toast so far, not only the latest one.
        esperar(() -> ShadowToast.showedToast(texto));
    }

    static String str(int id) {
        return app().getString(id);
    }

    /** Pregunta directa al servidor, sin sesión. */
    static String servidor(String consulta) throws Exception {
        // Decodes the whole reply as ISO-8859-1 and returns it, which is what the getitem checks
        // read.
        try (InputStream in = new URL("http://www.app.example/tdg/servlet/appconnectiontwin?" + consulta).openStream()) {
            return new String(in.readAllBytes(), "ISO-8859-1");
        }
    }

    @Test
    public void muestraElProducto() {
        // Product 1 is checked field by field: three pictures in the pager, a map marker at the
        // product's coordinates with zoom 10, and, for a viewer with no session, only the first
        // action button showing.
        ViewProducto a = abre(1);
        assertEquals("Sofá de tres plazas", texto(a, R.id.referencia));
        assertTrue(texto(a, R.id.descripcion).startsWith("Sofá azul"));
        assertEquals("Recogida por las tardes", texto(a, R.id.otrosdatos));
        assertEquals("Ana", texto(a, R.id.nombreusuario));
        assertEquals("4 productos activos / 1 entregados", texto(a, R.id.numproductossuario));
        assertEquals("Plaza del Ayuntamiento, Valencia", texto(a, R.id.address));
        assertEquals("13", texto(a, R.id.nbvistas));
        assertEquals("0", texto(a, R.id.nblike));
        assertEquals(3, ((ViewPager) a.findViewById(R.id.pager)).getAdapter().getCount());
        GoogleMap mapa = ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        assertEquals(new LatLng(39.4699, -0.3763), mapa.getMarkers().get(0).getPosition());
        assertEquals(10f, mapa.getCameraZoom(), 0);
        assertTrue(visible(a, R.id.boton_accion_producto));
        assertFalse(visible(a, R.id.boton_accion_producto2) || visible(a, R.id.capa_asignado));
        // el avatar redondo de 128 px (Picasso entrega sus lotes con retraso: se avanza el reloj)
        final ImageView avatar = (ImageView) a.findViewById(R.id.imagenusuario);
        esperar(() -> {
            // Each pass advances the clock by 200 ms so delayed deliveries fire; the loop ends as
            // soon as any drawable is set.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return avatar.getDrawable() != null;
        });
        assertEquals(128, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void abreElPerfilDelVendedor() {
        ViewProducto a = abre(2);
        // Each of the four seller views opens Profile for the seller of item 2, user LUIS, with
        // cmdnew 1.
        for (int id : new int[] {R.id.capausuario, R.id.imagenusuario, R.id.nombreusuario, R.id.numproductossuario}) {
            a.findViewById(id).performClick();
            Intent i = shadowOf(a).getNextStartedActivity();
            assertEquals(Profile.class.getName(), i.getComponent().getClassName());
            assertEquals(LUIS, i.getLongExtra("iduser", 0));
            assertEquals(1, i.getIntExtra("cmdnew", 0));
        }
    }

    @Test
    public void tocarElMapaAbreViewMap() {
        ViewProducto a = abre(3);
        // Clicking the map fragment's view opens ViewMap; building ViewMap from that same intent
        // shows that item 3's location is passed on and used as both the marker and the camera
        // target.
        a.getSupportFragmentManager().findFragmentById(R.id.map).getView().performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(ViewMap.class.getName(), i.getComponent().getClassName());
        ViewMap m = Robolectric.buildActivity(ViewMap.class, i).setup().get();
        GoogleMap mapa = ((SupportMapFragment) m.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        assertEquals(new LatLng(40.4168, -3.7038), mapa.getMarkers().get(0).getPosition());
        assertEquals(new LatLng(40.4168, -3.7038), mapa.getCameraTarget());
        assertEquals(10f, mapa.getCameraZoom(), 0);
        assertEquals(str(R.string.ubicacion_del_producto), m.getSupportActionBar().getTitle());
        // The action bar's home item closes the map.
        shadowOf(m).clickMenuItem(android.R.id.home);
        assertTrue(m.isFinishing());
    }

    @Test
    public void compartir() {
        ViewProducto a = abre(1);
        // Every share carries the same text: the share string followed by the product's short link
        // for id 1.
        String texto = str(R.string.item_comparte_text) + " http://www.app.example/i/1";
        int[] botones = {R.id.share_whats, R.id.share_facebook, R.id.share_twitter};
        String[] paquetes = {"com.whatsapp", "com.facebook.katana", "com.twitter.android"};
        for (int n = 0; n < botones.length; n++) {
            // Each of the three buttons sends ACTION_SEND to its own app package.
            a.findViewById(botones[n]).performClick();
            Intent i = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, i.getAction());
            assertEquals(paquetes[n], i.getPackage());
            assertEquals(texto, i.getStringExtra(Intent.EXTRA_TEXT));
        }
        // The mail button and the share menu option each start a chooser, read back in that order,
        // that wraps a send intent with the text and subject.
        a.findViewById(R.id.share_mail).performClick();
        opcion(a, R.id.action_share);
        for (int n = 0; n < 2; n++) {
            Intent i = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, i.getAction());
            Intent dentro = i.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(texto, dentro.getStringExtra(Intent.EXTRA_TEXT));
            assertEquals(str(R.string.item_comparte_subject), dentro.getStringExtra(Intent.EXTRA_SUBJECT));
        }
        // sin la aplicación instalada: aviso en rojo
        shadowOf(app()).checkActivities(true);
        a.findViewById(R.id.share_whats).performClick();
        esperar(() -> "Whatsapp have not been installed".equals(snack(a)));
    }

    // back from another product of the seller, the first page acts on its own product again
    @Test
    public void vuelveDeOtroProducto() {
        ActivityController<ViewProducto> primero = Robolectric.buildActivity(ViewProducto.class, new Intent(app(), ViewProducto.class).putExtra("iditem", 1L)).setup();
        esperar(() -> texto(primero.get(), R.id.referencia).length() > 0);
        primero.pause().stop();
        abre(3).finish();
        // The first screen is paused and stopped while a second ViewProducto shows item 3, then
        // restarted; its mail share must link item 1 again, not item 3.
        primero.restart().resume();
        primero.get().findViewById(R.id.share_mail).performClick();
        Intent dentro = shadowOf(primero.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(str(R.string.item_comparte_text) + " http://www.app.example/i/1", dentro.getStringExtra(Intent.EXTRA_TEXT));
    }

    // el aviso del servidor cuando no se puede contactar, en adminBloqueaAlUsuario
    @Test
    public void contactarAbreElChat() {
        ViewProducto a = abre(1);
        // With no session, contacting leads to LoginPre; once signed in as LUIS, the same button
        // opens Chat toward the owner, ANA, for item 1.
        a.findViewById(R.id.boton_accion_producto).performClick();
        assertEquals(LoginPre.class.getName(), siguiente(a).getComponent().getClassName());
        entra(LUIS);
        a = abre(1);
        a.findViewById(R.id.boton_accion_producto).performClick();
        Intent i = siguiente(a);
        assertEquals(Chat.class.getName(), i.getComponent().getClassName());
        assertEquals(ANA, i.getLongExtra("iduserto", 0));
        assertEquals(1, i.getLongExtra("iditem", 0));
    }

    @Test
    public void elDuenoDaDeBaja() {
        entra(ANA);
        ViewProducto a = abre(1);
        // The owner sees the second button instead of the first. Confirming takes the item down,
        // closes the screen and broadcasts DOSEARCH; reopening the item shows the assigned layer
        // and no button.
        assertFalse(visible(a, R.id.boton_accion_producto));
        a.findViewById(R.id.boton_accion_producto2).performClick();
        acepta();
        esperaToast(str(R.string.action_dar_baja_item_dado_baja));
        assertTrue(a.isFinishing());
        assertTrue(shadowOf(app()).getBroadcastIntents().stream().anyMatch(b -> "com.elrara.DOSEARCH".equals(b.getAction())));
        a = abre(1);
        assertTrue(visible(a, R.id.capa_asignado));
        assertFalse(visible(a, R.id.boton_accion_producto2));
    }

    @Test
    public void favoritoYQuitarlo() {
        entra(LUIS);
        ViewProducto a = abre(1);
        // The favourite mark is stored locally at once and on the server in the background, after
        // which a freshly opened screen shows one like; a second choice clears only the local mark
        // checked here.
        opcion(a, R.id.action_favorito);
        assertEquals(str(R.string.action_favorito_info), ShadowToast.getTextOfLatestToast());
        assertTrue(IConstants.getIfIsFavorito(app(), 1));
        esperar(() -> IConstants.getIfIsFavoritoServer(app(), 1));
        assertEquals("1", texto(abre(1), R.id.nblike));
        opcion(a, R.id.action_favorito);
        assertEquals(str(R.string.action_favorito_off), ShadowToast.getTextOfLatestToast());
        assertFalse(IConstants.getIfIsFavorito(app(), 1));
    }

    @Test
    public void denunciarSpam() {
        ViewProducto a = abre(1);
        // The spam report asks for confirmation the first time; once the server has it, choosing
        // the option again shows no new dialog, since the latest dialog is unchanged, and shows
        // the off toast.
        opcion(a, R.id.action_spam);
        acepta();
        assertEquals(str(R.string.action_spam_on), ShadowToast.getTextOfLatestToast());
        esperar(() -> IConstants.getIfIsSpamServer(app(), 1));
        AlertDialog d = dialogo();
        opcion(a, R.id.action_spam);
        assertEquals(d, dialogo());
        assertEquals(str(R.string.action_spam_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void elDuenoEditaYElimina() {
        entra(ANA);
        ViewProducto a = abre(3);
        // Editing hands item 3 to NewProduct and closes this screen; deleting item 9 after
        // confirmation makes it unknown, so reopening it shows the not-found snackbar.
        opcion(a, R.id.action_editar);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(NewProduct.class.getName(), i.getComponent().getClassName());
        assertEquals(3, i.getLongExtra("iditem", 0));
        assertTrue(a.isFinishing());
        a = abre(9);
        opcion(a, R.id.action_eliminar);
        acepta();
        assertTrue(a.isFinishing());
        esperaToast(str(R.string.action_eliminar_item_eliminado));
        assertEquals(str(R.string.error_item_not_found), snack(abre(9)));
    }

    @Test
    public void adminActivaEliminaYAvisa() throws Exception {
        entra(ADMIN);
        // Item 10 is waiting for activation, as the activate layer shows; activating closes the
        // screen, and the server later reports caducado 0 for it.
        ViewProducto a = abre(10);
        assertTrue(visible(a, R.id.capa_activar));
        opcion(a, R.id.action_activar);
        assertTrue(a.isFinishing());
        esperar(() -> servidor("cmd=getitem&iditem=10").contains("<caducado>0</caducado>"));

        a = abre(4);
        // Removing item 4 for not meeting the minimum deletes it on the server, which then answers
        // ERROR_NO_ITEM_FOUND.
        opcion(a, R.id.action_producto_no_cumple_minimo);
        acepta();
        esperaToast(str(R.string.action_eliminar_item_eliminado));
        assertEquals("ERROR_NO_ITEM_FOUND", servidor("cmd=getitem&iditem=4"));

        a = abre(2);
        // The other-options item passes item 2 to OpcionesAdmin; its first choice confirms with a
        // toast ending in " - OK" and closes.
        opcion(a, R.id.action_otras_opciones);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(2, i.getLongExtra("iditem", 0));
        OpcionesAdmin o = Robolectric.buildActivity(OpcionesAdmin.class, i).setup().get();
        o.findViewById(R.id.admin1).performClick();
        esperaToast(str(R.string.anuncio_novalido_1_title) + " - OK");
        assertTrue(o.isFinishing());
    }

    // el usuario bloqueado ya no puede contactar; el servidor explica por qué
    @Test
    public void adminBloqueaAlUsuario() {
        entra(ADMIN);
        ViewProducto a = abre(2);
        // The admin blocks the owner of item 2. Signed in as that user, contacting item 1 then
        // shows a dialog with the server's title and description, and tapping the description
        // opens the usage rules dialog.
        opcion(a, R.id.action_producto_bloquear_usuario);
        acepta();
        esperaToast(str(R.string.action_eliminar_usuario_bloquedado));
        entra(LUIS);
        a = abre(1);
        a.findViewById(R.id.boton_accion_producto).performClick();
        esperar(() -> dialogo() != null && dialogo().isShowing());
        AlertDialog d = dialogo();
        assertEquals("Cuenta bloqueada", ((TextView) d.findViewById(R.id.titulo)).getText().toString());
        TextView descripcion = (TextView) d.findViewById(R.id.descripcion);
        assertTrue(descripcion.getText().toString().startsWith("Tu cuenta está bloqueada"));
        descripcion.performClick();
        assertEquals("Normas de uso", ((TextView) dialogo().findViewById(R.id.titulo)).getText().toString());
    }

    // Contactar no tiene quien lo abra en el código; llega por un intent, con el producto visto
    @Test
    public void consultaPorContactar() {
        entra(LUIS);
        abre(1);
        // Contactar takes the last product opened, item 1, and the signed-in mail. A tap with an
        // empty query shows a snackbar asking for it; a tap with text sends the query, stores the
        // contacted mark and closes the screen.
        Contactar c = Robolectric.buildActivity(Contactar.class, new Intent(app(), Contactar.class)).setup().get();
        assertEquals("Sofá de tres plazas", texto(c, R.id.referencia));
        assertEquals(MAIL[LUIS], texto(c, R.id.mail));
        c.findViewById(R.id.boton_accion_producto).performClick();
        esperar(() -> str(R.string.contactar_enviar_consulta_info).equals(snack(c)));
        ((EditText) c.findViewById(R.id.consulta)).setText("¿Sigue disponible?");
        c.findViewById(R.id.boton_accion_producto).performClick();
        esperaToast(str(R.string.contactar_enviar_consulta_ok));
        assertTrue(c.isFinishing() && IConstants.getIfContactado(app(), 1));
        // A new Contactar for the same item shows the contacted layer instead of the form, and its
        // button only closes the screen.
        Contactar otra = Robolectric.buildActivity(Contactar.class, new Intent(app(), Contactar.class)).setup().get();
        assertTrue(visible(otra, R.id.capa_contactado_ok) && !visible(otra, R.id.capa_enviar_consulta));
        otra.findViewById(R.id.boton_accion_producto).performClick();
        assertTrue(otra.isFinishing());
        // with no product seen, the button closes the screen
        ViewProducto.producto = null;
        Contactar sin = Robolectric.buildActivity(Contactar.class, new Intent(app(), Contactar.class)).setup().get();
        sin.findViewById(R.id.boton_accion_producto).performClick();
        assertTrue(sin.isFinishing());
    }

    // qué opciones ve cada uno: favorito, compartir, activar, editar, eliminar, no mínimos, bloquear, spam, otras
    @Test
    public void opcionesDelMenuSegunQuienMira() {
        // The digits follow the order in opciones. A viewer who is not the owner sees favourite,
        // share and spam; the owner sees share and edit, plus delete on item 9; the admin sees all
        // nine.
        assertEquals("110000010", opciones(abre(1)));
        entra(LUIS);
        assertEquals("110000010", opciones(abre(1)));
        entra(ANA);
        assertEquals("010100000", opciones(abre(1)));
        assertEquals("010110000", opciones(abre(9)));
        entra(ADMIN);
        assertEquals("111111111", opciones(abre(1)));
    }

    // caducado 0 activo, 1 entregado, -1 pendiente de activar (solo lo ven su dueño y el admin); id desconocido
    @Test
    public void estadosDelProductoYProductoDesconocido() {
        // Item 9 is delivered, so it shows the assigned layer and no action button. With no
        // session, item 10 (pending) and unknown id 99 both give the not-found snackbar; LUIS,
        // owner of item 10, sees the activate layer and the owner's options.
        ViewProducto a = abre(9);
        assertTrue(visible(a, R.id.capa_asignado));
        assertFalse(visible(a, R.id.boton_accion_producto) || visible(a, R.id.capa_activar));
        assertEquals(str(R.string.error_item_not_found), snack(abre(10)));
        assertEquals(str(R.string.error_item_not_found), snack(abre(99)));
        entra(LUIS);
        a = abre(10);
        assertTrue(visible(a, R.id.capa_activar) && visible(a, R.id.boton_accion_producto2));
        assertEquals("010110000", opciones(a));
    }
}
