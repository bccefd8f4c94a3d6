/*
 * Robolectric tests of the main product grid and what hangs off it. The features covered are
 * paging, pull to refresh, text and category searches with their header texts, the drawer and its
 * unread count, the rate popup, topic messages, deep links, the install referrer, notification
 * taps, banners, the background job and receiver registration. Each test drives MainActivity
 * through an ActivityController kept in a field, so later steps can pause, resume or deliver new
 * intents to the same instance. Searches are started by storing a SearchVo and broadcasting
 * DOSEARCH. Results are read from IConstants.listado_items_disponibles and the info_search header,
 * against StubServer's fixed data.
 */
package com.elrara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zallatia.Inbox;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import stubserver.StubServer;

public class MainActivityTest extends ServidorTest {

    /**
     * Header text expected when no search is stored.
     */
    private static final String TOCA = "Toca aquí para buscar por ubicación, distancia o categoría";
    /**
     * Titles of the six first-page products in server order, as titulos joins them.
     */
    private static final String PRIMERA = "Juegos de mesa, Mesa de jardín, Lámpara de pie, Ropa de bebé, Televisor de 32 pulgadas, Bicicleta de montaña";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so later steps can move this same activity through pause, resume, new intents and
     * destroy.
     */
    private ActivityController<MainActivity> main;

    /** Launches MainActivity as Android does and waits until its first search has drawn the grid. */
    private MainActivity abre(Intent intent) {
        main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // The header stays empty until the first search answers, so a non-empty header marks its
        // end.
        esperar(() -> !"".equals(cabecera()));
        pinta();
        return main.get();
    }

    private MainActivity abre() {
        return abre(new Intent(app, MainActivity.class));
    }

    private String cabecera() {
        return main.get().info_search.getText().toString().trim();
    }

    private static String titulos() {
        ArrayList<String> t = new ArrayList<>();
        // Iterates over a copy of the shared list, so an update made elsewhere during the loop
        // does not disturb the iteration.
        for (ProductoVo p : new ArrayList<>(IConstants.listado_items_disponibles)) {
            t.add(p.getRfItem());
        }
        return String.join(", ", t);
    }

    /** Lets the main looper's frames run, so the views are laid out. */
    private static void pinta() {
        // idleFor runs the tasks posted to the main looper within 200ms of simulated time,
        // including layout passes and posted adapter updates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** Stores a search, sends DOSEARCH as the app's screens do and waits for the header. */
    private void busca(SearchVo s, String cabeceraEsperada, String titulosEsperados) {
        IConstants.setCurrentSearch(app, s);
        // The activity reads the stored search when this broadcast arrives, so it must be stored
        // first.
        app.sendBroadcast(new Intent("com.elrara.DOSEARCH"));
        esperar(() -> cabecera().equals(cabeceraEsperada));
        assertEquals(titulosEsperados, titulos());
    }

    private static SearchVo busqueda(String texto, int categoria, int orden) {
        SearchVo s = new SearchVo();
        s.setText(texto);
        s.setCategoria(categoria);
        s.setOrder(orden);
        // Every search built here uses the Search screen's default distance, so only text,
        // category and order vary.
        s.setDistancia(Search.VALOR_PREDETERMINADO_DISTANCIA);
        return s;
    }

    /** A new intent for the singleTop MainActivity on top: paused, onNewIntent, resumed. */
    private void nuevoIntent(Intent intent) {
        // The controller reproduces what a singleTop activity on top receives: onPause, then
        // onNewIntent, then onResume.
        main.pause().newIntent(intent).resume();
    }

    private Intent siguiente() {
        // Each call takes the next launched activity off the application's queue, or returns null
        // when none is left.
        return shadowOf(app).getNextStartedActivity();
    }

    /** A logged-in user, stored as Login stores it. */
    private void entra(long id, String nombre, String password) {
        UserVo u = new UserVo();
        u.setIduser(id);
        u.setNombre(nombre);
        u.setPassword(password);
        // stuser 1, unlike the 0 that LoginTest finds stored right after registering and before
        // activation.
        u.setStuser(1);
        IConstants.setCurrentUser(app, u);
    }

    private static boolean enPantalla(Activity a, String texto) {
        ArrayList<View> vistas = new ArrayList<>();
        // Searches from the window's decor view, so Snackbar text is found as well as the layout's
        // own views.
        a.getWindow().getDecorView().findViewsWithText(vistas, texto, View.FIND_VIEWS_WITH_TEXT);
        return !vistas.isEmpty();
    }

    // and the header, whose tap opens the Search screen
    @Test
    public void gridShowsTheFirstPageAndHeader() {
        MainActivity a = abre();
        RecyclerView grid = a.findViewById(R.id.grid_items);
        // The first page holds 6 items.
        assertEquals(6, grid.getAdapter().getItemCount());
        assertEquals(PRIMERA, titulos());
        assertEquals("Juegos de mesa", ((TextView) grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.title)).getText().toString());
        assertEquals(TOCA, cabecera());
        a.findViewById(R.id.info_search).performClick();
        Intent buscar = siguiente();
        assertEquals(Search.class.getName(), buscar.getComponent().getClassName());
        assertTrue(buscar.getBooleanExtra("cmdopen", false));
        assertEquals(1, buscar.getIntExtra("cmdfrom", 0));
    }

    // also after a new search (the listener of the previous one loads nothing)
    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        MainActivity a = abre();
        RecyclerView grid = a.findViewById(R.id.grid_items);
        // Scrolling far past the last row reaches the end of the grid. The next page is then
        // requested, adding the two remaining products to make 8.
        grid.scrollBy(0, 5000);
        esperar(() -> grid.getAdapter().getItemCount() == 8);
        assertEquals(PRIMERA + ", Libros de cocina, Sofá de tres plazas", titulos());

        // A new search resets the grid to the first page of 6.
        app.sendBroadcast(new Intent("com.elrara.DOSEARCH"));
        esperar(() -> grid.getAdapter().getItemCount() == 6);
        pinta();
        // The request log is cleared so that only requests caused by the scroll after the new
        // search are counted.
        StubServer.peticiones.clear();
        grid.scrollBy(0, 5000);
        esperar(() -> grid.getAdapter().getItemCount() == 8);
        // The pause gives a scroll listener left over from the first search time to fire. One
        // request with countfrom=6 shows that only one listener loaded the page.
        Thread.sleep(500);
        pinta();
        assertEquals(PRIMERA + ", Libros de cocina, Sofá de tres plazas", titulos());
        assertEquals(1, StubServer.peticiones.size());
        assertTrue(StubServer.peticiones.get(0).contains("&countfrom=6"));
    }

    // the error snackbar when the server does not answer, and the spinner after a failure
    @Test
    public void pullToRefreshAfterAFailedSearch() throws Exception {
        // With the stub down, the first search fails: the error snackbar appears and the list
        // stays empty.
        StubServer.caido = true;
        main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = main.get();
        String error = a.getString(R.string.error_snackbar_obteniendo_datos);
        esperar(() -> enPantalla(a, error));
        assertEquals(0, IConstants.listado_items_disponibles.size());
        SwipeRefreshLayout refresh = a.findViewById(R.id.swipeRefresh);
        // The refresh listener is read from SwipeRefreshLayout's private mListener field, so
        // onRefresh can be called as a pull would call it. setRefreshing(true) mimics the spinner
        // state a pull sets first.
        java.lang.reflect.Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        SwipeRefreshLayout.OnRefreshListener tirar = (SwipeRefreshLayout.OnRefreshListener) f.get(refresh);

        refresh.setRefreshing(true);
        tirar.onRefresh();
        // With the stub still down, the refresh fails, yet the spinner must stop.
        esperar(() -> !refresh.isRefreshing());
        StubServer.caido = false;
        refresh.setRefreshing(true);
        tirar.onRefresh();
        esperar(() -> !refresh.isRefreshing());
        assertEquals(PRIMERA, titulos());
        assertEquals(TOCA, cabecera());
    }

    @Test
    public void toolbarTextSearchAndItsReset() {
        MainActivity a = abre();
        // Setting the query without submitting already starts a search, as the header shows.
        SearchView sv = (SearchView) a.mSearchMenuItem.getActionView();
        sv.setQuery("bicicleta", false);
        esperar(() -> cabecera().equals("Más relevantes con la palabra bicicleta"));
        assertEquals("Bicicleta de montaña", titulos());
        // An empty query returns to the unfiltered first page and default header.
        sv.setQuery("", false);
        esperar(() -> cabecera().equals(TOCA));
        assertEquals(PRIMERA, titulos());
    }

    @Test
    public void leftIconClearsTheStoredSearch() {
        // The search is stored before opening, so the very first search already uses category 5.
        IConstants.setCurrentSearch(app, busqueda("", 5, 0));
        MainActivity a = abre();
        assertEquals("Productos de la categoría Infantil", cabecera());
        assertEquals("Ropa de bebé", titulos());
        ImageView icono = a.findViewById(R.id.image_left);
        // getCreatedFromResId shows which resource set the icon: the reset icon while a search is
        // stored, the address icon after clearing.
        assertEquals(R.drawable.my_reset_search, shadowOf(icono.getDrawable()).getCreatedFromResId());
        a.findViewById(R.id.capa_image_left).performClick();
        esperar(() -> cabecera().equals(TOCA));
        assertEquals(PRIMERA, titulos());
        assertNull(IConstants.getCurrentSearch(app));
        assertEquals(R.drawable.my_address, shadowOf(icono.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void orderOptionsRefuseNearestWithoutALocation() {
        MainActivity a = abre();
        // The right icon opens the order options screen.
        a.findViewById(R.id.capa_image_right).performClick();
        Intent ordenar = siguiente();
        assertEquals(OpcionesOrdenar.class.getName(), ordenar.getComponent().getClassName());
        OpcionesOrdenar o = Robolectric.buildActivity(OpcionesOrdenar.class, ordenar).setup().get();
        // No location is stored, so the nearest option shows a toast and keeps the options screen
        // open.
        o.findViewById(R.id.ordenar_cercanos).performClick();
        assertEquals(o.getString(R.string.ordenar_cercanos_no_disponible), ShadowToast.getTextOfLatestToast());
        assertFalse(o.isFinishing());
        o.findViewById(R.id.ordenar_relevancia).performClick();
        assertTrue(o.isFinishing());
        esperar(() -> cabecera().equals("Más relevantes"));
        // The relevance choice is stored as order 2.
        assertEquals(2, IConstants.getCurrentSearch_Or_Order(app).getOrder());
    }

    @Test
    public void tappingACellOpensTheProduct() {
        MainActivity a = abre();
        RecyclerView grid = a.findViewById(R.id.grid_items);
        // Position 1 is the second first-page product, whose id at the stub is 7.
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent ver = siguiente();
        assertEquals(ViewProducto.class.getName(), ver.getComponent().getClassName());
        assertEquals(7L, ver.getLongExtra("iditem", 0));
    }

    @Test
    public void drawerEntriesOpenTheirScreens() {
        MainActivity a = abre();
        NavigationView nav = a.findViewById(R.id.nav_view);
        // Each entry pairs a menu id with what it must open: an activity class name, a URL for
        // VIEW intents, or the chooser action for sharing.
        Object[][] entradas = {
                {R.id.nav_subirproducto, LoginPre.class.getName()}, {R.id.nav_mismensajes, Inbox.class.getName()},
                {R.id.nav_miperfil, ProfileProductos.class.getName()}, {R.id.nav_ajustes, Settings.class.getName()},
                {R.id.nav_ayuda, Help.class.getName()}, {R.id.nav_como_funciona, "http://www.regalos.example/ayuda.html"},
                {R.id.nav_valorar_market, "https://play.google.com/store/apps/details?id=com.elrara"},
                {R.id.nav_invitar_amigos, Intent.ACTION_CHOOSER}};
        for (Object[] e : entradas) {
            nav.getMenu().performIdentifierAction((Integer) e[0], 0);
            Intent i = siguiente();
            // Uses the component when set, else the data URI, else the action, so all three kinds
            // compare as strings.
            String abierto = i.getComponent() != null ? i.getComponent().getClassName() : i.getData() != null ? i.getData().toString() : i.getAction();
            assertEquals(e[1], abierto);
        }
        View cabeza = nav.getHeaderView(0);
        // While logged out, the header opens LoginPre, as the upload entry does.
        cabeza.findViewById(R.id.layout_menu_header).performClick();
        assertEquals(LoginPre.class.getName(), siguiente().getComponent().getClassName());

        entra(1, "Ana", "ana1234");
        // DOUPDATE_DRAWER makes the drawer reread the stored user.
        app.sendBroadcast(new Intent("com.elrara.DOUPDATE_DRAWER"));
        esperar(() -> ((TextView) nav.getHeaderView(0).findViewById(R.id.text_entrar_o_registrarse)).getText().toString().equals("Hola, Ana"));
        nav.getHeaderView(0).findViewById(R.id.layout_menu_header).performClick();
        Intent perfil = siguiente();
        assertEquals(Profile.class.getName(), perfil.getComponent().getClassName());
        assertEquals(1L, perfil.getLongExtra("iduser", 0));
        nav.getMenu().performIdentifierAction(R.id.nav_subirproducto, 0);
        Intent nuevo = siguiente();
        assertEquals(NewProduct.class.getName(), nuevo.getComponent().getClassName());
        // Once logged in, the upload entry opens NewProduct instead of LoginPre. The default of -1
        // makes sure an iditem extra of 0 was actually set.
        assertEquals(0L, nuevo.getLongExtra("iditem", -1));
    }

    @Test
    public void unreadIndicatorOnToolbarAndDrawer() {
        // The unread count is stored before opening, so the first drawer build shows it.
        IConstants.setFLAG_MOSTRAR_MENU_MENSAJES(app, 3);
        MainActivity a = abre();
        NavigationView nav = a.findViewById(R.id.nav_view);
        assertEquals("Mis mensajes (3)", nav.getMenu().findItem(R.id.nav_mismensajes).getTitle().toString());
        // With unread messages, the toolbar's navigation icon is a BitmapDrawable.
        assertTrue(((Toolbar) a.findViewById(R.id.toolbar)).getNavigationIcon() instanceof BitmapDrawable);
        IConstants.setFLAG_MOSTRAR_MENU_MENSAJES(app, 5);
        app.sendBroadcast(new Intent("com.elrara.DOUPDATE_DRAWER"));
        esperar(() -> nav.getMenu().findItem(R.id.nav_mismensajes).getTitle().toString().equals("Mis mensajes (5)"));
        nav.getMenu().performIdentifierAction(R.id.nav_mismensajes, 0);
        assertEquals(Inbox.class.getName(), siguiente().getComponent().getClassName());
        // Opening the inbox resets the stored count to 0, and the title loses its number.
        assertEquals(0, IConstants.getFLAG_MOSTRAR_MENU_MENSAJES(app));
        assertEquals("Mis mensajes", nav.getMenu().findItem(R.id.nav_mismensajes).getTitle().toString());
    }

    @Test
    public void ratePopupAfterEnoughProductViews() {
        abre();
        // Main is paused while product screens open on top of it, as on a device.
        main.pause();
        for (int i = 0; i < 2; i++) {
            ActivityController<ViewProducto> vp = Robolectric.buildActivity(ViewProducto.class,
                    new Intent(app, ViewProducto.class).putExtra("iditem", 1L)).setup();
            // Back arrives as a down and up key event pair, the way a real key press does.
            vp.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            vp.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            esperar(() -> vp.get().isFinishing());
        }
        // Two product views bring the counter to 2, and that is enough for the popup to show when
        // main resumes.
        assertEquals(2, IConstants.getFLAG_VALORAR_APP_MARKET(app));
        main.resume();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals("¿Te gusta Elrara?", ((TextView) d.findViewById(R.id.titulo)).getText().toString());
        d.findViewById(R.id.boton_share).performClick();
        assertEquals(Intent.ACTION_CHOOSER, siguiente().getAction());
        // Sharing stores -1. The negative button then stores 0, and the count of times shown
        // becomes 4.
        assertEquals(-1, IConstants.getFLAG_VALORAR_APP_MARKET(app));
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        pinta();
        assertEquals(0, IConstants.getFLAG_VALORAR_APP_MARKET(app));
        assertEquals(4, IConstants.getFLAG_NUMBER_VECES_MOSTRAR_VALORAR_MARKET(app));
    }

    @Test
    public void pendingTopicMessageShowsTopics() {
        // The stored message contains HTML; the dialog must show it as plain text without the
        // tags.
        IConstants.setTOPIC_MESSAGE(app, "Nueva versión <b>disponible</b>");
        abre();
        Intent topic = siguiente();
        assertEquals(Topics.class.getName(), topic.getComponent().getClassName());
        Topics t = Robolectric.buildActivity(Topics.class, topic).setup().get();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Nueva versión disponible", ((TextView) d.findViewById(R.id.textotopic)).getText().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pinta();
        // Accepting clears the stored message and finishes Topics.
        assertEquals("", IConstants.getTOPIC_MESSAGE(app));
        assertTrue(t.isFinishing());
    }

    // with the parsing of the links
    @Test
    public void deepLinksOpenTheProductOrTheProfile() {
        // A path of the form /i/ followed by an id opens that product.
        abre(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app.example/i/3")));
        Intent ver = siguiente();
        assertEquals(ViewProducto.class.getName(), ver.getComponent().getClassName());
        assertEquals(3L, ver.getLongExtra("iditem", 0));
        // Delivered to the running instance; the /u/ form with a trailing slash opens that profile
        // with cmdnew set to 1.
        nuevoIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app.example/u/2/")));
        Intent perfil = siguiente();
        assertEquals(Profile.class.getName(), perfil.getComponent().getClassName());
        assertEquals(2L, perfil.getLongExtra("iduser", 0));
        assertEquals(1, perfil.getIntExtra("cmdnew", 0));
        nuevoIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app.example/i/sofa")));
        // A non-numeric id opens nothing at all.
        assertNull(siguiente());
    }

    // with the parsing of the referrer
    @Test
    public void installReferrerMarksTheFavouriteAndOpensIt() {
        abre();
        // The referrer 05 is read as item 5: the product opens, is marked favourite, and the
        // stored referrer is emptied.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "05"));
        pinta();
        Intent ver = siguiente();
        assertEquals(ViewProducto.class.getName(), ver.getComponent().getClassName());
        assertEquals(5L, ver.getLongExtra("iditem", 0));
        assertTrue(IConstants.getIfIsFavorito(app, 5));
        assertEquals("", IConstants.getREFERRER_MARKET(app));
        // None of these values opens anything, 17 included, and each still leaves the stored
        // referrer empty.
        for (String otro : new String[] {"17", "x3", "0x"}) {
            app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", otro));
            pinta();
            // Pause and resume give the activity its chance to act on a stored referrer before the
            // check.
            main.pause().resume();
            assertNull(siguiente());
            assertEquals("", IConstants.getREFERRER_MARKET(app));
        }
    }

    @Test
    public void notificationTapReloadsTheGrid() {
        StubServer.caido = true;
        main = Robolectric.buildActivity(MainActivity.class).setup();
        esperar(() -> enPantalla(main.get(), main.get().getString(R.string.error_snackbar_obteniendo_datos)));
        StubServer.caido = false;
        // Posting through the app's own helper yields a real contentIntent. Its saved intent is
        // then delivered to the running activity.
        CommunicationService.ShowNotification(app, "Elrara", "Hay productos nuevos", false);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        nuevoIntent(shadowOf(n.contentIntent).getSavedIntent());
        // Delivery reruns the search, which the stub now answers, so the first page and default
        // header return.
        esperar(() -> PRIMERA.equals(titulos()) && TOCA.equals(cabecera()));
    }

    @Test
    public void bannersFollowShowadsnew() {
        abre();
        // After the first search, the stored banner setting is 123.
        assertEquals(123, IConstants.getMOSTRAR_PUBLI(app));
        main.pause().stop().destroy();
        MainActivity a = abre();
        assertEquals(View.VISIBLE, a.findViewById(R.id.areaAdmob).getVisibility());
        ViewProducto vp = Robolectric.buildActivity(ViewProducto.class, new Intent(app, ViewProducto.class).putExtra("iditem", 1L)).setup().get();
        assertEquals(View.VISIBLE, vp.findViewById(R.id.areaAdmob).getVisibility());

        // After logging in and searching again, the stored setting becomes 1. Main still shows its
        // banner, but the product screen hides its own.
        entra(2, "Luis", "luis1234");
        app.sendBroadcast(new Intent("com.elrara.DOSEARCH"));
        esperar(() -> IConstants.getMOSTRAR_PUBLI(app) == 1);
        main.pause().stop().destroy();
        a = abre();
        assertEquals(View.VISIBLE, a.findViewById(R.id.areaAdmob).getVisibility());
        vp = Robolectric.buildActivity(ViewProducto.class, new Intent(app, ViewProducto.class).putExtra("iditem", 1L)).setup().get();
        assertEquals(View.GONE, vp.findViewById(R.id.areaAdmob).getVisibility());
    }

    // MyJobService scheduled by BackgroundHelper, BackgroundReceiver on boot
    @Test
    public void backgroundJobNotifiesNewProducts() {
        abre();
        // Opening main schedules job 1001 for MyJobService with a 24-hour period.
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(1001);
        assertEquals(MyJobService.class.getName(), job.getService().getClassName());
        assertEquals(24 * 60 * 60 * 1000L, job.getIntervalMillis());
        IConstants.setAvisarNuevosProductos(app, 1);
        // With 6 as the highest id seen, the job finds 2 newer products at the stub and moves the
        // mark to 8.
        IConstants.setMAX_IDITEM_SEARCH(app, 6);
        NotificationManager nm = app.getSystemService(NotificationManager.class);

        MyJobService servicio = Robolectric.buildService(MyJobService.class).create().get();
        servicio.onStartJob(null);      // app in the foreground: nothing to tell
        esperar(() -> shadowOf(servicio).getIsJobFinished());
        assertEquals(0, shadowOf(nm).getAllNotifications().size());

        // A process entry with cached importance makes the job see the app as running in the
        // background.
        ActivityManager.RunningAppProcessInfo fondo = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, new String[] {app.getPackageName()});
        fondo.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(fondo));
        servicio.onStartJob(null);
        esperar(() -> shadowOf(nm).getAllNotifications().size() == 1);
        assertEquals("Hay 2 productos nuevos para regalar", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText().toString());
        assertEquals(8, IConstants.getMAX_IDITEM_SEARCH(app));

        nm.cancelAll();
        // With 7 as the mark, the boot broadcast runs the same check and finds 1 product.
        IConstants.setMAX_IDITEM_SEARCH(app, 7);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        esperar(() -> shadowOf(nm).getAllNotifications().size() == 1);
        assertEquals("Hay 1 productos nuevos para regalar", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText().toString());
    }

    @Test
    public void helpShowsTextsAndOpensThePrivacyLink() {
        Help h = Robolectric.buildActivity(Help.class).setup().get();
        // The help text is checked only by its opening question.
        assertTrue(((TextView) h.findViewById(R.id.help_quees_texto)).getText().toString().startsWith("¿Qué es Elrara?"));
        h.findViewById(R.id.help_politica_y_privacidad).performClick();
        Intent i = siguiente();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("http://www.regalos.example/privacidad.html", i.getData().toString());
    }

    // header text branches of doSearchItems without a location, with what the server gives for them
    @Test
    public void headerTextBranches() {
        abre();
        // Each call stores a search and waits for its header. Order 1 gives the nearest wording,
        // order 2 the relevance wording, and a category appends its name.
        busca(busqueda("", 0, 1), "Más cercanos", PRIMERA);
        busca(busqueda("mesa", 0, 2), "Más relevantes con la palabra mesa", "Juegos de mesa, Mesa de jardín");
        busca(busqueda("mesa", 9, 2), "Más relevantes con la palabra mesa de la categoría Jardín y bricolaje", "Mesa de jardín");
        busca(busqueda("", 3, 0), "Productos de la categoría Libros", "Libros de cocina");
    }

    // the distance index and the order as sent, and the distance of the items reached in the header
    @Test
    public void locationSearchSendsDistanceAndOrder() {
        abre();
        SearchVo s = busqueda("", 0, 0);
        s.setLatitud(39.4699);
        s.setLongitud(-0.3763);
        // In the header the address is cut to its first 20 characters followed by three dots.
        s.setAddress("Plaza del Ayuntamiento, Valencia");
        // Distance is sent as an index; with index 2 the header shows 10Km.
        s.setDistancia(2);
        // the header ends with the distance of the last item shown
        busca(s, "Productos 10Km desde Plaza del Ayuntamien... (a 1Km)", "Libros de cocina, Sofá de tres plazas");
        // Order 1 with a location switches to the cerca de wording and reverses the two products.
        s.setOrder(1);
        busca(s, "Productos cerca de Plaza del Ayuntamien... (a 2Km)", "Sofá de tres plazas, Libros de cocina");
        s.setOrder(0);
        // At index 9 the stub returns the whole first page, and the header names the city. The
        // distance after it varies, so only the prefix is compared.
        s.setDistancia(9);
        IConstants.setCurrentSearch(app, s);
        app.sendBroadcast(new Intent("com.elrara.DOSEARCH"));
        esperar(() -> cabecera().startsWith("Productos recientes en Valencia (a "));
        assertEquals(PRIMERA, titulos());
    }

    // coming back to the main screen keeps one registration of the receiver; none once destroyed
    @Test
    public void receiverIsRegisteredOnce() {
        MainActivity a = abre();
        main.pause().resume().pause().resume();
        // registros counts the application's registered receivers that are this activity's
        // connectionReceiver. It expects 3 after two pause and resume cycles, and 0 once the
        // activity is destroyed.
        assertEquals(3, registros(a));
        main.pause().stop().destroy();
        assertEquals(0, registros(a));
    }

    private int registros(MainActivity a) {
        int n = 0;
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            n += w.broadcastReceiver == a.connectionReceiver ? 1 : 0;
        }
        return n;
    }

    // a closed MainActivity can be freed, no view of it is kept in a static field
    @Test
    public void cerradaSeLibera() {
        // seLibera receives MainActivity and a condition requiring the shared product list to be
        // non-empty.
        assertTrue(seLibera(MainActivity.class, () -> !IConstants.listado_items_disponibles.isEmpty()));
    }
}
