/*
 * Lists every stored conversation and opens the chosen one. onCreate prepares the toolbar and
 * storage folder, then calls loadNotification, which reads all conversations from TdgDB into the
 * static CONVERSACIONES_USUARIO, shows or hides the empty-list layer, and rebuilds the adapter
 * through setupRecyclerView. The click handlers look up conversations by adapter position in that
 * same static list, so the list and the adapter have to be refreshed together. The
 * "com.elrara.INBOX_UPDATE_CONVERSATION" broadcast triggers a reload while the receiver is
 * registered, from onResume until onDestroy. The static fields are shared state that is set here
 * just before Chat is started.
 */
package com.zallatia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.elrara.IConstants;
import com.elrara.R;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Activity that manages the group of all conversations
 */

public class Inbox extends AppCompatActivity {

    /**
     * Replaced as a whole on every loadNotification and may end up null if the database returns
     * null; the click handlers index it by adapter position, so it must match what the adapter
     * shows.
     */
    public static ArrayList<Notification> CONVERSACIONES_USUARIO = new ArrayList<>();
    public static int FLAG_NUMERO_INICIAL_CHATS_MOSTRAR = 50;
    /**
     * Reset to FLAG_NUMERO_INICIAL_CHATS_MOSTRAR (50) each time a conversation is opened from the
     * list.
     */
    public static int FLAG_NUMERO_ACTUAL_CHATS_MOSTRAR = 50;
    public static boolean FLAG_DESPLAZA_A_POSICION = false;

    public static final DateFormat dateFormatIn = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    public static String CURRENT_MENSAJE_CHAT = "";


    public static boolean isAppInForegroundMode_Chat = false;
    /**
     * Set to the ID of the conversation tapped in the list, just before Chat is started.
     */
    public static long ID_CURRENT_CONVERSATION_CHAT = 0;

    /**
     * Static so that the adapter and each TdgDB created here share one context; onCreate assigns
     * it the Application object, not this activity.
     */
    private static Context mContext;
    private static RecyclerView mRecyclerView;
    private static InboxAdapter mAdapter;
    MenuItem mSilenciarMenuItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inbox);
        mContext = getApplication();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        //Establecemos el numero de opciones que puede realizar el boton Atras
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
            ab.setTitle(getResources().getString(R.string.inbox_title));
        }

		//Estructura de carpetas para almacenamiento de archivos el sistema
        File externo = mContext.getExternalFilesDir(null);
        // getExternalFilesDir can return null when external storage is unavailable; the folder is
        // then simply not created.
        File directoriotwin = externo == null ? null : new File(externo.getAbsolutePath(), IConstants.PATH_APP_DB);
        if (directoriotwin != null) {
            if (!directoriotwin.exists()) {
                directoriotwin.mkdirs();
            }
        }
        new TdgDB(this.getApplicationContext());
        mRecyclerView = (RecyclerView) findViewById(R.id.listado_conversaciones);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);
        if (mRecyclerView != null) {
            setupRecyclerView(mRecyclerView);
        }

        // When the result is not null this rebuilds the adapter a second time, replacing the one
        // set up just above.
        loadNotification();
    }



    /**
     * Method that adds the listeners to the adapter of the conversations
     *
     * @param myRecyclerView view to add the listener
     */
    private void setupRecyclerView(RecyclerView myRecyclerView) {
        try {
            // A fresh adapter is built and attached on every call, so the listeners below are
            // attached again on each reload.
            mAdapter = new InboxAdapter(mContext);
            //Asignamos los listeners
            //Listener del Click
            mAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // Any failure here, such as a position past the end of a list that has
                        // just been reloaded, is swallowed and the tap does nothing.
                        long ID_CONVERSACION = CONVERSACIONES_USUARIO.get(position).getID();
                        ID_CURRENT_CONVERSATION_CHAT = ID_CONVERSACION;
                        // Each newly opened chat starts again from the initial count of 50 instead
                        // of keeping a count enlarged in an earlier chat.
                        FLAG_NUMERO_ACTUAL_CHATS_MOSTRAR = FLAG_NUMERO_INICIAL_CHATS_MOSTRAR;
                        FLAG_DESPLAZA_A_POSICION = false;
                        Intent chat = new Intent(view.getContext(), Chat.class);
                        Bundle b = new Bundle();
                        b.putLong("idconversation", ID_CONVERSACION);
                        chat.putExtras(b);
                        startActivity(chat);
                        // A value above zero is treated as pending unread messages. They are
                        // cleared in the database and the list is reloaded so the counter
                        // disappears; this runs after startActivity, so Chat opens even if the
                        // reset fails.
                        int numero_mensajes_nuevos_antes = CONVERSACIONES_USUARIO.get(position).getEstadoLeido();
                        if (numero_mensajes_nuevos_antes > 0) {
                            TdgDB wendodb = new TdgDB(mContext);
                            wendodb.CHAT_resetearPENDIENTE_LECTURA_CONVERSACION(ID_CONVERSACION);
                            loadNotification();
                        }
                    } catch (Exception e) { }
                }
            });

            //Listener del Click Largo
            mAdapter.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        long ID_CONVERSACION = CONVERSACIONES_USUARIO.get(position).getID();
                        long IDUSER = CONVERSACIONES_USUARIO.get(position).getIduser();
                        // Options open only for a conversation tied to a real user; returning
                        // true consumes the long press, so the chat does not open as well.
                        if (ID_CONVERSACION > 0 && IDUSER > 0) {
                            Intent opciones_conversacion = new Intent(view.getContext(), OpcionesConversacion.class);
                            Bundle b = new Bundle();
                            b.putLong("idconversation", ID_CONVERSACION);
                            opciones_conversacion.putExtras(b);
                            startActivity(opciones_conversacion);
                        }
                    } catch (Exception e) { }
                    return true;
                }
            });

            //Cambiamos el recycler
            myRecyclerView.setAdapter(mAdapter);
        } catch (Exception e) { }
    }



    /**
     * This method adds a broadcastreceiver to the activity that listens some generated events in the app
     */
    @Override
    public void onResume() {
        // Registering again here means broadcasts reach the receiver only while the activity
        // exists, including while it is paused.
        super.onResume();
        // the registration of an earlier onResume goes first, so each broadcast is received once
        try { unregisterReceiver(connectionReceiver); } catch (Exception e) { }
        try {
            //Registramos el broadcastReceiver
            registerReceiver(connectionReceiver, new IntentFilter("com.elrara.INBOX_UPDATE_CONVERSATION"));
        } catch (Exception e) { }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try { unregisterReceiver(connectionReceiver); } catch (Exception e) { }
    }


    /**
     * Method that catches all broadcast events and do specific actions according to the event
     */
    BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if ("com.elrara.INBOX_UPDATE_CONVERSATION".equalsIgnoreCase(intent.getAction())) {
                    //Recargamos todas las conversaciones
                    loadNotification();
                }
            } catch (Exception e) { }
        }
    };


    /**
     * Method that update the conversations in the Inbox adapter
     */
    public void loadNotification() {
        // A new TdgDB is created on each reload, not kept in a field.
        TdgDB twindb = new TdgDB(mContext);
        //Recuperamos la informacion de las conversaciones
        CONVERSACIONES_USUARIO = twindb.CHAT_recuperaTodasLasConversaciones();

        // A null result shows the empty-list layer and leaves the current adapter attached.
        if (CONVERSACIONES_USUARIO != null) {
            LinearLayout inbox_capa_no_productos_encontrados = (LinearLayout) findViewById(R.id.inbox_capa_no_productos_encontrados);
            // Example: with 0 conversations the layer is VISIBLE; with 3 it is GONE and the list
            // is rebuilt.
            if (CONVERSACIONES_USUARIO.size() > 0) {
                inbox_capa_no_productos_encontrados.setVisibility(View.GONE);
            } else {
                inbox_capa_no_productos_encontrados.setVisibility(View.VISIBLE);
            }
            if (mRecyclerView != null) {
                setupRecyclerView(mRecyclerView);
            }
        } else {
            LinearLayout inbox_capa_no_productos_encontrados = (LinearLayout) findViewById(R.id.inbox_capa_no_productos_encontrados);
            inbox_capa_no_productos_encontrados.setVisibility(View.VISIBLE);
        }
    }


    /*
    *Generacion de las opciones del ActionBar
    */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_chat_inbox, menu);
        mSilenciarMenuItem = menu.findItem(R.id.action_inbox_silenciar);
        // Must follow findItem, because updateSILENCIAR writes straight into mSilenciarMenuItem.
        updateSILENCIAR(mContext);
        return true;
    }



    /*
    *Evento de seleccion de una de las opciones del actionBar
    */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:

                onBackPressed();

                return true;
            case R.id.action_inbox_silenciar:
                try {
                    // Toggles the stored flag: 0 becomes 1, and any other value becomes 0.
                    if (IConstants.getFLAG_SILENCIAR_CONVERSACIONES(mContext) == 0) {
                        IConstants.setFLAG_SILENCIAR_CONVERSACIONES(mContext, 1);
                    } else {
                        IConstants.setFLAG_SILENCIAR_CONVERSACIONES(mContext, 0);
                    }
                    // The menu title is updated first, then the list is rebuilt from the database
                    // with the new flag in place.
                    updateSILENCIAR(mContext);
                    loadNotification();
                } catch (Exception e) { }
                return true;
        }

        // Items not handled above, such as those of the parent class, are passed on to the default
        // handling.
        return super.onOptionsItemSelected(item);
    }


    /**
     * Sets the menu title to the action that is available: "silence" while the flag is 0,
     * otherwise "unsilence". It relies on onCreateOptionsMenu having already assigned
     * mSilenciarMenuItem.
     */
    public void updateSILENCIAR(Context context) {
        if (IConstants.getFLAG_SILENCIAR_CONVERSACIONES(context) == 0) {
            mSilenciarMenuItem.setTitle(R.string.chat_action_silenciar);
        } else {
            mSilenciarMenuItem.setTitle(R.string.chat_action_dessilenciar);
        }
    }


}
