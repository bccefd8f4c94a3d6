/*
 * Runs the app's main screen, made of a grid of items fetched page by page from a server search, a
 * navigation drawer, a live search box in the toolbar and an ad banner. The search criteria come
 * from IConstants as the "current search" and the "current search or order". A new search is
 * started by the com.elrara.DOSEARCH broadcast, which the activity sends itself from
 * pull-to-refresh, the clear-search button and the search box; connectionReceiver handles it by
 * rebuilding the adapter and the scroll listener and calling doSearchItems(0). doSearchItems
 * builds the request and header text on a background thread and hands the response to
 * CommunicationService.searchItems. It then posts arg1 1 (success) or 10 (error) to handler, which
 * refreshes the grid, the header and the refresh spinner on the main thread. The receiver is
 * registered in onResume and removed in onDestroy, and onResume also handles deep links, pending
 * store referrers, the unread-messages drawer icon and the rating popup.
 */
package com.elrara;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.zallatia.BatchService;
import com.zallatia.Inbox;
import com.zallatia.TdgDB;
import com.welvolix.RegistrationIntentService;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * The onNavigationItemSelected of this class only closes the drawer. The menu actions themselves
 * are handled by the anonymous listener that setupDrawerContent installs each time
 * updateNavigationView rebuilds the drawer.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * A new instance replaces this one on every DOSEARCH broadcast, so the item-click listener has
     * to be attached to whichever instance is current, as the handler and the receiver both do.
     */
    private ItemAdapter mAdapter;       // usem un objecte Adapter per encapsular els canvis al llistat
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Kept in a field so the DOSEARCH branch of connectionReceiver can remove this listener before
     * adding one bound to the new GridLayoutManager. Without the removal both listeners would stay
     * attached and both would request pages.
     */
    private EndlessRecyclerViewScrollListener endlessrecyclerview;
    /**
     * Assigned in onCreateOptionsMenu and used by the clear-search button to collapse the
     * SearchView. It is null until the menu exists, which is why that use sits inside a try.
     */
    MenuItem mSearchMenuItem;
    public TextView info_search;
    public LinearLayout info_user_superior;
    public LinearLayout areaAdmob;
    public AdView adView;
    private DrawerLayout mDrawerLayout;
    private NavigationView navigationView;
    private ActionBarDrawerToggle toggle;
    private Toolbar toolbar;
    /**
     * Static HTML header text. doSearchItems writes it from its background thread before the
     * request, and the handler, onCreate and doActualizarNuevaDistancia read it. Because it is
     * static, it keeps its value when the activity is recreated.
     */
    public static String s_search = "";
    /**
     * Distance appended to the header by doObtainSearchDistancia. A value of 0 or less hides it.
     * It is reset to 0 at the start of each first-page search, taken from the first result of a
     * location search, and updated while scrolling.
     */
    public static int i_search_distancia = 0;
    /**
     * Search generation counter. Each first-page search increments it, and each page request keeps
     * the value current when it was started. A response is applied only if its generation still
     * matches. For example, search A gets 1, the user types again and search B gets 2, so when A's
     * response arrives, 1 != 2 and it is dropped.
     */
    private static volatile int busqueda_actual = 0;

    /**
     * Makes sure the drawer header is inflated only once. Later calls to updateNavigationView
     * reuse the first child of navigationView instead of adding another header.
     */
    public boolean FLAG_IS_MENU_INFLATED = false;
    private LinearLayout capa_no_productos_encontrados;
    /**
     * Holds the application context set at the top of onCreate. It is static so the static helpers
     * at the end of the class, such as the promotional snackbar, can reach resources without an
     * activity reference.
     */
    private static Context mycontext;

    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * creates the activity, which is the main thread. Background search threads therefore send
     * their results here to touch views. arg1 1 means a successful response and arg1 10 means a
     * null or empty one.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                // After a successful page the adapter is told to refresh and the item-click
                // listener is set again on the current adapter. Then the empty-state panel, the
                // header text and the left icon are updated.
                if (msg.arg1==1) {
                    mAdapter.actualizaAdapter();
                    // listener esdeveniment clic a un card view
                    mAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            try {
                                // info item
                                Intent ver_producto = new Intent(view.getContext(), ViewProducto.class);
                                Bundle b = new Bundle();
                                // position indexes into the shared static list. If that list has
                                // been replaced or shortened since the card was drawn, get throws
                                // and the catch below makes the click do nothing.
                                b.putLong("iditem",IConstants.listado_items_disponibles.get(position).getIdItem());
                                ver_producto.putExtras(b);
                                startActivity(ver_producto);
                            }
                            catch(Exception e) {}
                        }
                    });
                    // An empty result shows the "no products" panel, whose arrow TextView is
                    // filled from an HTML character reference. Tapping that panel leads to
                    // uploading a product or to login.
                    if (IConstants.listado_items_disponibles.size()==0) {
                        capa_no_productos_encontrados.setVisibility(View.VISIBLE);
                        TextView capa_info_user_link_arrow = (TextView) findViewById(R.id.capa_info_user_link_arrow);
                        capa_info_user_link_arrow.setText(Html.fromHtml("&#8680;"));
                    }
                    else {
                        capa_no_productos_encontrados.setVisibility(View.GONE);
                    }
                    try {
                        // s_search is the HTML text built by doSearchItems; doObtainSearchDistancia
                        // adds the distance of the items reached in a search by location.
                        info_search.setText(Html.fromHtml(s_search+doObtainSearchDistancia()));
                        // The left icon shows whether a current search is stored. With a search
                        // set, it shows the reset image, because tapping capa_image_left clears
                        // the search. Otherwise it shows the address image.
                        if (IConstants.getCurrentSearch(mycontext) != null) {
                            image_left.setImageResource(R.drawable.my_reset_search);
                        } else {
                            image_left.setImageResource(R.drawable.my_address);
                        }
                    } catch (Exception e) {}
                    try {
                        // The spinner is stopped here and in the error branch, so a
                        // pull-to-refresh always ends once its request returns, whatever the
                        // outcome.
                        refreshLayout.setRefreshing(false);
                    } catch (Exception e) {}
                }
                // Error path posted by doSearchItems when the server response is null or empty.
                // The current list and adapter are left as they were, and only a red snackbar is
                // shown.
                if (msg.arg1==10) {
                    mostrar_mensaje_error();
                    try {refreshLayout.setRefreshing(false);} catch (Exception e) {}
                }
            }catch (Exception e) {};
        }
    };

    /**
     * Anchors the snackbar to the first child of the content frame, which is the root of
     * activity_main, and shows the "error getting data" message in red through UtilsService.
     */
    public void mostrar_mensaje_error() {
        UtilsService.showMessageSnackRed(((ViewGroup) findViewById(android.R.id.content)).getChildAt(0), mycontext.getResources().getString(R.string.error_snackbar_obteniendo_datos));
    }

    /**
     * Wires the toolbar, drawer, grid, listeners and header, resets the order and text of the
     * stored search, and starts the first search only when the shared list is empty. It then
     * starts the alarm, Play Services registration, ads and a background thread. mycontext must be
     * set first because most later steps and listeners use it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must come before everything else in onCreate, since the listeners, updateNavigationView
        // and doSearchItems all resolve resources and preferences through this static context.
        mycontext = getApplication();
        // custom Toolbar
        //-----------------------------------------------
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            try {
                // 15 dp converted to pixels. On a screen with density 2.0 this gives 30 px of
                // padding around the logo.
                final int padding = (int) (15 * getResources().getDisplayMetrics().density);
                final Drawable logo = ContextCompat.getDrawable(this, R.drawable.logo_tdg_header);
                toolbar.setLogo(logo);
                // Toolbar creates the logo ImageView internally, so the children are scanned for
                // the ImageView whose drawable is the same object just passed to setLogo. That one
                // gets adjusted bounds and padding: none on the left, and the 15 dp value on the
                // other three sides.
                for (int i = 0; i < toolbar.getChildCount(); i++) {
                    View child = toolbar.getChildAt(i);
                    if (child != null && child.getClass() == ImageView.class) {
                        ImageView iv = (ImageView) child;
                        if (iv.getDrawable() == logo) {
                            iv.setAdjustViewBounds(true);
                            iv.setPadding(0, padding, padding, padding);
                        }
                    }
                }
                // An empty title leaves only the logo visible in the toolbar.
                ab.setTitle("");
            }
            catch (Exception e){}
        }
        //-----------------------------------------------

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        // Logged-in users go to NewProduct with iditem 0, and everyone else goes to LoginPre. The
        // empty-state panel and the drawer entry nav_subirproducto use the same branch.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // si l'usuari està identificat pot pujar un producte, si no, login
                UserVo current_user = IConstants.getCurrentUser(mycontext);
                if (current_user.getIsLogged()==true) {
                    Intent subir_nuevo_producto = new Intent(mycontext, NewProduct.class);
                    Bundle b = new Bundle();
                    b.putLong("iditem", 0);
                    subir_nuevo_producto.putExtras(b);
                    startActivity(subir_nuevo_producto);
                }
                else {
                    Intent subir_producto = new Intent(mycontext, LoginPre.class);
                    startActivity(subir_producto);
                }
            }
        });

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's navigation button to the drawer. syncState draws the
        // hamburger in the state that matches the drawer. onResume may replace this toggle
        // depending on the unread-messages flag.
        toggle = new ActionBarDrawerToggle(this,mDrawerLayout,toolbar,R.string.navigation_drawer_open,R.string.navigation_drawer_close);
        mDrawerLayout.setDrawerListener(toggle);
        toggle.syncState();
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        // Builds the drawer menu and header. It runs inside a try because it touches several views
        // and preferences, and a failure must not stop onCreate.
        try {
            updateNavigationView();
        }
        catch (Exception e) {}

        // Información superior
        info_search = (TextView) findViewById(R.id.info_search);
        try {
            // Shows any header text left in the static fields by an earlier instance, until the
            // next search result replaces it.
            info_search.setText(Html.fromHtml(s_search+doObtainSearchDistancia()));
        }
        catch (Exception e) {}
        // user info superior
        info_user_superior = (LinearLayout) findViewById(R.id.info_user_superior);
        // Opens the Search screen with cmdopen true and cmdfrom 1, then records that the top
        // user-info panel has been used. onResume hides the panel once that flag is non-zero.
        info_user_superior.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // search
                Intent search_location = new Intent(mycontext, Search.class);
                Bundle b = new Bundle();
                b.putBoolean("cmdopen", true);
                b.putInt("cmdfrom", 1);     // desde main activity
                search_location.putExtras(b);
                startActivity(search_location);

                IConstants.setFLAG_YA_MOSTRADA_USER_INFO_SUPERIOR(mycontext,1);
            }
        });

        // lista de items
        mRecyclerView = (RecyclerView) findViewById(R.id.grid_items);
        // número de columnas dependiendo de la orientación de mobile
        int numberOfColumns = 2;
        int orientation = mycontext.getResources().getConfiguration().orientation;
        mycontext.getResources().getConfiguration();
        // Two columns in portrait and three in landscape. The DOSEARCH branch of
        // connectionReceiver repeats this choice when it rebuilds the grid.
        if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
            numberOfColumns = 3;
        }
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, numberOfColumns);
        mRecyclerView.setLayoutManager(gridLayoutManager);
        // The adapter is given the list object that is current now. Code that assigns a new
        // ArrayList to IConstants.listado_items_disponibles, such as the DOSEARCH branch,
        // therefore also creates a new adapter.
        mAdapter = new ItemAdapter(mycontext,IConstants.listado_items_disponibles);
        // listener esdeveniment clic a un card view
        mAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // info item
                    Intent ver_producto = new Intent(view.getContext(), ViewProducto.class);
                    Bundle b = new Bundle();
                    b.putLong("iditem",IConstants.listado_items_disponibles.get(position).getIdItem());
                    ver_producto.putExtras(b);
                    startActivity(ver_producto);
                }
                catch(Exception e) {}
            }
        });
        // Asignem un adapter al nostre RecyclerView
        mRecyclerView.setAdapter(mAdapter);
        // - obtindre més items
        endlessrecyclerview = new EndlessRecyclerViewScrollListener(gridLayoutManager) {
            // onLoadMore and onLoadFinish both ask for the next page with the number of items
            // already loaded as the offset. For example, 40 loaded items give "&countfrom=40".
            // onCompruebaNuevaDistancia refreshes the header distance from the last visible item,
            // but only during a location search.
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                doSearchItems(totalItemsCount);
            }
            @Override
            public void onLoadFinish(int totalItemsCount) {
                doSearchItems(totalItemsCount);
            }
            @Override
            public void onCompruebaNuevaDistancia(int lastVisibleItemPosition) {
                SearchVo searchvo = IConstants.getCurrentSearch(mRecyclerView.getContext());
                // A search counts as location-based when latitude or longitude is non-zero, so a
                // stored 0,0 position is treated as no location.
                if (searchvo!=null && (searchvo.getLatitud()!= 0 || searchvo.getLongitud()!= 0)) {
                    int distancia = 0;
                    // This reads the distance of the item at index lastVisibleItemPosition. If that
                    // index is out of range, distancia stays 0 and nothing is updated.
                    try {distancia = IConstants.listado_items_disponibles.get(lastVisibleItemPosition).getDistancia();} catch(Exception e) {}
                    // A distance of 0 means either no value or an index that failed, so the header
                    // is left unchanged.
                    if (distancia>0) {
                        doActualizarNuevaDistancia(distancia);
                    }
                }
            }
        };
        // Must be added after setAdapter so that scrolling the filled grid triggers page loads.
        mRecyclerView.addOnScrollListener(endlessrecyclerview);
        // SwipeRefreshLayout
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
        refreshLayout.setColorSchemeResources(R.color.colorPrimary);
        // Pull-to-refresh does not search directly. It sends DOSEARCH, so the refresh takes the
        // same path as every other new search, and the spinner is stopped by the handler when the
        // response arrives.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                try {
                    // llamada al broadcast de búsqueda
                    Intent intent_dosearch = new Intent("com.elrara.DOSEARCH");
                    mycontext.sendBroadcast(intent_dosearch);
                } catch (Exception e) {
                }
            }
        });

        // The empty-state panel is shown by the handler when a search returns no items, and it
        // doubles as a shortcut to upload a product.
        capa_no_productos_encontrados = (LinearLayout) findViewById(R.id.capa_no_productos_encontrados);
        capa_no_productos_encontrados.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // si l'usuari està identificat pot pujar un producte, si no, login
                UserVo current_user = IConstants.getCurrentUser(mycontext);
                if (current_user.getIsLogged()==true) {
                    Intent subir_nuevo_producto = new Intent(mycontext, NewProduct.class);
                    Bundle b = new Bundle();
                    b.putLong("iditem", 0);
                    subir_nuevo_producto.putExtras(b);
                    startActivity(subir_nuevo_producto);
                }
                else {
                    Intent subir_producto = new Intent(mycontext, LoginPre.class);
                    startActivity(subir_producto);
                }
            }
        });

        // The header text and the panel above the grid both open the Search screen with the same
        // extras as the top user-info panel. Unlike that panel, they leave the shown-flag as it
        // is.
        info_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // search
                Intent search_location = new Intent(v.getContext(), Search.class);
                Bundle b = new Bundle();
                b.putBoolean("cmdopen", true);
                b.putInt("cmdfrom", 1);     // desde main activity
                search_location.putExtras(b);
                startActivity(search_location);
            }
        });
        LinearLayout capa_sobre_mostrando_productos = (LinearLayout) findViewById(R.id.capa_sobre_mostrando_productos);
        capa_sobre_mostrando_productos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // search
                Intent search_location = new Intent(v.getContext(), Search.class);
                Bundle b = new Bundle();
                b.putBoolean("cmdopen", true);
                b.putInt("cmdfrom", 1);     // desde main activity
                search_location.putExtras(b);
                startActivity(search_location);
            }
        });

        // These fields are declared near the end of the class. image_left is also updated by the
        // handler after each successful search.
        image_left = (ImageView) findViewById(R.id.image_left);
        capa_image_left = (LinearLayout) findViewById(R.id.capa_image_left);
        // Clears the stored search, collapses the toolbar SearchView and sends DOSEARCH. With no
        // current search, doSearchItems then builds its header from the stored order only, or from
        // the default text.
        capa_image_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // limpiamos la búsqueda
                IConstants.setCurrentSearch(mycontext, null);
                // icon search
                try {
                    // mSearchMenuItem is null until the options menu has been created, and in that
                    // case the try skips this step.
                    SearchView mFilter = (SearchView)MenuItemCompat.getActionView(mSearchMenuItem);
                    mFilter.setIconified(true);
                } catch (Exception e) {}
                try {
                    // llamada al broadcast de búsqueda
                    Intent intent_dosearch = new Intent("com.elrara.DOSEARCH");
                    mycontext.sendBroadcast(intent_dosearch);
                } catch (Exception e) {
                }
            }
        });

        // Opens the ordering options screen with an empty bundle. The chosen order is read later
        // through IConstants.getCurrentSearch_Or_Order when doSearchItems builds the request.
        capa_image_right = (LinearLayout) findViewById(R.id.capa_image_right);
        capa_image_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle b = new Bundle();
                Intent opciones_ordenar = new Intent(v.getContext(), OpcionesOrdenar.class);
                opciones_ordenar.putExtras(b);
                startActivity(opciones_ordenar);
            }
        });

        // A non-empty stored topic message opens the Topics screen at start. onResume also holds
        // back the rating popup while this value is non-empty.
        if ("".equalsIgnoreCase(IConstants.getTOPIC_MESSAGE(mycontext))==false) {
            Intent topic_message = new Intent(mycontext, Topics.class);
            startActivity(topic_message);
        }

        // ha de borrarse la búsqueda actual?
        if (IConstants.searchHasToBeReseted(mycontext)) {
            // When IConstants says so, the stored search is dropped before the first fetch, so the
            // app starts with an unfiltered list.
            IConstants.setCurrentSearch(mycontext, null);
        }
        // Order and text are cleared each time the screen is created, while other stored criteria
        // such as location are kept. The list is fetched only when the shared static list is
        // empty, so a recreated activity (for example after rotation) shows the items already
        // loaded without a new request.
        SearchVo current_search_or_oder = IConstants.getCurrentSearch_Or_Order(mycontext);
        // reseteamos orden y texto de búsqueda
        if (current_search_or_oder!=null) {
            current_search_or_oder.setOrder(0);
            current_search_or_oder.setText("");
            IConstants.setCurrentSearch(mycontext, current_search_or_oder);
        }

        // recuperar los items
        if (IConstants.listado_items_disponibles.size()==0) {doSearchItems(0);};

        // alarm
        BackgroundHelper.initAlarm(this);

        // seteamos que está activa la aplicación
        IConstants.FLAG_IS_APP_ACTIVE=true;

        // registramos
        boolean play_services = checkPlayServices();
        // Registration runs only when checkPlayServices returned true. When it returns false,
        // checkPlayServices has already shown a resolution dialog or called finish().
        if (play_services) {
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }

        // Ads use the same Play Services check, so without Play Services the ad area stays hidden.
        if (play_services) {
            IniciaPublicidadAdmob();
        }

        try
        {
            // Runs the file and message work off the main thread so onCreate is not blocked by
            // disk or network access. It creates the database directory, constructs TdgDB, then
            // calls BatchService.ENVIAR_MENSAJES followed by
            // BatchService.COMPROBAR_Y_RECIBIR_NUEVOS_MENSAJES.
            Thread accionThread=new Thread(new Runnable() {
                public void run() {
                    // if the directory does not exists, create it
                    File externo = getApplicationContext().getExternalFilesDir(null);
                    // getExternalFilesDir returns null when shared storage is not available, and
                    // in that case no directory is created.
                    File directoriotwin = externo == null ? null : new File(externo.getAbsolutePath(), IConstants.PATH_APP_DB);
                    if (directoriotwin != null && !directoriotwin.exists()) {
                        directoriotwin.mkdirs();
                    }
                    // database
                    TdgDB tdgAppDB_read_TdgDB = new TdgDB(getApplicationContext());
                    BatchService.ENVIAR_MENSAJES(mycontext);
                    BatchService.COMPROBAR_Y_RECIBIR_NUEVOS_MENSAJES(mycontext);
                }
            });
            accionThread.start();
        }
        catch(Exception e){};
    }

    @Override
    @SuppressLint("NewApi")
    public void onNewIntent(Intent intent) {
        // setIntent makes the later getIntent() calls in onResume see this intent, so a deep link
        // that arrives while the activity exists is handled on the next resume, which follows
        // onNewIntent.
        super.onNewIntent(intent);
        setIntent(intent);
        Bundle extras = intent.getExtras();
        // An "idstatusbar" extra means the user acted from a notification, so the list is fetched
        // again from offset 0 to reflect that action.
        if (extras != null && extras.containsKey("idstatusbar")) {
            // recuperamos de nuevo los datos, una vez que desde la statusbar hemos hecho la acción
            doSearchItems(0);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared here and set in onCreate, so it stays true for as long as an instance of this
        // screen exists.
        IConstants.FLAG_IS_APP_ACTIVE=false;

        // unregisterReceiver throws when the receiver is not registered, which is why it is
        // wrapped and the exception ignored.
        try {this.unregisterReceiver(this.connectionReceiver);} catch (Exception e) {}
        // si se cierra completamente anulamos la lista
        if (isFinishing()) {
            // The shared list is emptied only when the activity is really closing. For a
            // configuration change it is kept, so the next onCreate skips the initial fetch.
            IConstants.listado_items_disponibles = new ArrayList<>();
        }
    }

    /**
     * Registers connectionReceiver for the three actions, clears notifications, sets the drawer
     * indicator from the unread-messages flag, and may show the rating popup. It shows or hides
     * the top user-info panel from its flag, opens any pending deep link, and consumes a pending
     * store referrer.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            // The same receiver is registered three times, once per action. onReceive tells the
            // actions apart using intent.getAction(). The registration of an earlier onResume is
            // removed first, so each broadcast is received once.
            this.unregisterReceiver(this.connectionReceiver);
        } catch (Exception e) {}
        try {
            IntentFilter intentFilter = new IntentFilter("com.elrara.DOSEARCH");      // recibir búsqueda
            this.registerReceiver(this.connectionReceiver, intentFilter);
        } catch (Exception e) {}
        try {
            IntentFilter intentFilter = new IntentFilter("com.elrara.DOUPDATE_DRAWER");  // para hacer update del draper desde otras pantallas / servicios
            this.registerReceiver(this.connectionReceiver, intentFilter);
        } catch (Exception e) {}

        // open market_referrer
        try {
            IntentFilter intentFilter = new IntentFilter("com.elrara.DOOPEN_REFERRER");
            this.registerReceiver(this.connectionReceiver, intentFilter);
        } catch (Exception e) {}

        // limpiamos notificaciones
        try {
            // Every resume removes all notifications this app has posted, including those that led
            // the user here.
            clearNotification();
        } catch (Exception e) {}
        //
        try {
            // With unread messages, the hamburger is replaced by the unread-chat image, and the
            // drawer has to be toggled by hand. With the drawer indicator disabled, the toggle
            // sends navigation clicks to the listener set below instead of opening the drawer
            // itself.
            if (IConstants.getFLAG_MOSTRAR_MENU_MENSAJES(mycontext) > 0) {
                try {updateNavigationView();} catch(Exception e){}
                toggle.setDrawerIndicatorEnabled(false);

                // The bitmap is resized by UtilsService to fit the toolbar before it is used as
                // the home indicator.
                Bitmap bitmap = BitmapFactory.decodeResource(mycontext.getResources(),R.drawable.chat_menu_noleidos);
                Drawable drawable_adaptado = UtilsService.resizeImageForToolbar_MaterialDesign_(bitmap,mycontext);
                toggle.setHomeAsUpIndicator(drawable_adaptado);

                toggle.setToolbarNavigationClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mDrawerLayout.isDrawerVisible(GravityCompat.START)) {
                            mDrawerLayout.closeDrawer(GravityCompat.START);
                        } else {
                            mDrawerLayout.openDrawer(GravityCompat.START);
                        }
                    }
                });
            } else {
                // With no unread messages, a fresh toggle is created and attached so the normal
                // hamburger comes back, even if an earlier resume had installed the unread icon.
                toggle = new ActionBarDrawerToggle(this,mDrawerLayout,toolbar,R.string.navigation_drawer_open,R.string.navigation_drawer_close);
                mDrawerLayout.setDrawerListener(toggle);
                toggle.syncState();
            }
        }
        catch(Exception e){}
        // popup message
        if ("".equalsIgnoreCase(IConstants.getTOPIC_MESSAGE(mycontext))==true) {
            // The flag is cleared before the dialog is shown, so the popup appears at most once
            // for each time the flag is set, and only when no topic message is pending.
            if (IConstants.FLAG_MOSTRAR_VENTANA_VALORAR_APP_MARKET==true) {
                IConstants.FLAG_MOSTRAR_VENTANA_VALORAR_APP_MARKET = false;
                MUESTRA_USUARIO_VALORAR_APP_MARKET();
            }
        }
        // mostramos info usuario superior
        if (IConstants.getFLAG_YA_MOSTRADA_USER_INFO_SUPERIOR(mycontext) == 0) {info_user_superior.setVisibility(View.VISIBLE);}
        else {info_user_superior.setVisibility(View.GONE);}
        // deeplink
        try {
            // Deep-link paths are matched on "/i/" for an item and "/u/" for a user. A trailing
            // slash is removed, then the rest after the marker is parsed as a Long id. For
            // example, "/i/123/" becomes "/i/123" and opens ViewProducto with iditem 123. A
            // non-numeric id throws, and the catch below leaves the screen as it is.
            if (getIntent() != null) {
                Uri data = getIntent().getData();
                if (data != null) {
                    String parametersString = data.getPath();
                    if (parametersString!=null && parametersString.indexOf("/i/")>=0) {
                        if (parametersString.endsWith("/")) { parametersString = parametersString.substring(0,parametersString.length()-1);}
                        // información del item
                        Intent ver_producto = new Intent(mycontext, ViewProducto.class);
                        Bundle b = new Bundle();
                        // indexOf("/i/")+3 skips the three marker characters, so the id is
                        // everything after the marker.
                        b.putLong("iditem", new Long(parametersString.substring(parametersString.indexOf("/i/")+3)));
                        ver_producto.putExtras(b);
                        startActivity(ver_producto);
                        // reseteamos deeplink
                        getIntent().setData(null);
                    }
                    // The user branch works the same way but opens Profile with cmdnew 1. For
                    // example, "/u/45" gives iduser 45. Clearing the data afterwards stops the
                    // same link from opening again on the next resume.
                    if (parametersString!=null && parametersString.indexOf("/u/")>=0) {
                        if (parametersString.endsWith("/")) {parametersString = parametersString.substring(0,parametersString.length()-1);}
                        // info usuario
                        Intent ver_usuario = new Intent(mycontext, Profile.class);
                        Bundle b = new Bundle();
                        b.putLong("iduser", new Long(parametersString.substring(parametersString.indexOf("/u/")+3)));
                        b.putInt("cmdnew", 1);
                        ver_usuario.putExtras(b);
                        startActivity(ver_usuario);
                        // reseteamos deeplink
                        getIntent().setData(null);
                    }
                }
            }
        }
        catch(Exception e) {};
        // market_referrer
        try {
            // A stored store referrer is consumed once. A value starting with "0" holds an item id
            // after that digit: "0123" marks item 123 as favourite and opens it. A value starting
            // with "1" does nothing. The value is set to "" afterwards, and also on any exception,
            // so a bad value is not tried again.
            String referrer = IConstants.getREFERRER_MARKET(mycontext);
            if (referrer!=null && "".equalsIgnoreCase(referrer)==false) {
                if (referrer.startsWith("0")) {      // productos favoritos
                    String iditem = referrer.substring(1);
                    // añadir al item como favorito
                    IConstants.setItemAsFavorito(mycontext,new Long(iditem));
                    // información del item
                    Intent ver_producto = new Intent(mycontext, ViewProducto.class);
                    Bundle b = new Bundle();
                    b.putLong("iditem", new Long(iditem));
                    ver_producto.putExtras(b);
                    startActivity(ver_producto);
                }
                if (referrer.startsWith("1")) {
                }
                IConstants.setREFERRER_MARKET(mycontext,"");
            }
        }
        catch(Exception e) {IConstants.setREFERRER_MARKET(mycontext,"");}
    }

    /**
     * One receiver handles the three actions that onResume registers. It switches on
     * intent.getAction(), so each broadcast runs at most one of the branches.
     */
    BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // DOSEARCH first empties the shared list and starts the fetch on its background
                // thread. It then rebuilds the layout manager, the adapter over the new list and
                // the scroll listener, so the grid never shows items from the previous search
                // while the new one loads.
                if ("com.elrara.DOSEARCH".equalsIgnoreCase(intent.getAction())) {
                    try {
                        IConstants.listado_items_disponibles = new ArrayList<>();
                        // The response is applied through the handler. Because the generation
                        // counter is incremented here, any request still running for the previous
                        // search is dropped when it returns.
                        doSearchItems(0);

                        int numberOfColumns = 2;
                        int orientation = mycontext.getResources().getConfiguration().orientation;
                        mycontext.getResources().getConfiguration();
                        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            numberOfColumns = 3;
                        }
                        GridLayoutManager gridLayoutManager = new GridLayoutManager(MainActivity.this, numberOfColumns);
                        mRecyclerView.setLayoutManager(gridLayoutManager);
                        mAdapter = new ItemAdapter(mycontext, IConstants.listado_items_disponibles);
                        // listener esdeveniment clic a un card view
                        mAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                try {
                                    // info item
                                    Intent ver_producto = new Intent(view.getContext(), ViewProducto.class);
                                    Bundle b = new Bundle();
                                    b.putLong("iditem", IConstants.listado_items_disponibles.get(position).getIdItem());
                                    ver_producto.putExtras(b);
                                    startActivity(ver_producto);
                                } catch (Exception e) {
                                }
                            }
                        });
                        // Asignem un adapter al nostre RecyclerView
                        mRecyclerView.setAdapter(mAdapter);
                        // - obtindre més items
                        mRecyclerView.removeOnScrollListener(endlessrecyclerview);
                        endlessrecyclerview = new EndlessRecyclerViewScrollListener(gridLayoutManager) {
                            @Override
                            public void onLoadMore(int page, int totalItemsCount) {
                                doSearchItems(totalItemsCount);
                            }

                            @Override
                            public void onLoadFinish(int totalItemsCount) {
                                doSearchItems(totalItemsCount);
                            }

                            @Override
                            public void onCompruebaNuevaDistancia(int lastVisibleItemPosition) {
                                SearchVo searchvo = IConstants.getCurrentSearch(mRecyclerView.getContext());
                                if (searchvo!=null && (searchvo.getLatitud()!= 0 || searchvo.getLongitud()!= 0)) {
                                    int distancia = 0;
                                    try {distancia = IConstants.listado_items_disponibles.get(lastVisibleItemPosition).getDistancia();} catch(Exception e) {}
                                    if (distancia>0) {
                                        doActualizarNuevaDistancia(distancia);
                                    }
                                }
                            }
                        };
                        mRecyclerView.addOnScrollListener(endlessrecyclerview);
                    } catch (Exception e) {
                    }
                }
                // DOUPDATE_DRAWER rebuilds the drawer so the unread-message count in the menu
                // title is current. When unread messages exist, it also switches to the unread
                // icon with the manual open/close listener. Unlike onResume, it has no branch that
                // restores the plain hamburger.
                if ("com.elrara.DOUPDATE_DRAWER".equalsIgnoreCase(intent.getAction())) {
                    try {
                        updateNavigationView();
                    }
                    catch (Exception e) {}
                    //
                    try {
                        if (IConstants.getFLAG_MOSTRAR_MENU_MENSAJES(mycontext) > 0) {
                            toggle.setDrawerIndicatorEnabled(false);

                            Bitmap bitmap = BitmapFactory.decodeResource(mycontext.getResources(), R.drawable.chat_menu_noleidos);
                            Drawable drawable_adaptado = UtilsService.resizeImageForToolbar_MaterialDesign_(bitmap, mycontext);
                            toggle.setHomeAsUpIndicator(drawable_adaptado);

                            toggle.setToolbarNavigationClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (mDrawerLayout.isDrawerVisible(GravityCompat.START)) {
                                        mDrawerLayout.closeDrawer(GravityCompat.START);
                                    } else {
                                        mDrawerLayout.openDrawer(GravityCompat.START);
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                    }
                }
                // open market_referrer
                if ("com.elrara.DOOPEN_REFERRER".equalsIgnoreCase(intent.getAction())) {
                    // Same referrer handling as in onResume, but it uses the context passed to the
                    // receiver. A non-numeric id ends in the outer catch without clearing the
                    // stored value.
                    String referrer = IConstants.getREFERRER_MARKET(context);
                    if (referrer!=null && "".equalsIgnoreCase(referrer)==false) {
                        if (referrer.startsWith("0")) {      // productos favoritos
                            String iditem = referrer.substring(1);
                            // añadir al item como favorito
                            IConstants.setItemAsFavorito(context,new Long(iditem));
                            // información del item
                            Intent ver_producto = new Intent(context, ViewProducto.class);
                            Bundle b = new Bundle();
                            b.putLong("iditem", new Long(iditem));
                            ver_producto.putExtras(b);
                            startActivity(ver_producto);
                        }
                        if (referrer.startsWith("1")) {
                        }
                        IConstants.setREFERRER_MARKET(context,"");
                    }
                }
            }
            catch (Exception e) {}
        }
    };

    /**
     * Called from the scroll listener on the main thread. It stores the distance of the last
     * visible item, then redraws the header with it.
     */
    public void doActualizarNuevaDistancia(int distancia) {
        // actualizar the search distancia
        doActualizaSearchDistancia(distancia);
        // mostramos
        try {
            info_search.setText(Html.fromHtml(s_search + doObtainSearchDistancia()));
        }
        catch (Exception e) {}
    }
    // obtener the search + distancia
    public String doObtainSearchDistancia() {
        // Replaces the "XXX" placeholder in the distance string resource with i_search_distancia
        // and prefixes a space. For example, a distance of 5 yields " " plus the resource text
        // with 5 in place of XXX. A value of 0 or less returns "", so nothing is appended.
        String returned="";
        if (i_search_distancia>0) {returned = " "+getResources().getString(R.string.inbox_productos_a_distancia).replace("XXX", ""+i_search_distancia);}
        return returned;
    }
    // actualiza the search distancia
    public String doActualizaSearchDistancia(int distancia) {
        // Only stores the value in the static field. The returned string is always "".
        String returned="";
        i_search_distancia = distancia;
        return returned;
    }

    /***************************************************************
     SEARCH ITEMS
     ***************************************************************/
    public void doSearchItems(final int fromitemcount) {
        // An offset of 0 starts a new search and takes a new generation number. Any other offset
        // loads a later page of the current search and reuses its number. For example, with
        // busqueda_actual at 3, doSearchItems(0) uses 4, while doSearchItems(40) uses 3.
        final int busqueda = fromitemcount == 0 ? ++busqueda_actual : busqueda_actual;
        Thread accionThread = new Thread(new Runnable() {
            public void run() {
                // FILTER collects "&key=value" pairs appended to the request URL, and my_s_search
                // collects the HTML header text shown above the grid.
                String FILTER = "";
                String my_s_search = "";
                // A new search clears the previous distance, so an old value is never shown next
                // to new results.
                if (fromitemcount == 0) {i_search_distancia=0;}
                // número items leídos
                if (fromitemcount>0) { FILTER+= "&countfrom="+fromitemcount;}
                // para SEARCH - actualizamos el text superior
                boolean FLAG_MOSTRAR_DISTANCIA = false;
                // Set when location (except order 1), text or category narrows the search. It
                // decides which prefix goes in front of the header text further down.
                boolean FLAG_ALGUN_PARAMETRO_ESTABLECIDO = false;
                // recuperamos los datos de búsqueda
                SearchVo search = IConstants.getCurrentSearch(mycontext);
                // With a stored search, location, text and category are each added both to the
                // request and to the header text. Order and distance are added later from the
                // search-or-order value.
                if (search != null) {
                    // latitud longitud
                    if (search.getLatitud() != 0 || search.getLongitud() != 0) {
                        FILTER += "&latitud=" + search.getLatitud();
                        FILTER += "&longitud=" + search.getLongitud();
                        // limitar el address a 20 caracteres
                        String direccion_limitada = search.getAddress();
                        // Long addresses are cut for the header. A 25-character address becomes
                        // its first 20 characters followed by "...".
                        if (direccion_limitada!=null && direccion_limitada.length()>20) {
                            direccion_limitada = direccion_limitada.substring(0, 20) + "...";
                        }
                        // Order 1 shows "near <address>". For other orders, a distance setting of
                        // at most 8 shows the distance text from IConstants followed by "from
                        // <address>", and larger settings show "recent in" with only the last
                        // comma-separated part of the address.
                        if (search.getOrder()==1) {
                            my_s_search=getResources().getString(R.string.inbox_productos_cerca_de)+" <b>"+direccion_limitada+"</b> ";
                        }
                        else {
                            if (search.getDistancia() <= 8) {
                                FLAG_ALGUN_PARAMETRO_ESTABLECIDO = true;
                                my_s_search = " "+IConstants.getDISTANCIA_BUSQUEDA_TEXTO(search, mycontext)+" "+getResources().getString(R.string.inbox_productos_desde)+" <b>"+direccion_limitada+"</b> ";
                            } else {
                                try {
                                    // muestra solo el último portion by  , of the address
                                    int ultima_coma = search.getAddress().lastIndexOf(',');
                                    // For "Street 1, Town, Region" the part after the last comma
                                    // is " Region", including its leading space, and it is cut to
                                    // 20 characters as above. An address without a comma after its
                                    // first character keeps the value already shortened above.
                                    if (ultima_coma > 0) {
                                        direccion_limitada = search.getAddress().substring(ultima_coma + 1);
                                        // limitar el address a 20 caracteres
                                        if (direccion_limitada != null && direccion_limitada.length() > 20) {
                                            direccion_limitada = direccion_limitada.substring(0, 20) + "...";
                                        }
                                    }
                                } catch (Exception e) {}
                                FLAG_ALGUN_PARAMETRO_ESTABLECIDO = true;
                                my_s_search = " "+getResources().getString(R.string.inbox_productos_recientes_en)+" <b>"+direccion_limitada+"</b> ";
                            }
                        }
                        // Set for every location search, so the first item's distance can be shown
                        // once the first page arrives.
                        FLAG_MOSTRAR_DISTANCIA = true;
                    }
                    // TEXT
                    if ("".equalsIgnoreCase(search.getText()) == false) {
                        // The text is trimmed and URL-encoded as ISO-8859-1 for the request, so
                        // "red bike" is sent as "red+bike". The header shows the text as stored,
                        // without trimming. A null text is sent as empty.
                        FLAG_ALGUN_PARAMETRO_ESTABLECIDO = true;
                        try {
                            String text = search.getText();
                            if (text==null) {text = "";}
                            text = text.trim();
                            text = URLEncoder.encode(text,"iso-8859-1");
                            FILTER += "&text=" + text;

                            my_s_search += getResources().getString(R.string.inbox_productos_con_la_palabra)+" <b>"+search.getText()+"</b> ";
                        } catch (Exception e) {}
                    }
                    // categoría seleccionada
                    if (search.getCategoria() != 0) {
                        // A category of 0 means no category, so it adds nothing to the request or
                        // the header.
                        FLAG_ALGUN_PARAMETRO_ESTABLECIDO = true;
                        // The category lists are built once from the array_categorias resource and
                        // cached in Search's static fields. Each entry is split at its first "-",
                        // so "12-Books" gives id "12" and name "Books".
                        if (Search.arrayCategorias == null || Search.arrayCategoriasID == null) {
                            String[] myResArray = getResources().getStringArray(R.array.array_categorias);
                            Search.arrayCategorias = new ArrayList<String>();
                            Search.arrayCategoriasID = new ArrayList<String>();
                            for (int i = 0; i < myResArray.length; ++i) {
                                Search.arrayCategorias.add(myResArray[i].substring(myResArray[i].indexOf("-") + 1));
                            }
                            for (int i = 0; i < myResArray.length; ++i) {
                                Search.arrayCategoriasID.add(myResArray[i].substring(0, myResArray[i].indexOf("-")));
                            }
                        }
                        String categoria_actual="";
                        if (Search.arrayCategoriasID!=null) {
                            // Linear search for the stored category id. If several entries match,
                            // the last one wins, and with no match the header shows an empty name.
                            for (int i=0; i<Search.arrayCategoriasID.size();++i) {
                                if (search.getCategoria()==new Integer(Search.arrayCategoriasID.get(i))) {
                                    categoria_actual = Search.arrayCategorias.get(i);
                                }
                            }
                        }
                        FILTER += "&idcategory=" + search.getCategoria();
                        my_s_search += getResources().getString(R.string.inbox_productos_de_la_categoria)+" <b>"+categoria_actual+"</b>";
                    }
                    // presentación información inbox superior
                    if (!FLAG_ALGUN_PARAMETRO_ESTABLECIDO && search.getOrder()<=0) {
                        // With no narrowing parameter and an order of 0 or less, the header starts
                        // with the "recent" label. Otherwise orders 0 and 1 get the products label
                        // and order 2 gets the relevance label. Any other order leaves the text
                        // without a prefix.
                        my_s_search = getResources().getString(R.string.ordenar_recientes)+" "+my_s_search;
                    } else {
                        if (search.getOrder()==0) { my_s_search = getResources().getString(R.string.inbox_productos)+" "+my_s_search; }
                        if (search.getOrder()==1) { my_s_search = getResources().getString(R.string.inbox_productos)+" "+my_s_search; }
                        if (search.getOrder()==2) { my_s_search = getResources().getString(R.string.ordenar_relevancia)+" "+my_s_search; }
                    }

                }
                else {
                    // si no hay search, miramos si tenemos alguna order
                    SearchVo search_or_order = IConstants.getCurrentSearch_Or_Order(mycontext);
                    // With no stored search, the header comes from the order alone: 0 gives the
                    // default "time to search" text, 1 gives "nearby" and 2 gives "relevance".
                    // With neither value stored, the default text is used.
                    if (search_or_order!=null) {
                        if (search_or_order.getOrder()==0) { my_s_search = getResources().getString(R.string.inbox_productos_toca_buscar);}
                        if (search_or_order.getOrder()==1) { my_s_search = getResources().getString(R.string.ordenar_cercanos);}
                        if (search_or_order.getOrder()==2) { my_s_search = getResources().getString(R.string.ordenar_relevancia);}
                    }
                    else {
                        my_s_search = getResources().getString(R.string.inbox_productos_toca_buscar);
                    }
                }
                // Published before the request, so the handler can show it once the response
                // arrives.
                s_search = my_s_search;
                //-----------------------------------------------------------------------
                // SEARCH ORDER (!!) MUST be executed always
                //-----------------------------------------------------------------------
                SearchVo search_or_oder = IConstants.getCurrentSearch_Or_Order(mycontext);
                // Order and distance come from the search-or-order value whether or not a full
                // search is stored, so an order chosen in the ordering options applies even
                // without filters.
                if (search_or_oder != null) {
                    FILTER += "&order=" + search_or_oder.getOrder();
                    FILTER += "&distancia=" + search_or_oder.getDistancia();
                }
                //-----------------------------------------------------------------------------------------------
                String response = CommunicationService.ObtainResponseFromURL(mycontext,"http://www.regalos.example/tdg/servlet/appconnectiontwin?cmd=searchitemsv3"+FILTER,false);
                // A page asked before a newer first page belongs to the old results and is dropped.
                if (busqueda != busqueda_actual) {return;}
                // A null or empty response is reported as error 10, and the shared list is left
                // untouched.
                if (response != null && !"".equalsIgnoreCase(response)) {
                    // primera página: vaciamos el listado
                    if (fromitemcount==0) {
                        // Only a first page replaces the shared list with a new one before
                        // parsing. For later pages the list is kept and the offset goes to
                        // CommunicationService.searchItems with the response.
                        IConstants.listado_items_disponibles = new ArrayList<>();
                    }
                    CommunicationService.searchItems(response,mycontext, fromitemcount);
                    // útimo MAX id search item
                    if (fromitemcount==0 && (search_or_oder==null || (search_or_oder!=null && search_or_oder.getOrder()==0))) {
                        // After a first page with no order or with order 0,
                        // CommunicationService.MAX_ID_ITEM_BUSQUEDA is read after searchItems has
                        // run and is stored through IConstants. Pages and other orders leave the
                        // stored value alone.
                        IConstants.setMAX_IDITEM_SEARCH(mycontext, CommunicationService.MAX_ID_ITEM_BUSQUEDA);
                    }
                    // For the first page of a location search, the header distance starts at the
                    // first item's distance and is updated later as the user scrolls.
                    if (fromitemcount==0 && FLAG_MOSTRAR_DISTANCIA==true) {
                        try {
                            if (IConstants.listado_items_disponibles.size()>0) {
                                i_search_distancia = IConstants.listado_items_disponibles.get(0).getDistancia();
                            }
                        }
                        catch (Exception e) {}
                    }
                    // actualiza el inbox
                    Message msg = new Message();
                    // handleMessage runs on the main thread, which is where the adapter and views
                    // may be changed.
                    msg.arg1 = 1;
                    handler.sendMessage(msg);
                }
                else {      // ERROR
                    // The error message reaches the handler the same way as a success, and the
                    // handler shows the snackbar there.
                    Message msg = new Message();
                    msg.arg1 = 10;
                    handler.sendMessage(msg);
                }
            }
        });
        accionThread.start();
    }
    /**---------------------------------------------------------------------------------------------------------------------
     *  drawer closed on backpressed
     *---------------------------------------------------------------------------------------------------------------------
     */
    @Override
    public void onBackPressed() {
        // The back key first closes an open drawer. Only when the drawer is closed does it clear
        // the stored order and text, as onCreate does, and then leave the screen. That leave makes
        // onDestroy see isFinishing() and drop the shared list.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // reset orden actual
            SearchVo current_search_or_oder = IConstants.getCurrentSearch_Or_Order(mycontext);
            if (current_search_or_oder!=null) {
                current_search_or_oder.setOrder(0);
                current_search_or_oder.setText("");
                IConstants.setCurrentSearch(mycontext, current_search_or_oder);
            }
            super.onBackPressed();
        }
    }
    /**---------------------------------------------------------------------------------------------------------------------
     *  Menú Opciones. Search
     *---------------------------------------------------------------------------------------------------------------------
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The search box runs a live search. Each text change stores the new criteria, sets
        // MAX_ID_ITEM_BUSQUEDA to 0 both in CommunicationService and in preferences, and sends
        // DOSEARCH. Because every keystroke starts a new generation, responses for older text are
        // dropped.
        getMenuInflater().inflate(R.menu.main, menu);
        mSearchMenuItem = menu.findItem(R.id.action_search);
        // SDK >= 11 Search view
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The menu is inflated into the toolbar, so this cast returns the SearchView from the
            // menu item's action view. The null check skips the listeners when no action view
            // exists.
            final SearchView mFilter = (SearchView) menu.findItem(R.id.action_search).getActionView();
            if (mFilter!=null) {
                mFilter.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // When empty text ""
                        if (mFilter.getQuery().toString()!=null && "".equalsIgnoreCase(mFilter.getQuery().toString())==false && mFilter.getQuery().toString().length()>=1) {
                            // get current search
                            SearchVo currentSearch = IConstants.getCurrentSearch(mycontext);
                            // Typing with no stored search creates a new SearchVo, so free text
                            // works without a location or category.
                            if (currentSearch==null) {
                                currentSearch = new SearchVo();
                            }
                            final String busqueda = mFilter.getQuery().toString();
                            // set new text - order 2 = relevancia
                            currentSearch.setText(busqueda);
                            // Order 2 makes doSearchItems use the relevance prefix in the header
                            // and send &order=2 once this search is also returned by
                            // getCurrentSearch_Or_Order.
                            currentSearch.setOrder(2);
                            // set search into IConstants
                            IConstants.setCurrentSearch(mycontext, currentSearch);
                            // actualizamos el ID de búsqueda
                            CommunicationService.MAX_ID_ITEM_BUSQUEDA = 0;
                            IConstants.setMAX_IDITEM_SEARCH(mycontext, CommunicationService.MAX_ID_ITEM_BUSQUEDA);
                            try {
                                // llamada al broadcast de búsqueda
                                Intent intent_dosearch = new Intent("com.elrara.DOSEARCH");
                                mycontext.sendBroadcast(intent_dosearch);
                            }
                            catch (Exception e) {}
                        }
                        else {
                            // get current search
                            SearchVo currentSearch = IConstants.getCurrentSearch(mycontext);
                            // Clearing the box matters only when a search is stored. Its text goes
                            // back to "" and its order to 0 before the new search. With no stored
                            // search, nothing is sent.
                            if (currentSearch!=null) {
                                currentSearch.setText("");
                                currentSearch.setOrder(0);
                                // set search into IConstants
                                IConstants.setCurrentSearch(mycontext, currentSearch);
                                // actualizamos el ID de búsqueda
                                CommunicationService.MAX_ID_ITEM_BUSQUEDA = 0;
                                IConstants.setMAX_IDITEM_SEARCH(mycontext, CommunicationService.MAX_ID_ITEM_BUSQUEDA);
                                try {
                                    // llamada al broadcast de búsqueda
                                    Intent intent_dosearch = new Intent("com.elrara.DOSEARCH");
                                    mycontext.sendBroadcast(intent_dosearch);
                                }
                                catch (Exception e) {}
                            }
                        }
                        return true;
                    }

                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // Returning true marks the submit as handled. Searching already happens on
                        // each text change, so a submit adds nothing.
                        return true;
                    }
                });
                // setOnCloseListener
                mFilter.setOnCloseListener(new SearchView.OnCloseListener(){
                    @Override
                    public boolean onClose() {
                        // Returning false lets the SearchView run its default close handling.
                        return false;
                    }
                });
            }
        }
        return true;
    }
    /** Search View - on Prepare options menu
     * Cambia el cursor del campo de texto de búsqueda.
     *
     * @see #onCreateOptionsMenu
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Uses reflection on TextView's mCursorDrawableRes field to give the search box a custom
        // cursor. If the reflective access fails, the default cursor stays and the menu is still
        // prepared.
        try {
            // Search view
            MenuItem searchMenuItem = menu.findItem(R.id.action_search);
            SearchView searchView = (SearchView)MenuItemCompat.getActionView(searchMenuItem);
            AutoCompleteTextView searchTextView = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
            try {
                Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
                mCursorDrawableRes.setAccessible(true);
                mCursorDrawableRes.set(searchTextView, R.drawable.search_cursor); // cursor personalizado
            }
            catch (Exception e) {}
        }
        catch (Exception ex) {}
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Suporta les accions del menú Options
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action_settings item opens the Search screen with the same extras as the header and
        // marks the top panel as shown. The home item rebuilds the drawer before opening it. Any
        // other item, or a failed branch, returns false.
        int id = item.getItemId();
        switch (id) {
            case R.id.action_settings:
                try {
                    // search by location
                    Intent search_location = new Intent(mycontext, Search.class);
                    Bundle b = new Bundle();
                    b.putBoolean("cmdopen", true);
                    b.putInt("cmdfrom", 1);     // desde main activity
                    search_location.putExtras(b);
                    startActivity(search_location);
                    IConstants.setFLAG_YA_MOSTRADA_USER_INFO_SUPERIOR(mycontext,1);
                    return true;
                } catch (Exception e) {
                }
                break;
            case android.R.id.home:
                try {
                    navigationView = (NavigationView) findViewById(R.id.nav_view);
                    if (navigationView != null) {
                        updateNavigationView();
                        mDrawerLayout.openDrawer(GravityCompat.START);
                    }
                    return true;
                }
                catch (Exception e) {}
                break;
        }
        return false;
    }

    /**
     * Only closes the drawer. Menu entries are handled by the listener from setupDrawerContent.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        try{
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            drawer.closeDrawer(GravityCompat.START);
        }
        catch (Exception e) {}
        return true;
    }

    public void clearNotification() {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager nMgr = (NotificationManager) mycontext.getSystemService(ns);
        // cancelAll removes every notification this app has posted, not only the ones related to
        // search.
        nMgr.cancelAll();
    }
    /**-----------------------------------------------------------------------
     *  Restore estado
     *  - si se cierra la actividad y se vuelve abrir ...
     *-----------------------------------------------------------------------
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Rebuilds the drawer after a restore, so the menu and header match the current login and
        // unread state.
        super.onRestoreInstanceState(savedInstanceState);
        try {updateNavigationView();} catch(Exception e){}
    }
    /**
     *  Actualizar el menú
     */
    public void updateNavigationView() {
        // Clearing the menu before inflating it again keeps repeated calls from duplicating items.
        // The messages item gets the unread count appended, so a flag of 3 gives its title plus "
        // (3)". The header greets the logged-in user by name through the "XXX" placeholder, or
        // invites the user to log in. Each rebuild ends by installing the drawer item listener
        // again.
        try {
            navigationView.getMenu().clear();
            navigationView.inflateMenu(R.menu.activity_main_drawer);
            try {
                if (navigationView!=null) {
                    Menu menu = navigationView.getMenu();
                    // get MenuItem
                    String menu_mensajes = mycontext.getResources().getString(R.string.navigation_drawer_mis_mensajes);
                    if (IConstants.getFLAG_MOSTRAR_MENU_MENSAJES(mycontext)>0) {menu_mensajes+=" ("+IConstants.getFLAG_MOSTRAR_MENU_MENSAJES(mycontext)+")";}
                    menu.findItem(R.id.nav_mismensajes).setTitle(menu_mensajes);
                }
                // get the headerView
                View header;
                // Only the first call inflates the header. Later calls take the first child of
                // navigationView, so the greeting and click listener are set again on the existing
                // header.
                header = navigationView.getChildAt(0);
                if (!FLAG_IS_MENU_INFLATED) {
                    header = navigationView.inflateHeaderView(R.layout.nav_header_main);
                    FLAG_IS_MENU_INFLATED = true;
                }
                /**--------------------------
                 *  usuario actual
                 *---------------------------
                 */
                final UserVo current_user = IConstants.getCurrentUser(mycontext);
                try{
                    TextView name = (TextView) header.findViewById(R.id.text_entrar_o_registrarse);
                    TextView text_elrara = (TextView) header.findViewById(R.id.text_elrara);
                    if (current_user != null && current_user.getIsLogged() == true) {
                        name.setText(Html.fromHtml(mycontext.getResources().getString(R.string.navigation_drawer_name_user).replace("XXX", current_user.getNombre())));
                        text_elrara.setText(Html.fromHtml(mycontext.getResources().getString(R.string.navigation_drawer_title_elrara)));
                    } else {
                        name.setText(Html.fromHtml(mycontext.getResources().getString(R.string.navigation_entrar_o_registrarse)));
                        text_elrara.setText(Html.fromHtml(mycontext.getResources().getString(R.string.navigation_en_elrara)));
                    }
                }
                catch (Exception e) {}
                // click
                LinearLayout fondo_header = (LinearLayout) header.findViewById(R.id.layout_menu_header);
                // The listener captures current_user as it was during this rebuild. A logged-in
                // user opens their own Profile, anyone else opens LoginPre, and the drawers close
                // either way.
                fondo_header.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (current_user != null && current_user.getIsLogged()==true) {
                            Intent ver_usuario = new Intent(v.getContext(), Profile.class);
                            Bundle b = new Bundle();
                            b.putLong("iduser",current_user.getIduser());
                            ver_usuario.putExtras(b);
                            startActivity(ver_usuario);
                        }
                        else {
                            Intent i = new Intent(mycontext,LoginPre.class);
                            startActivity(i);
                        }
                        mDrawerLayout.closeDrawers();
                    }
                });
            }
            catch (Exception e) {}
            // listener de las opciones del menú
            setupDrawerContent(navigationView);
        }
        catch (Exception e) {}
    }

    private void setupDrawerContent(NavigationView navigationView) {
        // Each entry opens its screen and closes the drawer. The messages entry first resets the
        // unread flag to 0 and rebuilds the drawer, so the count disappears before Inbox opens.
        // Returning true marks the tapped item as selected, which is why the invite entry unchecks
        // itself.
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        try{
                            switch (menuItem.getItemId()) {
                                case R.id.nav_subirproducto:
                                    UserVo current_user = IConstants.getCurrentUser(mycontext);
                                    if (current_user.getIsLogged()==true) {
                                        Intent subir_nuevo_producto = new Intent(mycontext, NewProduct.class);
                                        Bundle b = new Bundle();
                                        b.putLong("iditem", 0);
                                        subir_nuevo_producto.putExtras(b);
                                        startActivity(subir_nuevo_producto);
                                    }
                                    else {
                                        Intent subir_producto = new Intent(mycontext, LoginPre.class);
                                        startActivity(subir_producto);
                                    }
                                    mDrawerLayout.closeDrawers();
                                    break;
                                case R.id.nav_mismensajes:
                                    // FLAG_MOSTRAR_MENU_MENSAJES => 0
                                   try{if (IConstants.getFLAG_MOSTRAR_MENU_MENSAJES(mycontext)>0){IConstants.setFLAG_MOSTRAR_MENU_MENSAJES(mycontext,0);updateNavigationView();}}catch(Exception e){}
                                    // apertura inbox
                                    Intent mis_mensajes = new Intent(mycontext, Inbox.class);
                                    startActivity(mis_mensajes);
                                    mDrawerLayout.closeDrawers();
                                    break;
                                case R.id.nav_miperfil:
                                    Intent mi_perfil = new Intent(mycontext, ProfileProductos.class);
                                    startActivity(mi_perfil);
                                    mDrawerLayout.closeDrawers();
                                    break;
                                case R.id.nav_ajustes:
                                    Intent ajustes = new Intent(mycontext, Settings.class);
                                    startActivity(ajustes);
                                    mDrawerLayout.closeDrawers();
                                    break;
                                case R.id.nav_ayuda:
                                    Intent ayuda = new Intent(mycontext, Help.class);
                                    startActivity(ayuda);
                                    mDrawerLayout.closeDrawers();
                                    break;
                                case R.id.nav_como_funciona:
                                    String url_como_funciona = "http://www.regalos.example/ayuda.html";
                                    // The help entry opens a web page with ACTION_VIEW, so it
                                    // shows in whatever browser handles the URL.
                                    Intent como_funciona = new Intent(Intent.ACTION_VIEW);
                                    como_funciona.setData(Uri.parse(url_como_funciona));
                                    startActivity(como_funciona);
                                    mDrawerLayout.closeDrawers();
                                    break;
                                case R.id.nav_valorar_market:
                                    openAppRating(mycontext);
                                    mDrawerLayout.closeDrawers();
                                    break;
                                case R.id.nav_invitar_amigos:
                                    // share with ....
                                    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                                    // A plain-text ACTION_SEND with subject and body from
                                    // resources, shown through a chooser titled with the drawer's
                                    // share label.
                                    sharingIntent.setType("text/plain");
                                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.valorar_market_descripcion_a_compartir_title));
                                    sharingIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.valorar_market_descripcion_a_compartir));
                                    startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.navigation_drawer_share_title)));
                                    // desmarcar item
                                    menuItem.setChecked(false);
                                    mDrawerLayout.closeDrawers();
                                    break;
                            }
                        }catch(Exception e){}
                        return true;
                    }
                });
    }
    // open application in market
    public static void openAppRating(Context context) {
        // you can also use BuildConfig.APPLICATION_ID
        String packagetostar = context.getPackageName();
        // The intent is restricted to the com.android.vending component when that app can handle
        // market URLs. NEW_TASK lets a non-activity context start it. If no such app is found, the
        // same details page opens over https, also in a new task.
        Intent rateIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id="+ packagetostar));
        boolean marketFound = false;
        // find all applications able to handle our rateIntent
        final List<ResolveInfo> otherApps = context.getPackageManager().queryIntentActivities(rateIntent, 0);
        // Only the first activity that belongs to the Play Store package is used. The loop breaks
        // after starting it, so the web fallback below runs only when none matched.
        for (ResolveInfo otherApp: otherApps) {
            // look for Google Play application
            if (otherApp.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                ActivityInfo otherAppActivity =  otherApp.activityInfo;
                ComponentName componentName = new ComponentName(otherAppActivity.applicationInfo.packageName,otherAppActivity.name);
                // make sure it does NOT open in the stack of your activity
                // task reparenting if needed
                rateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                // this make sure only the Google Play app is allowed to
                // intercept the intent
                rateIntent.setComponent(componentName);
                context.startActivity(rateIntent);
                marketFound = true;
                break;
            }
        }
        // if GooglePlay not installed : open in web browser
        if (!marketFound)  {
            // FLAG_ACTIVITY_NEW_TASK is needed because callers may pass a non-activity context,
            // such as mycontext from the drawer.
            Intent webIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id="+ packagetostar));
            webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(webIntent);
        }
    }

    // check if google play services is installed on the device
    private boolean checkPlayServices() {
        // Returns true only when Play Services reports SUCCESS. A problem the user can fix shows
        // the resolution dialog with PLAY_SERVICES_RESOLUTION_REQUEST. Any other problem finishes
        // the activity, although the rest of onCreate still runs, skipping registration and ads.
        boolean returned = true;
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode!=ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode,IConstants.PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                finish();
            }
            returned = false;
        }
        return returned;
    }
    /**
     *  Rate the app from market google play
     */
    public void MUESTRA_USUARIO_VALORAR_APP_MARKET() {
        try {
            // Builds the rating dialog from a custom layout with a title, two HTML descriptions
            // and a share button, plus "later" and "rate" dialog buttons. Any failure while
            // building it is caught, and no dialog is shown.
            LayoutInflater inflater = (LayoutInflater) mycontext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.show_app_rating_market, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(layout);
            TextView titulo = (TextView) layout.findViewById(R.id.titulo);
            // replace user name if Is logged
            String nombre_usuario = "";
            UserVo current_user = IConstants.getCurrentUser(mycontext);
            // When the user has a non-empty name, the title becomes the name, a comma and a space,
            // followed by the lowercased title resource. Otherwise the title resource is used
            // unchanged.
            if (current_user!=null && "".equalsIgnoreCase(current_user.getNombre())==false) {
                nombre_usuario = current_user.getNombre()+", ";
                titulo.setText(nombre_usuario + getResources().getString(R.string.valorar_market_title).toLowerCase());
            }
            else {
                titulo.setText(nombre_usuario + getResources().getString(R.string.valorar_market_title));
            }
            TextView descripcion = (TextView) layout.findViewById(R.id.descripcion);
            descripcion.setText(Html.fromHtml(getResources().getString(R.string.valorar_market_info)));
            TextView descripcion2 = (TextView) layout.findViewById(R.id.descripcion2);
            descripcion2.setText(Html.fromHtml(getResources().getString(R.string.valorar_market_info_2)));

            // share link
            Button share_mail = (Button) layout.findViewById(R.id.boton_share);
            // Sharing sets the rating flag to -1 and leaves the dialog open. The two dialog
            // buttons set it to 0 instead.
            share_mail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // share with ....
                    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.valorar_market_descripcion_a_compartir_title));
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.valorar_market_descripcion_a_compartir));
                    startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.item_comparte_el_producto)));
                    // mostrara otro
                    IConstants.setFLAG_VALORAR_APP_MARKET(mycontext, -1);
                }
            });
            // "Later" sets the flag to 0 and doubles the stored show count, so a count of 3
            // becomes 6 through getFLAG_NUMBER_VECES_MOSTRAR_VALORAR_MARKET and
            // setNUMBER_VECES_MOSTRAR_VALORAR_MARKET.
            builder.setNegativeButton(getResources().getString(R.string.valorar_market_mastarde).toUpperCase(), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // mostrara otro
                    IConstants.setFLAG_VALORAR_APP_MARKET(mycontext,0);
                    IConstants.setNUMBER_VECES_MOSTRAR_VALORAR_MARKET(mycontext, (IConstants.getFLAG_NUMBER_VECES_MOSTRAR_VALORAR_MARKET(mycontext)*2));
                }
            });
            // "Rate" opens the market URI only when some activity can handle it, and only then
            // sets the flag to 0 and doubles the count. The dialog is dismissed whether or not the
            // store could be opened.
            builder.setPositiveButton(getResources().getString(R.string.valorar_market_iravotar).toUpperCase(), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
                        Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, uri);
                        if (getPackageManager().queryIntentActivities(rateAppIntent, 0).size() > 0) {
                            startActivity(rateAppIntent);
                            // mostrara otro
                            IConstants.setFLAG_VALORAR_APP_MARKET(mycontext,0);
                            IConstants.setNUMBER_VECES_MOSTRAR_VALORAR_MARKET(mycontext, (IConstants.getFLAG_NUMBER_VECES_MOSTRAR_VALORAR_MARKET(mycontext)*2));
                        }
                        dialog.dismiss();
                    }
                    catch (Exception e) {}
                }
            });
            AlertDialog dialog = builder.create();
            // change background
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.background_alert_dialog_semi_transparent);
            // Touches outside the dialog do not close it, so it closes through its buttons or the
            // back key.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();

            // The size is applied after show(), using a copy of the current window attributes.
            // Width is 90% of the screen, so 1080 px gives 972 px, and height wraps the content.
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.90);
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.width = width;
            layoutParams.height = height;
            dialog.getWindow().setAttributes(layoutParams);
        }
        catch (Exception e) {}
    }
    // capas superiores izquierda / derecha
    public LinearLayout capa_image_left;
    /**
     * image_left and capa_image_left are found and wired in onCreate, and image_left's icon is
     * changed by the handler after each search.
     */
    public ImageView image_left;
    public LinearLayout capa_image_right;
    /**
     *  admob
     */
    public void IniciaPublicidadAdmob() {
        try {
            // The ad area starts hidden and becomes visible only when an ad has loaded, so no
            // empty banner space is shown. Ads load only when the decimal form of the
            // getMOSTRAR_PUBLI value contains the digit 1: 1, 10 and 21 load ads, while 0 and 2 do
            // not.
            areaAdmob = (LinearLayout) findViewById(R.id.areaAdmob);
            areaAdmob.setVisibility(View.GONE);
            adView = (AdView) findViewById(R.id.adView);

            // listener de exito
            adView.setAdListener(new AdListener(){
                // onAdLoaded is the only ad callback that changes the layout, and it makes the
                // hidden area visible.
                @Override
                public void onAdLoaded(){
                    ADMOB_onReceiveAd();
                }
                @Override
                public void onAdLeftApplication(){

                }
            });
            // mostrar publicidad
            if (new Integer(IConstants.getMOSTRAR_PUBLI(mycontext)).toString().indexOf("1") >= 0) {
                AdRequest request = new AdRequest.Builder().build();
                adView.loadAd(request);
            }
            // sin publicidad
            else {
                if (areaAdmob.getVisibility()==View.VISIBLE) {
                    areaAdmob.setVisibility(View.GONE);
                }
            }
        }
        catch (Exception e) {}
    }
    /**
     * Shows the ad area when it is not already visible. It is called from the ad listener once an
     * ad has loaded.
     */
    public void ADMOB_onReceiveAd() {
        try {
            if (areaAdmob.getVisibility() != View.VISIBLE) {
                areaAdmob.setVisibility(View.VISIBLE);
            }
        }catch(Exception e){};
    }
    // falla en admob
    public void onFailedToReceiveAd() {
    }
    // snackbar - presentar la aplicación WENDOO
    static Snackbar snackbarwendoo;
    /**
     * Shows an indefinite snackbar with empty text and puts a custom promotional view at index 0
     * of its layout. The background is colorPrimary, and a tap dismisses it, stores -1 in the
     * per-version flag and opens the store link with ACTION_VIEW. The snackbar is kept in a static
     * field so the tap listener can dismiss it. It uses mycontext, so onCreate must have run
     * first.
     */
    public static void showMessageSnackWendoo(View view) {
        try {
            snackbarwendoo = Snackbar.make(view,"",Snackbar.LENGTH_INDEFINITE);
            View mView = snackbarwendoo.getView();

            // custom view
            Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbarwendoo.getView();
            // The custom view is inflated with a throwaway LinearLayout as parent and attachToRoot
            // false, so its layout parameters resolve without attaching it anywhere but the
            // snackbar.
            LayoutInflater myinflater = (LayoutInflater) mycontext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View myview = myinflater.inflate(R.layout.show_info_app_wendoo, new LinearLayout(mycontext),false);
            layout.addView(myview,0);
            // change text inside
            TextView descripcion = (TextView) mView.findViewById(R.id.show_wendoo_descripcion);
            // The description is found through the snackbar's view, which works because the
            // inflated view was added into that view just above.
            descripcion.setText(Html.fromHtml(mycontext.getResources().getString(R.string.label_show_info_app_wendoo)));
            // click
            myview.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        snackbarwendoo.dismiss();

                        // Storing -1 for the current version code records that this promotion was
                        // tapped. Callers can check it through getSHOW_PUBLI_APP_WENDOO.
                        setSHOW_PUBLI_APP_WENDOO(mycontext,-1);
                        // go market wendoo
                        String url_market_wendoo = "https://enlace.example/app";
                        Intent market_wendoo = new Intent(Intent.ACTION_VIEW);
                        market_wendoo.setData(Uri.parse(url_market_wendoo));
                        v.getContext().startActivity(market_wendoo);
                    }
                    catch (Exception e) {}
                }
            });

            // The color is set on both the snackbar and the inserted view, so no default snackbar
            // background shows around the custom content.
            int color = ContextCompat.getColor(view.getContext(), R.color.colorPrimary);
            mView.setBackgroundColor(color);
            myview.setBackgroundColor(color);
            snackbarwendoo.show();
        }
        catch (Exception e) {
        }
    }
    /**
     * Reads an int from the "tdgsetting" preferences, defaulting to 0, under a fixed prefix
     * followed by the app's version code. For example, version code 12 gives a key ending in "12",
     * so each new version starts again at 0.
     */
    public static int getSHOW_PUBLI_APP_WENDOO(Context context) {
        int returned = 0;
        // recuperamos el version code
        String s_versionCode="";
        try {
            // versionCode is read from the package's own PackageInfo. If that fails, the key has
            // no version suffix.
            int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            s_versionCode =(new Integer(versionCode)).toString();
        }
        catch (Exception e) {
        }
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("tdgsetting", Context.MODE_PRIVATE);
            returned = sharedPreferences.getInt("FLAG_SHOW_APP_WENDOO"+s_versionCode, 0);
        }
        catch (Exception e) {}
        return returned;
    }

    /**
     * Writes the value under the same version-specific key that the getter reads, so both must
     * build the key the same way.
     */
    public static void setSHOW_PUBLI_APP_WENDOO(Context context, int value) {
        // recuperamos el version code
        String s_versionCode="";
        try {
            int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            s_versionCode = (new Integer(versionCode)).toString();
        }
        catch (Exception e) {
        }
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("tdgsetting", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("FLAG_SHOW_APP_WENDOO"+s_versionCode, value);
            // commit writes synchronously and returns only after the value is stored, so a read
            // right after sees it.
            editor.commit();
        }
        catch (Exception e) {}
    }
}
