/*
 * Shows one product fetched by id: image pager, texts, owner block, map, share buttons, action
 * buttons and an options menu that differs for admins, the owner and other users. onCreate wires
 * the views, reads the id from the intent and calls getItemFromServer, whose worker thread parses
 * the reply into the static producto and posts a Message to handler. Most server actions follow
 * that path: a request on a new thread, then an arg1 code that handler reads on the main thread to
 * update views, show a toast or dialog, broadcast and finish. Click handlers read producto, which
 * onResume restores from producto_pantalla.
 */
package com.elrara;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.zallatia.Chat;
import com.zallatia.ChatService;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class ViewProducto extends AppCompatActivity{

    /**
     * Static, so there is one value for every instance of this activity. It is written by the
     * worker thread in getItemFromServer and read by all click handlers and menu actions. Null
     * means no product is loaded, and each handler checks for null before using it.
     */
    public static ProductoVo producto=null;
    // the product this screen shows, given back to producto when it comes to the front again
    private ProductoVo producto_pantalla=null;

    /**
     * Stays null when the map fragment hands back no map, so every map call below is guarded by a
     * null check.
     */
    private GoogleMap mMap;
    /**
     * Holds the application context, not the activity. It is used to build intents, read
     * preferences through IConstants and send broadcasts. Dialogs are built with the activity
     * (this or a view's context) instead, because a dialog needs an activity window.
     */
    private Context mycontext;

    /**
     * Stays 0 until updateItem picks a zoom. The map click listener treats 0 as "no location yet"
     * and ignores taps until then.
     */
    private int ZOOM_LEVEL_SEARCH_LOCATION_INIT_ITEM;
    private FragmentManager fragmentManager;
    /**
     * Boxed values that stay null until updateItem fills them. initMap and the map click listener
     * unbox them, so both must run only after updateItem has set them.
     */
    private Double latitude, longitude;

    private ViewPager mPager;
    /**
     * currentPage follows the selected pager page and NUM_PAGES holds the image count, both set in
     * initImages.
     */
    private int currentPage = 0;
    private int NUM_PAGES =0;
    /**
     * Full image URLs for the pager. updateItem rebuilds this list from imagen1 to imagen5 in that
     * order and skips any name that is null or empty, so it holds between zero and five entries.
     */
    public ArrayList<String> ImagesArray = new ArrayList<String>();

    private RelativeLayout capa_imagenes;
    private LinearLayout capausuario;
    private TextView referencia, descripcion, otrosdatos;
    private TextView nombreusuario;
    private ImageView imagenusuario;
    private TextView nbvistas, nblike;
    private TextView address;
    private TextView numproductossuario;

    /**
     * capa_asignado is shown when caducado is 1 and capa_activar when it is -1. This class only
     * ever makes them visible and never hides them again.
     */
    private LinearLayout capa_asignado, capa_activar;
    /**
     * boton_accion_producto is the contact button for visitors. boton_accion_producto2 is the
     * withdraw button for the owner. updateItem decides which of the two is visible.
     */
    private CardView boton_accion_producto, boton_accion_producto2;
    private TextView texto_accion_producto;

    /**
     * All eight menu items stay null until onCreateOptionsMenu assigns them together.
     * updateIconsMenu tests only mFavouriteMenuItem to know whether the menu exists.
     */
    MenuItem mActivarMenuItem;
    MenuItem mEditarMenuItem;
    MenuItem mEliminarMenuItem;
    MenuItem mEliminarNoCumpleMinimosMenuItem;
    MenuItem mEliminarBloquearUsuario;
    MenuItem mFavouriteMenuItem;
    MenuItem mSpamMenuItem;
    MenuItem mAdminOtrasOpciones;

    /**
     * areaAdmob stays hidden until the banner in adView reports a loaded ad.
     */
    public AdView adView;
    public LinearLayout areaAdmob;
    private String mInterstitialAd_account_string="ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX";
    private String mInterstitialAd_string="ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

    /**
     * Item id read from the intent extra, or 0 when the extra is absent. Activate, spam and
     * favourite use it directly, so they work even before the product has loaded.
     */
    private long iditem=0;

    /**
     * The contact-check thread stores the raw server reply here. When handler receives code 100 it
     * reads this text to build the explanation dialog.
     */
    private String TEXTO_NO_PUEDES_CONTACTAR = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viewproducto);
        // Later intents and preference reads use the application context so they do not hold a
        // reference to this activity.
        mycontext = getApplication();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar is optional in the layout. When it is missing, the theme's own action bar,
        // if any, is used.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        //add item back
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            // The up arrow is shown and the title is cleared, so only the arrow appears over the
            // transparent bar.
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle("");
        }

        //transparent actionvar
        try{
            // If there is no action bar, this call throws and the empty catch skips the rest of
            // the block. setStatusBarColor exists only from API 21 (Lollipop), which is why it is
            // behind the version check.
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                getWindow().setStatusBarColor(Color.TRANSPARENT);
            }
        }catch (Exception e){

        }

        capa_imagenes=(RelativeLayout)findViewById(R.id.capa_imagenes);

        referencia = (TextView) findViewById(R.id.referencia);
        descripcion = (TextView) findViewById(R.id.descripcion);
        otrosdatos = (TextView) findViewById(R.id.otrosdatos);

        nombreusuario = (TextView) findViewById(R.id.nombreusuario);
        imagenusuario = (ImageView) findViewById(R.id.imagenusuario);

        numproductossuario = (TextView) findViewById(R.id.numproductossuario);

        capausuario=(LinearLayout)findViewById(R.id.capausuario);
        // The owner block, avatar, name and product count all open Profile with the same extras:
        // the owner's iduser and cmdnew set to 1. Nothing happens while producto is still null,
        // that is, while the product is loading.
        capausuario.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (producto != null) {
                    Intent ver_usuario = new Intent(v.getContext(), Profile.class);
                    Bundle b = new Bundle();
                    b.putLong("iduser", producto.getIduser());
                    b.putInt("cmdnew", 1);
                    ver_usuario.putExtras(b);
                    startActivity(ver_usuario);
                }
            }
        });

        // Same Profile jump as the owner block, triggered from the avatar.
        imagenusuario.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (producto != null) {
                    Intent ver_usuario = new Intent(v.getContext(), Profile.class);
                    Bundle b = new Bundle();
                    b.putLong("iduser", producto.getIduser());
                    b.putInt("cmdnew", 1);
                    ver_usuario.putExtras(b);
                    startActivity(ver_usuario);
                }
            }
        });

        // Same Profile jump, triggered from the owner's name.
        nombreusuario.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (producto != null) {
                    Intent ver_usuario = new Intent(v.getContext(), Profile.class);
                    Bundle b = new Bundle();
                    b.putLong("iduser", producto.getIduser());
                    b.putInt("cmdnew", 1);
                    ver_usuario.putExtras(b);
                    startActivity(ver_usuario);
                }
            }
        });

        // Same Profile jump, triggered from the underlined product count line.
        numproductossuario.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (producto != null) {
                    Intent ver_usuario = new Intent(v.getContext(), Profile.class);
                    Bundle b = new Bundle();
                    b.putLong("iduser", producto.getIduser());
                    b.putInt("cmdnew",1);
                    ver_usuario.putExtras(b);
                    startActivity(ver_usuario);
                }
            }
        });

        address = (TextView) findViewById(R.id.address);

        nbvistas = (TextView) findViewById(R.id.nbvistas);
        nblike = (TextView) findViewById(R.id.nblike);

        capa_asignado=(LinearLayout)findViewById(R.id.capa_asignado);
        capa_activar=(LinearLayout)findViewById(R.id.capa_activar);

        fragmentManager = getSupportFragmentManager();

        // The map fragment must exist in the layout, or the cast target is null and the chained
        // getMap call throws. getMap itself may return null, which leaves mMap null.
        mMap = ((SupportMapFragment) fragmentManager
                .findFragmentById(R.id.map)).getMap();

        // The lite-mode options object is only read here for its map type. It is not handed to the
        // fragment.
        GoogleMapOptions googleMapOptions=new GoogleMapOptions().liteMode(true);

        if (mMap != null) {
            mMap.setMapType(googleMapOptions.getMapType());
        }

        Bundle miBundle= getIntent().getExtras();
        // When the extra is missing, iditem stays 0. Any value of 0 or less skips the fetch:
        // producto is set to null and updateItem shows the "error getting data" snackbar.
        iditem = miBundle.getLong("iditem", 0);

        if (iditem > 0) {
            getItemFromServer(iditem);
        }else{
            producto = null;
            updateItem();
        }

        if (mMap != null) {
            // A tap on the small map opens ViewMap at the same centre and zoom. It does so only
            // once updateItem has set a non-zero zoom, which also means latitude and longitude are
            // no longer null.
            mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng arg0) {
                    if (ZOOM_LEVEL_SEARCH_LOCATION_INIT_ITEM != 0) {
                        Intent view_location = new Intent(mycontext, ViewMap.class);
                        Bundle b = new Bundle();
                        b.putDouble("latitud", latitude);
                        b.putDouble("longitud", longitude);
                        b.putInt("zoom", ZOOM_LEVEL_SEARCH_LOCATION_INIT_ITEM);
                        view_location.putExtras(b);
                        startActivity(view_location);
                    }
                }
            });
        }

        //Share Whatsapp
        ImageView share_whats = (ImageView) findViewById(R.id.share_whats);
        share_whats.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (producto != null) {
                    // The share text is the share string, a space, the link prefix and the item id
                    // joined together. For example, item 42 gives "<item_comparte_text>
                    // <item_comparte_link>42".
                    String texto_compartir = getResources().getString(R.string.item_comparte_text) + " " + getResources().getString(R.string.item_comparte_link) + producto.getIdItem();

                    Intent whatsappIntent = new Intent(Intent.ACTION_SEND);
                    whatsappIntent.setType("text/plain");
                    // setPackage sends the intent to one app only. If that app is not installed,
                    // startActivity throws ActivityNotFoundException, and the catch shows a red
                    // snackbar on the first child of the content view.
                    whatsappIntent.setPackage("com.whatsapp");
                    whatsappIntent.putExtra(Intent.EXTRA_TEXT, texto_compartir);
                    try {
                        startActivity(whatsappIntent);
                    } catch (ActivityNotFoundException ex) {
                        UtilsService.showMessageSnackRed(((ViewGroup) findViewById(android.R.id.content)).getChildAt(0), "Whatsapp have not been installed");
                    }
                }
            }
        });

        ImageView share_facebook = (ImageView) findViewById(R.id.share_facebook);
        share_facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (producto != null) {
                    // Same text and single-package intent as the first share button, aimed at a
                    // different app package.
                    String texto_compartir = getResources().getString(R.string.item_comparte_text) + " " + getResources().getString(R.string.item_comparte_link) + producto.getIdItem();
                    Intent facebookIntent = new Intent(Intent.ACTION_SEND);
                    facebookIntent.setType("text/plain");
                    facebookIntent.setPackage("com.facebook.katana");
                    facebookIntent.putExtra(Intent.EXTRA_TEXT, texto_compartir);
                    try {
                        startActivity(facebookIntent);
                    } catch (ActivityNotFoundException ex) {
                        UtilsService.showMessageSnackRed(((ViewGroup) findViewById(android.R.id.content)).getChildAt(0), "Facebook have not been installed");
                    }
                }
            }
        });

        ImageView share_twitter = (ImageView) findViewById(R.id.share_twitter);
        share_twitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (producto != null) {
                    // Same share text, again sent to one fixed package, with the same snackbar
                    // when no app handles it.
                    String texto_compartir = getResources().getString(R.string.item_comparte_text) + " " + getResources().getString(R.string.item_comparte_link) + producto.getIdItem();
                    Intent twitterIntent = new Intent(Intent.ACTION_SEND);
                    twitterIntent.setType("text/plain");
                    twitterIntent.setPackage("com.twitter.android");
                    twitterIntent.putExtra(Intent.EXTRA_TEXT, texto_compartir);
                    try {
                        startActivity(twitterIntent);
                    } catch (ActivityNotFoundException ex) {
                        UtilsService.showMessageSnackRed(((ViewGroup) findViewById(android.R.id.content)).getChildAt(0), "Twitter have not been installed");
                    }
                }
            }
        });

        ImageView share_mail = (ImageView) findViewById(R.id.share_mail);
        share_mail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (producto != null) {
                    String texto_compartir = getResources().getString(R.string.item_comparte_text) + " " + getResources().getString(R.string.item_comparte_link) + producto.getIdItem();
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.item_comparte_subject));
                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, texto_compartir);
                    // No package is set here. The system chooser lets the user pick any app that
                    // accepts plain text, with the subject filled for mail apps.
                    startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.item_comparte_el_producto)));
                }
            }
        });

        boton_accion_producto = (CardView) findViewById(R.id.boton_accion_producto);
        texto_accion_producto = (TextView) findViewById(R.id.texto_accion_producto);
        boton_accion_producto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The branches depend on ownership and caducado. If the viewer owns the product
                // and caducado is not 1, a withdraw confirmation appears. If the viewer owns it
                // and caducado is 1, nothing happens. For someone else's product with caducado not
                // 1, a logged-in user with an id above 0 gets a server permission check before
                // chat, and anyone else is sent to LoginPre.
                if (producto != null) {
                    UserVo current_user = IConstants.getCurrentUser(mycontext);
                    if (current_user != null && producto != null && current_user.getIduser()==producto.getIduser()) {
                        if (producto.getCaducado()==1){
                            //Nada de nada
                        }else{
                            //Este es mi producto, permitir dar de baja
                            new AlertDialog.Builder(v.getContext()).setMessage(getResources().getString(R.string.action_dar_baja_item_info)).setPositiveButton(getResources().getString(R.string.action_dar_baja_item_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // dardebajaItem only starts the request. The profile refresh
                                    // broadcast below goes out straight away, without waiting for
                                    // the server's reply.
                                    dardebajaItem(producto.getIdItem());
                                    try{
                                        Intent intent_refresh_user_profile = new Intent("com.elrara.REFRESHUSERPROFILE");
                                        mycontext.sendBroadcast(intent_refresh_user_profile);
                                    }catch (Exception e){

                                    }
                                }
                            }).setNegativeButton(getResources().getString(R.string.action_dar_baja_item_nok), null).show();
                        }
                    } else  {
                        //Este producto no es mio, contactar con El
                        if (producto.getCaducado()!=1){
                            if (current_user != null && current_user.getIsLogged() && IConstants.getCURRENT_USER_ID(mycontext)>0){
                                // The network call has to run off the main thread. The reply
                                // decides between opening Chat and posting code 100 so that the
                                // explanation dialog is built on the main thread. Any exception is
                                // swallowed, so a failed request shows nothing to the user.
                                Thread accionThread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            //Obtenemos primero si el usuario puede contactar con el
                                            TEXTO_NO_PUEDES_CONTACTAR="";

                                            SearchVo search = IConstants.getCurrentSearch(mycontext);
                                            // When there is no saved search, the request sends 0
                                            // for both coordinates.
                                            double latitud=0, longitud=0;
                                            if (search!=null){
                                                latitud=search.getLatitud();
                                                longitud=search.getLongitud();
                                            }

                                            // The query carries the current user id, the item id
                                            // and the search coordinates. For example, with no
                                            // saved search it ends in latitud=0.0&longitud=0.0.
                                            String response = CommunicationService.ObtainResponseFromURL(mycontext,"http://www.app.example/tdg/servlet/appconnectiontwin?cmd=getpermissionchat&iduser=" + IConstants.getCURRENT_USER_ID(mycontext)+"&iditem="+ producto.getIdItem()+"&latitud="+latitud+"&longitud="+longitud, false);
                                            // Saved before the check because handler needs this
                                            // exact text to show the reason for a refusal.
                                            TEXTO_NO_PUEDES_CONTACTAR=response;
                                            // Only a reply of "OK", in any letter case, opens the
                                            // chat. The chat receives the owner as iduserto
                                            // together with the item id.
                                            if ("OK".equalsIgnoreCase(response)){
                                                //Podemos contactar
                                                Intent contactar_producto = new Intent(mycontext, Chat.class);
                                                Bundle b = new Bundle();
                                                b.putLong("iduserto", producto.getIduser());
                                                b.putLong("iditem", producto.getIdItem());
                                                contactar_producto.putExtras(b);
                                                startActivity(contactar_producto);

                                            }else{
                                                //No puedes contactar: MOSTRAMOS EL MENSAJE
                                                Message msg=new Message();
                                                // Code 100 tells handler to show the contact-problem
                                                // dialog from TEXTO_NO_PUEDES_CONTACTAR.
                                                msg.arg1=100;
                                                handler.sendMessage(msg);
                                            }
                                        } catch (Exception e) {

                                        }
                                    }
                                });
                                accionThread.start();
                            }else{
                                // Users who are not logged in, or have no positive stored id, are
                                // sent to the login entry screen instead.
                                Intent subir_producto = new Intent(mycontext, com.elrara.LoginPre.class);
                                startActivity(subir_producto);
                            }
                        }
                    }
                }
            }
        });

        boton_accion_producto2 = (CardView) findViewById(R.id.boton_accion_producto2);
        boton_accion_producto2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button only acts for the owner, and only while caducado is not 1. It shows
                // the same withdraw confirmation and profile refresh as the main button's owner
                // branch.
                if (producto != null) {
                    UserVo current_user = IConstants.getCurrentUser(mycontext);
                    if (current_user != null && producto != null && current_user.getIduser()==producto.getIduser()){
                        if (producto.getCaducado()!=1) {
                            //Este es mi producto, permitir dar de baja
                            new AlertDialog.Builder(v.getContext()).setMessage(getResources().getString(R.string.action_dar_baja_item_info)).setPositiveButton(getResources().getString(R.string.action_dar_baja_item_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dardebajaItem(producto.getIdItem());
                                    try {
                                        Intent intent_refresh_user_profile = new Intent("com.elrara.REFRESHUSERPROFILE");
                                        mycontext.sendBroadcast(intent_refresh_user_profile);
                                    } catch (Exception e) {

                                    }
                                }
                            }).setNegativeButton(getResources().getString(R.string.action_dar_baja_item_nok), null).show();
                        }
                    }
                }
            }
        });

        // Runs last, after all views are found, because it looks up the ad views and may start
        // loading an ad.
        IniciaPublicidadAdmob();
    }

    @Override
    public void onResume() {
        super.onResume();
        // producto_pantalla is set only when a server reply has been shown. Before that, producto
        // is left as it is when the screen returns to the front.
        if (producto_pantalla != null) {
            producto = producto_pantalla;
        }
    }

    /**
     * Must run on the main thread. It is called from handler after a successful fetch, and from
     * onCreate with a null producto when there is no id, in which case it only shows the error
     * snackbar.
     */
    public void updateItem(){
        if (producto!=null){
            // The text fields go through Html.fromHtml, so any markup in them is rendered rather
            // than shown as raw tags.
            referencia.setText(Html.fromHtml(producto.getRfItem()));
            descripcion.setText(Html.fromHtml(producto.getDsItem()));
            otrosdatos.setText(Html.fromHtml(producto.getOtrosdatos()));

            nombreusuario.setText(Html.fromHtml(producto.getNmuser()));
            // The count line is hidden when both counts are 0 or less. Otherwise it joins the
            // positive counts. For example, 3 active and 2 delivered give "3 <activos> / 2
            // <entregados>", 0 and 2 give "2 <entregados>", and 3 and 0 give "3 <activos>".
            if (producto.getNumproductosactivos()<=0 && producto.getNumproductosentregados()<=0){
                numproductossuario.setVisibility(View.GONE);
            }else{
                String texto_num_productos="";

                if (producto.getNumproductosactivos()>0){
                    texto_num_productos=producto.getNumproductosactivos()+" "+getResources().getString(R.string.profile_productos_activos);
                }
                if (producto.getNumproductosentregados()>0){
                    if (producto.getNumproductosactivos()>0){
                        texto_num_productos=texto_num_productos+" / "+producto.getNumproductosentregados()+" "+getResources().getString(R.string.profile_productos_entregados);
                    }else{
                        texto_num_productos=producto.getNumproductosentregados()+" "+getResources().getString(R.string.profile_productos_entregados);
                    }
                }

                // Underlined to mark the line as tappable, since its click listener opens the
                // owner's profile.
                numproductossuario.setText(Html.fromHtml("<u>"+texto_num_productos+"</u>"));
            }

            // A null or empty address falls back to the "location not found" string.
            if (producto.getAddress()!=null && !"".equalsIgnoreCase(producto.getAddress())){
                address.setText(producto.getAddress());
            }else{
                address.setText(R.string.item_ubicacion_no_encontrada);
            }

            nbvistas.setText(new Integer(producto.getNbvistas()).toString());
            nblike.setText(new Integer(producto.getNblike()).toString());

            // Each caducado value has its own banner: 1 shows capa_asignado and -1 shows
            // capa_activar. Any other value shows neither.
            if (producto.getCaducado()==1){
                capa_asignado.setVisibility(View.VISIBLE);
            }

            if (producto.getCaducado()==-1){
                capa_activar.setVisibility(View.VISIBLE);
            }

            // A fresh list on each call, so a second call does not add the images a second time.
            ImagesArray = new ArrayList<String>();

            // Each stored file name is appended to the product image base URL.
            if (producto.getImagen1()!=null && !"".equalsIgnoreCase(producto.getImagen1())){
                ImagesArray.add("http://www.app.example/tdg/imagenes/productos/"+producto.getImagen1());
            }
            if (producto.getImagen2()!=null && !"".equalsIgnoreCase(producto.getImagen2())){
                ImagesArray.add("http://www.app.example/tdg/imagenes/productos/"+producto.getImagen2());
            }
            if (producto.getImagen3()!=null && !"".equalsIgnoreCase(producto.getImagen3())){
                ImagesArray.add("http://www.app.example/tdg/imagenes/productos/"+producto.getImagen3());
            }
            if (producto.getImagen4()!=null && !"".equalsIgnoreCase(producto.getImagen4())){
                ImagesArray.add("http://www.app.example/tdg/imagenes/productos/"+producto.getImagen4());
            }
            if (producto.getImagen5()!=null && !"".equalsIgnoreCase(producto.getImagen5())){
                ImagesArray.add("http://www.app.example/tdg/imagenes/productos/"+producto.getImagen5());
            }

            // Must come after the list is built: initImages hides the whole image area when the
            // list is empty.
            initImages();

            // A location of exactly (0,0) is treated as missing. In that case the map centres on
            // the app's default point and zoom with no marker. Any other value centres on the
            // product with the configured zoom and adds a marker.
            if (producto.getLatitud()==0 && producto.getLongitud()==0){
                latitude=IConstants.DEFAULT_LATITUD; longitude=IConstants.DEFAULT_LONGITUD;
                ZOOM_LEVEL_SEARCH_LOCATION_INIT_ITEM=IConstants.DEFAULT_ZOOM;
                initMap(false);
            }else{
                latitude=producto.getLatitud(); longitude=producto.getLongitud();
                ZOOM_LEVEL_SEARCH_LOCATION_INIT_ITEM=IConstants.ZOOM_LEVEL_SEARCH_LOCATION_INIT_ITEM;
                initMap(true);
            }

            // If the menu is not inflated yet, this returns at once, and onCreateOptionsMenu
            // applies the same rules later.
            updateIconsMenu();

            // Button rules: for the owner with caducado 1, both buttons are hidden. For the owner
            // otherwise, only the withdraw button shows. For everyone else, the withdraw button is
            // hidden and the contact button shows with its contact label, unless caducado is 1.
            UserVo current_user = IConstants.getCurrentUser(mycontext);
            if (current_user != null && producto!=null && current_user.getIduser()==producto.getIduser()) {
                if (producto.getCaducado()==1){
                    boton_accion_producto.setVisibility(View.GONE);
                    boton_accion_producto2.setVisibility(View.GONE);
                }else{
                    boton_accion_producto.setVisibility(View.GONE);
                    boton_accion_producto2.setVisibility(View.VISIBLE);
                }
            }else{
                boton_accion_producto2.setVisibility(View.GONE);
                if (producto.getCaducado()==1){
                    boton_accion_producto.setVisibility(View.GONE);
                }else{
                    boton_accion_producto.setVisibility(View.VISIBLE);
                    texto_accion_producto.setText(R.string.action_contactar_item);
                }
            }

            UPDATE_IMAGE_AVATAR();

        }else{
            // The snackbar is anchored on the first child of the content view, the usual root of
            // this layout.
            UtilsService.showMessageSnackRed(((ViewGroup) findViewById(android.R.id.content)).getChildAt(0), mycontext.getResources().getString(R.string.error_snackbar_obteniendo_datos));
        }
    }

    public void getItemFromServer(final long iditem) {
        // Cleared first so that clicks made during the request find no product and do nothing.
        producto = null;
        Thread accionThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The reply "ERROR_NO_ITEM_FOUND", or a reply that does not parse into a product,
                // posts code 2. A parsed product posts code 1. An exception posts nothing, so the
                // screen stays empty with no message.
                try {
                    String response = CommunicationService.ObtainResponseFromURL(mycontext, "http://www.app.example/tdg/servlet/appconnectiontwin?cmd=getitem&iditem=" + iditem, false);
                    if ("ERROR_NO_ITEM_FOUND".equalsIgnoreCase(response)) {
                        Message msg = new Message();
                        msg.arg1 = 2;
                        handler.sendMessage(msg);
                    } else {
                        // The static field is written on this worker thread before the message is
                        // posted. handler then reads it on the main thread once code 1 arrives.
                        producto = CommunicationService.obtainProductoDetails(response);
                        if (producto!=null){
                            Message msg = new Message();
                            msg.arg1 = 1;
                            handler.sendMessage(msg);
                        }else{
                            Message msg = new Message();
                            msg.arg1 = 2;
                            handler.sendMessage(msg);
                        }
                    }
                } catch (Exception e) {

                }
            }
        });
        accionThread.start();
    }

    /**
     * The server withdraws the item. Only an "OK" reply posts code 10. Any other reply, or an
     * exception, is silent.
     */
    public void dardebajaItem(final long iditem) {
        Thread accionThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String response = CommunicationService.ObtainResponseFromURL(mycontext, "http://www.app.example/tdg/servlet/appconnectiontwin?cmd=bajaitem&iditem="+iditem,false);
                    if ("OK".equalsIgnoreCase(response)){
                        Message msg=new Message();
                        msg.arg1=10;
                        handler.sendMessage(msg);
                    }
                }  catch (Exception e){

                }
            }
        });
        accionThread.start();
    }

    /**
     * Only an "OK" reply posts code 20, which makes handler show the deleted toast, broadcast a
     * search refresh and finish.
     */
    public void deleteItem(final long iditem) {
        Thread accionThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String response = CommunicationService.ObtainResponseFromURL(mycontext, "http://www.app.example/tdg/servlet/appconnectiontwin?cmd=deleteitem&iditem="+iditem,false);
                    if ("OK".equalsIgnoreCase(response)){
                        Message msg=new Message();
                        msg.arg1=20;
                        handler.sendMessage(msg);
                    }
                }  catch (Exception e){

                }
            }
        });
        accionThread.start();
    }

    /**
     * Same flow and the same code 20 as deleteItem, but with the command for items that fall below
     * the minimum requirements.
     */
    public void deleteItem_PorNoCumplirMinimos(final long iditem) {
        Thread accionThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String response = CommunicationService.ObtainResponseFromURL(mycontext, "http://www.app.example/tdg/servlet/appconnectiontwin?cmd=deleteitemnominimos&iditem="+iditem,false);
                    if ("OK".equalsIgnoreCase(response)){
                        Message msg=new Message();
                        msg.arg1=20;
                        handler.sendMessage(msg);
                    }
                }  catch (Exception e){

                }
            }
        });
        accionThread.start();
    }

    /**
     * Blocks the item's owner through its item id. An "OK" reply posts code 40.
     */
    public void deleteItem_BLoquearUsuario(final long iditem) {
        Thread accionThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String response = CommunicationService.ObtainResponseFromURL(mycontext, "http://www.app.example/tdg/servlet/appconnectiontwin?cmd=bloquearusuario&iditem="+iditem, false);
                    if ("OK".equalsIgnoreCase(response)){
                        Message msg=new Message();
                        msg.arg1=40;
                        handler.sendMessage(msg);
                    }
                }  catch (Exception e){

                }
            }
        });
        accionThread.start();
    }

    /**
     * On "OK", the item is also marked locally as sent to the server. The favourite toggle checks
     * that mark and does not send the same item twice. Nothing is posted to handler.
     */
    public void setItemAsFavorito(final long iditem) {
        Thread accionThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String response = CommunicationService.ObtainResponseFromURL(mycontext, "http://www.app.example/tdg/servlet/appconnectiontwin?cmd=itemfavorite&iditem="+iditem, false);
                    if ("OK".equalsIgnoreCase(response)){
                        IConstants.setItemAsFavoritoServer(mycontext, iditem);
                    }
                }  catch (Exception e){

                }
            }
        });
        accionThread.start();
    }

    /**
     * The server reply is ignored, and no message or local flag follows.
     */
    public void activarItem(final long iditem) {
        Thread accionThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    CommunicationService.ObtainResponseFromURL(mycontext, "http://www.app.example/tdg/servlet/appconnectiontwin?cmd=activaritem&iditem="+iditem, false);
                }  catch (Exception e){

                }
            }
        });
        accionThread.start();
    }

    /**
     * On "OK", the item is marked locally as reported. The spam menu checks that mark and only
     * shows a toast on a second attempt.
     */
    public void setItemAsSpam(final long iditem) {
        Thread accionThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String response = CommunicationService.ObtainResponseFromURL(mycontext, "http://www.app.example/tdg/servlet/appconnectiontwin?cmd=itemspam&iditem="+iditem, false);
                    if ("OK".equalsIgnoreCase(response)){
                        IConstants.setItemAsSpamServer(mycontext, iditem);
                    }
                }  catch (Exception e){

                }
            }
        });
        accionThread.start();
    }

    /**
     * Created when the activity is constructed on the main thread, so its messages run on the UI
     * thread. arg1 codes: 1 loaded, 2 not found, 10 withdrawn, 20 deleted, 40 owner blocked, 100
     * contact refused. The whole body is in a try block, so a failure while handling a message is
     * swallowed.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                if (msg.arg1 == 1) {
                    // Kept per instance so that onResume can put this product back into the static
                    // field.
                    producto_pantalla = producto;
                    updateItem();
                }

                if (msg.arg1==2) {
                    UtilsService.showMessageSnackRed(((ViewGroup) findViewById(android.R.id.content)).getChildAt(0), mycontext.getResources().getString(R.string.error_item_not_found));
                }

                // The DOSEARCH broadcast lets any registered receiver rerun its search without
                // this item. The screen then closes.
                if (msg.arg1==10){
                    Toast.makeText(mycontext, getResources().getString(R.string.action_dar_baja_item_dado_baja), Toast.LENGTH_LONG).show();
                    try {
                        Intent intent_dosearch = new Intent("com.elrara.DOSEARCH");
                        mycontext.sendBroadcast(intent_dosearch);
                    } catch (Exception e) {

                    }
                    finish();
                }

                // The same close-and-refresh steps as code 10, with the deleted message. Both
                // delete commands post this code.
                if (msg.arg1==20){
                    Toast.makeText(mycontext, getResources().getString(R.string.action_eliminar_item_eliminado), Toast.LENGTH_LONG).show();
                    try {
                        Intent intent_dosearch = new Intent("com.elrara.DOSEARCH");
                        mycontext.sendBroadcast(intent_dosearch);
                    } catch (Exception e) {

                    }
                    finish();
                }

                // The same close-and-refresh steps, with the owner-blocked message.
                if (msg.arg1==40){
                    Toast.makeText(mycontext, getResources().getString(R.string.action_eliminar_usuario_bloquedado), Toast.LENGTH_LONG).show();
                    try {
                        Intent intent_dosearch = new Intent("com.elrara.DOSEARCH");
                        mycontext.sendBroadcast(intent_dosearch);
                    } catch (Exception e) {

                    }
                    finish();
                }

                // The reply text was stored by the contact thread before it posted this code.
                if (msg.arg1==100){
                    MUESTRA_USUARIO_INFO_PROBLEMA_CONTACTAR(TEXTO_NO_PUEDES_CONTACTAR);
                }

            } catch (Exception e) {

            }
        }
    };

    /**
     * Centers the map on the item location, optionally adding a marker
     */
    private void initMap(boolean add_mark) {
        // Precondition: updateItem has already set latitude, longitude and the zoom, because the
        // LatLng constructors unbox the Double fields. The camera jumps straight to that point,
        // with no animation.
        if (mMap != null) {
            if (add_mark) {
                mMap.addMarker(new MarkerOptions()
                        .position(new LatLng(latitude, longitude))
                        .title(getResources().getString(R.string.ubicacion_del_producto)));
            }
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(latitude, longitude), ZOOM_LEVEL_SEARCH_LOCATION_INIT_ITEM));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled cases return true. Unknown ids go to the superclass, which decides the result.
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow behaves like the system back action.
                onBackPressed();
                break;
            case R.id.action_activar:
                // Uses the id from the intent and closes the screen at once, without waiting for
                // the server's reply.
                activarItem(iditem);
                finish();
                break;
            // Opens NewProduct with the product id and closes this screen, so coming back later
            // means reloading the item.
            case R.id.action_editar:
                if (producto!=null){
                    try {
                        Intent editar_producto = new Intent(mycontext, NewProduct.class);
                        Bundle b = new Bundle();
                        b.putLong("iditem", producto.getIdItem());
                        editar_producto.putExtras(b);
                        startActivity(editar_producto);
                        finish();
                    } catch (Exception e) {

                    }
                }
                updateIconsMenu();

                break;
            // AlertDialog.show does not block. This means updateIconsMenu below runs before the
            // user answers. On confirmation, the delete request starts, the screen finishes and a
            // profile refresh is broadcast.
            case R.id.action_eliminar:
                if (producto!=null){
                    new AlertDialog.Builder(this).setMessage(getResources().getString(R.string.action_eliminar_item_info)).setPositiveButton(getResources().getString(R.string.action_eliminar_item_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            deleteItem(producto.getIdItem());
                            finish();
                            try{
                                Intent intent_refresh_user_profile = new Intent("com.elrara.REFRESHUSERPROFILE");
                                mycontext.sendBroadcast(intent_refresh_user_profile);
                            }catch (Exception e){

                            }
                        }
                    }).setNegativeButton(getResources().getString(R.string.action_eliminar_item_nok), null).show();
                }
                updateIconsMenu();
                break;
            case R.id.action_spam:
                // The local "reported" mark decides the path. A new report asks for confirmation
                // and then sends it. An item already reported only shows the spam_off toast.
                if (!IConstants.getIfIsSpamServer(mycontext, iditem)) {
                    new AlertDialog.Builder(this).setMessage(getResources().getString(R.string.action_spam_info)).setPositiveButton(getResources().getString(R.string.action_spam_boton_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Toast.makeText(mycontext, getResources().getString(R.string.action_spam_on), Toast.LENGTH_LONG).show();
                            setItemAsSpam(iditem);
                        }
                    }).setNegativeButton(getResources().getString(R.string.action_spam_boton_cancelar), null).show();
                } else {
                    Toast.makeText(mycontext, getResources().getString(R.string.action_spam_off), Toast.LENGTH_LONG).show();
                }
                updateIconsMenu();
                break;
            // Same confirm, finish and refresh flow as delete, using the command for items below
            // the minimum requirements.
            case R.id.action_producto_no_cumple_minimo:
                if (producto!=null){
                    new AlertDialog.Builder(this).setMessage(getResources().getString(R.string.action_eliminar_item_info_no_minimos)).setPositiveButton(getResources().getString(R.string.action_eliminar_item_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            deleteItem_PorNoCumplirMinimos(producto.getIdItem());
                            finish();
                            try{
                                Intent intent_refresh_user_profile = new Intent("com.elrara.REFRESHUSERPROFILE");
                                mycontext.sendBroadcast(intent_refresh_user_profile);
                            }catch (Exception e){

                            }
                        }
                    }).setNegativeButton(getResources().getString(R.string.action_eliminar_item_nok), null).show();
                }

                updateIconsMenu();

                break;
            // Same flow, but confirmation blocks the owner through deleteItem_BLoquearUsuario.
            case R.id.action_producto_bloquear_usuario:
                if (producto!=null){
                    new AlertDialog.Builder(this).setMessage(getResources().getString(R.string.action_eliminar_bloquear_usuario_info)).setPositiveButton(getResources().getString(R.string.action_eliminar_bloquear_usuario_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            deleteItem_BLoquearUsuario(producto.getIdItem());
                            finish();
                            try{
                                Intent intent_refresh_user_profile = new Intent("com.elrara.REFRESHUSERPROFILE");
                                mycontext.sendBroadcast(intent_refresh_user_profile);
                            }catch (Exception e){

                            }
                        }
                    }).setNegativeButton(getResources().getString(R.string.action_eliminar_bloquear_usuario_nok), null).show();
                }

                updateIconsMenu();

                break;
            case R.id.action_favorito:
                // Adding a favourite marks it locally and sends it to the server only if it has
                // not been sent before. Removing it clears only the local mark; no server call is
                // made.
                if (!IConstants.getIfIsFavorito(mycontext, iditem)) {
                    IConstants.setItemAsFavorito(mycontext, iditem);
                    Toast.makeText(mycontext, getResources().getString(R.string.action_favorito_info), Toast.LENGTH_LONG).show();

                    //MIRAMOS SI YA ESTA PASADO EL ANUNCIO AL SERVER, SI NO LO ENVIAMOS
                    try{
                        if (!IConstants.getIfIsFavoritoServer(mycontext, iditem)){
                            setItemAsFavorito(iditem);
                        }
                    }catch (Exception e){

                    }
                } else {
                    IConstants.removeItemAsFavorito(mycontext, iditem);
                    Toast.makeText(mycontext, getResources().getString(R.string.action_favorito_off), Toast.LENGTH_LONG).show();
                }
                updateIconsMenu();
                break;
            case R.id.action_share:
                // Same chooser-based sharing as the mail button on the page.
                if (producto!=null){
                    String texto_compartir = getResources().getString(R.string.item_comparte_text) + " " + getResources().getString(R.string.item_comparte_link) + producto.getIdItem();
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.item_comparte_subject));
                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, texto_compartir);
                    startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.item_comparte_el_producto)));
                }

                break;
            case R.id.action_otras_opciones:
                if (producto!=null){
                    Intent opciones_admin = new Intent(mycontext, OpcionesAdmin.class);
                    // The id goes in as a long extra directly on the intent.
                    opciones_admin.putExtra("iditem", producto.getIdItem());
                    startActivity(opciones_admin);
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // All eight items are kept in fields so that updateIconsMenu can toggle them later, for
        // example after the product arrives.
        getMenuInflater().inflate(R.menu.menu_item, menu);

        mFavouriteMenuItem= menu.findItem(R.id.action_favorito);
        mActivarMenuItem= menu.findItem(R.id.action_activar);
        mEditarMenuItem= menu.findItem(R.id.action_editar);
        mEliminarMenuItem= menu.findItem(R.id.action_eliminar);
        mEliminarNoCumpleMinimosMenuItem= menu.findItem(R.id.action_producto_no_cumple_minimo);
        mEliminarBloquearUsuario= menu.findItem(R.id.action_producto_bloquear_usuario);
        mSpamMenuItem= menu.findItem(R.id.action_spam);
        mAdminOtrasOpciones= menu.findItem(R.id.action_otras_opciones);

        updateIconsMenu();

        return true;
    }

    public void updateIconsMenu(){
        if (mFavouriteMenuItem == null) return; // el producto puede llegar antes que el menú: onCreateOptionsMenu lo aplica luego
        // Everything is hidden first, and then one rule set turns items on. A logged-in user whose
        // mail matches either admin address sees all eight. The owner sees edit, plus delete when
        // caducado is 1 or -1. Anyone else sees favourite and spam.
        mFavouriteMenuItem.setVisible(false);
        mActivarMenuItem.setVisible(false);
        mEditarMenuItem.setVisible(false);
        mEliminarMenuItem.setVisible(false);
        mEliminarNoCumpleMinimosMenuItem.setVisible(false);
        mEliminarBloquearUsuario.setVisible(false);
        mSpamMenuItem.setVisible(false);
        mAdminOtrasOpciones.setVisible(false);

        UserVo current_user = IConstants.getCurrentUser(mycontext);
        if (current_user != null && current_user.getIsLogged() && ("admin@mail.example".equalsIgnoreCase(current_user.getMail()) || "adminapp@app.example".equalsIgnoreCase(current_user.getMail()))) {
            //Cargar todos los iconos, es un administrador
            mFavouriteMenuItem.setVisible(true);
            mActivarMenuItem.setVisible(true);
            mEditarMenuItem.setVisible(true);
            mEliminarMenuItem.setVisible(true);
            mEliminarNoCumpleMinimosMenuItem.setVisible(true);
            mEliminarBloquearUsuario.setVisible(true);
            mSpamMenuItem.setVisible(true);
            mAdminOtrasOpciones.setVisible(true);
        } else {
            // While producto is still null, a non-admin falls into the visitor branch and sees
            // favourite and spam.
            if (current_user != null && producto!=null && current_user.getIduser()==producto.getIduser()){
                mEditarMenuItem.setVisible(true);
                if (producto.getCaducado() == 1 || producto.getCaducado() == -1){
                    mEliminarMenuItem.setVisible(true);
                }
            }else{
                mFavouriteMenuItem.setVisible(true);
                // The icon reflects the local favourite mark, so a toggle shows up at once through
                // the updateIconsMenu call that follows it.
                if (IConstants.getIfIsFavorito(mycontext, iditem)) {
                    mFavouriteMenuItem.setIcon(R.drawable.abc_btn_rating_star_on_mtrl_alpha);
                } else {
                    mFavouriteMenuItem.setIcon(R.drawable.my_ic_favorito);
                }

                mSpamMenuItem.setVisible(true);
            }
        }
    }
    
    private void initImages() {
        if (ImagesArray!=null && ImagesArray.size()>0) {
            mPager = (ViewPager) findViewById(R.id.pager);
            // The adapter gets the URL list built by updateItem.
            mPager.setAdapter(new SlidingImage_Adapter(ViewProducto.this, ImagesArray));

            CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
            indicator.setViewPager(mPager);

            final float density = getResources().getDisplayMetrics().density;

            //Set circle indicator radius
            indicator.setRadius(3 * density);
            NUM_PAGES = ImagesArray.size();

            // Pager listener over indicator
            indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageSelected(int position) {
                    // Records the selected page index as the user swipes.
                    currentPage = position;
                }

                @Override
                public void onPageScrolled(int pos, float arg1, int arg2) {
                }

                @Override
                public void onPageScrollStateChanged(int pos) {
                }
            });
        }else{
            // With no images, the whole image area is removed from the layout.
            capa_imagenes.setVisibility(View.GONE);
        }
    }

    private void UPDATE_IMAGE_AVATAR(){
        // Only runs for an owner id above 0. The avatar URL is the owner's id plus ".jpg". Both
        // caches are skipped so that a changed avatar shows up. The image is cropped to a circle
        // at 128x128, and the contact icon is shown if loading fails.
        if (producto!=null && producto.getIduser()>0){
            Picasso.with(mycontext)
                    .load("http://www.app.example/tdg/imagenes/avatars/"+producto.getIduser()+".jpg")
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .networkPolicy(NetworkPolicy.NO_CACHE)
                    .transform(new UtilsService.MyCircledTransform())
                    .error(R.drawable.icono_contacto)
                    .resize(128, 128)
                    .noFade()
                    .into(imagenusuario);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Each back press may count toward the store rating prompt. When IConstants reports the
        // threshold, a static flag is raised for other screens to act on. super still handles the
        // key, so the screen closes as usual.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {

            if (IConstants.getIF_SUMAR_PARA_VALORAR_APP_MARKET(mycontext)==true){
                IConstants.aumentaFLAG_VALORAR_APP_MARKET(mycontext);

                if (IConstants.getIF_MOSTRAR_VENTANA_VOTACION(mycontext)){
                    IConstants.FLAG_MOSTRAR_VENTANA_VALORAR_APP_MARKET=true;
                }
            }

        }
        return super.onKeyDown(keyCode, event);
    }

    public void IniciaPublicidadAdmob(){
        try {
            areaAdmob = (LinearLayout) findViewById(R.id.areaAdmob);
            // Hidden until onAdLoaded reports a loaded ad, so no empty space appears.
            areaAdmob.setVisibility(View.GONE);

            adView = (AdView) findViewById(R.id.adView);

            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    ADMOB_onReceiveAd();
                }

                @Override
                public void onAdLeftApplication() {

                }
            });

            // The setting is read as an integer and tested as decimal text. An ad is requested
            // when any digit is 2. For example, 12 gives "12" and loads an ad, while 13 does not.
            Integer configapp = IConstants.getMOSTRAR_PUBLI(mycontext);
            String cont_config_admob = configapp.toString();
            if (cont_config_admob.indexOf("2") >= 0) {
                AdRequest request = new AdRequest.Builder().build();
                adView.loadAd(request);
            } else {
                // The area is already hidden by the code above, so this branch does not change
                // anything visible.
                if (areaAdmob.getVisibility() == View.VISIBLE) {
                    areaAdmob.setVisibility(View.GONE);
                }
            }
        }catch (Exception e){

        }
    }

    public void ADMOB_onReceiveAd(){
        try {
            // Runs from the ad listener once a banner has loaded, and reveals the ad area.
            if (areaAdmob.getVisibility() != View.VISIBLE) {
                areaAdmob.setVisibility(View.VISIBLE);
            }
        }catch (Exception e){

        }
    }

    public void onFailedToReceiveAd(){

    }

    public void MUESTRA_USUARIO_INFO_PROBLEMA_CONTACTAR(String textoin) {
        try {
            // The server reply is split into four named sections: title, text, link title and link
            // text.
            final String mititulo=ChatService.GET_TAG_ENVIO(textoin, "TITULO");
            final String mitexto=ChatService.GET_TAG_ENVIO(textoin, "TEXTO");
            final String mititulo_link=ChatService.GET_TAG_ENVIO(textoin, "TITULO_LINK");
            final String mitexto_link=ChatService.GET_TAG_ENVIO(textoin, "TEXTO_LINK");

            LayoutInflater inflater = (LayoutInflater) mycontext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View layout = inflater.inflate(R.layout.show_problem_contact_chat,null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setView(layout);

            TextView titulo = (TextView) layout.findViewById(R.id.titulo);
            // An empty title hides the title view.
            if ("".equalsIgnoreCase(mititulo)){
                titulo.setVisibility(View.GONE);
            }
            UserVo current_user= IConstants.getCurrentUser(mycontext);
            titulo.setText(mititulo);

            TextView descripcion = (TextView) layout.findViewById(R.id.descripcion);
            descripcion.setText(Html.fromHtml(mitexto));
            // Tapping the text opens a second dialog with the link title and text, but only when
            // the link text is not empty.
            descripcion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!"".equalsIgnoreCase(mitexto_link)){
                        MUESTRA_USUARIO_QUE_ES_USUARIO_ACREDITADO(mititulo_link, mitexto_link);
                    }
                }
            });

            TextView descripcion2 = (TextView) layout.findViewById(R.id.descripcion2);
            descripcion2.setText(Html.fromHtml(getResources().getString(R.string.valorar_market_info_2)));
            // The shared layout's second text and share button are not used for this message, so
            // both are hidden.
            descripcion2.setVisibility(View.GONE);

            Button share_mail = (Button) layout.findViewById(R.id.boton_share);
            share_mail.setVisibility(View.GONE);

            AlertDialog dialog = builder.create();
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.background_alert_dialog_semi_transparent);

            // Only a button or the back key closes the dialog; a tap outside does not.
            dialog.setCanceledOnTouchOutside(false);

            dialog.show();
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            // The width is set after show() to 90% of the screen, and the height wraps the
            // content. For example, a 1080 px screen gives 972 px.
            int dialogWindowWidth = (int) (getResources().getDisplayMetrics().widthPixels * 0.9);
            int dialogWindowHeight = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.width = dialogWindowWidth;
            layoutParams.height = dialogWindowHeight;
            dialog.getWindow().setAttributes(layoutParams);
        }catch (Exception e){

        }
    }

    /**
     * Builds the same dialog layout as the contact-problem dialog from the link title and text. No
     * click listener is set, so it does not chain to any further dialog.
     */
    public void MUESTRA_USUARIO_QUE_ES_USUARIO_ACREDITADO(String titulolink, String textolink) {
        try {
            final String mititulo=titulolink;
            final String mitexto=textolink;

            LayoutInflater inflater = (LayoutInflater) mycontext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View layout = inflater.inflate(R.layout.show_problem_contact_chat,null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setView(layout);

            TextView titulo = (TextView) layout.findViewById(R.id.titulo);
            // As in the first dialog, an empty title hides the title view.
            if ("".equalsIgnoreCase(mititulo)){
                titulo.setVisibility(View.GONE);
            }
            UserVo current_user= IConstants.getCurrentUser(mycontext);
            titulo.setText(mititulo);

            TextView descripcion = (TextView) layout.findViewById(R.id.descripcion);
            descripcion.setText(Html.fromHtml(mitexto));

            TextView descripcion2 = (TextView) layout.findViewById(R.id.descripcion2);
            descripcion2.setText(Html.fromHtml(getResources().getString(R.string.valorar_market_info_2)));
            descripcion2.setVisibility(View.GONE);

            Button share_mail = (Button) layout.findViewById(R.id.boton_share);
            share_mail.setVisibility(View.GONE);

            AlertDialog dialog = builder.create();
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.background_alert_dialog_semi_transparent);

            dialog.setCanceledOnTouchOutside(false);

            dialog.show();
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            // Sized after show() the same way, at 90% of the screen width with the height wrapping
            // the content.
            int dialogWindowWidth = (int) (getResources().getDisplayMetrics().widthPixels * 0.9);
            int dialogWindowHeight = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.width = dialogWindowWidth;
            layoutParams.height = dialogWindowHeight;
            dialog.getWindow().setAttributes(layoutParams);
        }catch (Exception e){

        }
    }




}
