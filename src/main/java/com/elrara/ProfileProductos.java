/*
 * Shows the signed-in user's products in a grid, split into three tabs whose counts and contents
 * come from the user record fetched from the server. onCreate binds the views and starts
 * getUserFromServer on a background thread. The handler brings the result back to the UI thread:
 * message 1 runs updateUser, which calls updateCapaProductos to highlight the selected tab, count
 * the products and filter the list, and that posts message 2 so updateRecycler rebuilds the grid.
 * The loaded user, the filtered list and the selected tab are static, so they outlive a single
 * instance of the screen. Broadcasts either redraw from the cached user or reload it from the
 * server.
 */
package com.elrara;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class ProfileProductos extends AppCompatActivity {

	// PARAMETROS DE USUARIO 
	public static UserVo user = null;
	
	// RECYCLER
	private RecyclerView mRecyclerView;
    /**
     * Holds only the products of the selected tab and is replaced by a new list on each
     * updateCapaProductos call. The adapter and the grid's click listener both map positions back
     * into it.
     */
    private static ArrayList<ProductoVo> items = new ArrayList<ProductoVo>();;
    private ItemAdapterLocal mAdapter;
	
    private RelativeLayout capa_productos_activos;
    private TextView num_productos_activos;
    private TextView productos_activos;
	
    private RelativeLayout capa_productos_activos2;
    private TextView num_productos_activos2;
    private TextView productos_activos2;
    
    private RelativeLayout capa_productos_activos3;
    private TextView num_productos_activos3;
    private TextView productos_activos3;
    
    private TextView capa_no_productos;
    
    private LinearLayout capa_subir_tus_productos;
    
    // FLAG TIPO PRODUCTO
    private static int FLAG_TIPO_PRODUCTO=0;
    
    // NUMERO DE PRODUCTOS ACTIVOS
    private static int NUM_ACTIVOS=0;
    private static int NUM_ENTREGADOS=0;
    private static int NUM_FAVORITOS=0;
    
	private Context mycontext;
	
	private FragmentManager fragmentManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.profile_productos);

		mycontext = this.getApplication();

		// ACTION BAR//INI
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			toolbar.setTitleTextAppearance(mycontext, R.style.textToolbar);
			toolbar.setTitleTextColor(Color.BLUE);
			setSupportActionBar(toolbar);
		}
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setDisplayShowHomeEnabled(true);
			ab.setTitle(this.getResources().getString(R.string.profile_productos_title));
		}

		// INIT SCREEN
		
		// INIT USER DE LA SESION
		UserVo current_user = IConstants.getCurrentUser(mycontext);
		
		// Starts the fetch before the views below are looked up. The result arrives through the
		// handler on the UI thread, which only happens after onCreate has returned, so the view
		// fields are set by then.
		getUserFromServer(current_user.getIduser());
		
		// INIT RECYCLERVIEW
		mRecyclerView = (RecyclerView) findViewById(R.id.grid_items);
		
		capa_productos_activos=(RelativeLayout)findViewById(R.id.capa_productos_activos);
		num_productos_activos=(TextView)findViewById(R.id.num_productos_activos);
		productos_activos=(TextView)findViewById(R.id.productos_activos);
		
		capa_productos_activos.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Tab 1 lists products whose getCaducado() is 0, while tabs 2 and 3 below use 1
				// and 10. Keeping the choice in the static flag lets updateUser redraw the same
				// tab and lets the next opening of the screen start on it.
				FLAG_TIPO_PRODUCTO=1;
				updateCapaProductos(mycontext, FLAG_TIPO_PRODUCTO);
				
			}
		});
		
		capa_productos_activos2=(RelativeLayout)findViewById(R.id.capa_productos_activos2);
		num_productos_activos2=(TextView)findViewById(R.id.num_productos_activos2);
		productos_activos2=(TextView)findViewById(R.id.productos_activos2);
		
		capa_productos_activos2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FLAG_TIPO_PRODUCTO=2;
				updateCapaProductos(mycontext, FLAG_TIPO_PRODUCTO);
				
			}
		});
		
		capa_productos_activos3=(RelativeLayout)findViewById(R.id.capa_productos_activos3);
		num_productos_activos3=(TextView)findViewById(R.id.num_productos_activos3);
		productos_activos3=(TextView)findViewById(R.id.productos_activos3);
		
		capa_productos_activos3.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FLAG_TIPO_PRODUCTO=3;
				updateCapaProductos(mycontext, FLAG_TIPO_PRODUCTO);
				
			}
		});
		
		capa_no_productos=(TextView)findViewById(R.id.capa_no_productos);
		capa_subir_tus_productos=(LinearLayout)findViewById(R.id.capa_subir_tus_productos);
		TextView link_subir_producto=(TextView)findViewById(R.id.capa_info_user_link);
		link_subir_producto.setText(Html.fromHtml(this.getResources().getString(R.string.general_inform_user_to_share_productos_link)));
		// The link and the arrow next to it behave the same way: without a logged-in session they
		// open LoginPre, otherwise they open NewProduct for a new entry.
		link_subir_producto.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				UserVo current_user = IConstants.getCurrentUser(mycontext);

				if (current_user == null
						|| !current_user.getIsLogged()) {
					// ESTAMOS AUNQUE SEAMOS USUARIO NO LOGGUEADOS
					// ABRIMOS LA PANTALLA DE LA PRELOGIN
					Intent i=new Intent(mycontext,LoginPre.class);
					startActivity(i);
				} else {
					// YA ESTAMOS LOGGUEADOS
					// ABRIMOS LA PANTALLA DE REGISTRO DE NUEVO PRODUCTO
					Intent subir_nuevo_producto = new Intent(mycontext,
							NewProduct.class);
					Bundle b = new Bundle();
					// Si es 0 indica que es un nuevo registro, por el
					// contrario indica la id del producto
					// que estamos modificando
					b.putLong("iditem", 0);

					subir_nuevo_producto.putExtras(b);

					startActivity(subir_nuevo_producto);
				}
			}
		});
		
		TextView capa_info_user_link_arrow=(TextView)findViewById(R.id.capa_info_user_link_arrow);
		capa_info_user_link_arrow.setText(Html.fromHtml("&#8680;"));
		// Same behaviour as the link above, so either view starts the upload flow.
		capa_info_user_link_arrow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				UserVo current_user = IConstants.getCurrentUser(mycontext);

				if (current_user == null
						|| !current_user.getIsLogged()) {
					// ESTAMOS AUNQUE SEAMOS USUARIO NO LOGGUEADOS
					// ABRIMOS LA PANTALLA DE LA PRELOGIN
					Intent i=new Intent(mycontext,LoginPre.class);
					startActivity(i);
				} else {
					// YA ESTAMOS LOGGUEADOS
					// ABRIMOS LA PANTALLA DE REGISTRO DE NUEVO PRODUCTO
					Intent subir_nuevo_producto = new Intent(mycontext,
							NewProduct.class);
					Bundle b = new Bundle();
					// Si es 0 indica que es un nuevo registro, por el
					// contrario indica la id del producto
					// que estamos modificando
					b.putLong("iditem", 0);

					subir_nuevo_producto.putExtras(b);

					startActivity(subir_nuevo_producto);
				}
			}
		});
		
		// The flag is only 0 on the first visit in the process; later instances keep the tab
		// chosen before, because the flag is static.
		if(FLAG_TIPO_PRODUCTO==0){
			// SELECCIONAMOS LA CATEGORIA "ACTIVOS"
			FLAG_TIPO_PRODUCTO=1;
		}
		
	}
	
    /**
     * Redraws the tab headers and the list for the given tab, treating 0 as 1, and does nothing
     * while user is null. Example: products with getCaducado() values 0, 0, 1, 10 and 5 give
     * counts 2, 1 and 1. With action 1 the list holds the two products with value 0, and the
     * product with 5 is counted in no tab.
     */
    private void updateCapaProductos(Context context, int action) {
		
		if(user!=null){
			
			int color_activo=Color.parseColor("#444444");
			int color_inactivo=Color.parseColor("#DDDDDD");
			
			if(action==0){
				action=1;
			}
			
			if(action==1){
				num_productos_activos.setTextColor(color_activo);
				productos_activos.setTextColor(color_activo);
				
				num_productos_activos2.setTextColor(color_inactivo);
				productos_activos2.setTextColor(color_inactivo);
				
				num_productos_activos3.setTextColor(color_inactivo);
				productos_activos3.setTextColor(color_inactivo);
			}
			
			if(action==2){
				num_productos_activos.setTextColor(color_inactivo);
				productos_activos.setTextColor(color_inactivo);
				
				num_productos_activos2.setTextColor(color_activo);
				productos_activos2.setTextColor(color_activo);
				
				num_productos_activos3.setTextColor(color_inactivo);
				productos_activos3.setTextColor(color_inactivo);
			}
			
			if(action==3){
				num_productos_activos.setTextColor(color_inactivo);
				productos_activos.setTextColor(color_inactivo);
				
				num_productos_activos2.setTextColor(color_inactivo);
				productos_activos2.setTextColor(color_inactivo);
				
				num_productos_activos3.setTextColor(color_activo);
				productos_activos3.setTextColor(color_activo);
			}
			
			// Rebuilt from scratch on each call, so it never mixes products from a previously
			// selected tab.
			items=new ArrayList<ProductoVo>();
			
			// CONTAMOS LOS PRODUCTOS POR ESTADO Y FILTRAMOS LOS DE LA CATEGORIA SELECCIONADA
			int NUM_ACTIVOS=0;
			int NUM_ENTREGADOS=0;
			int NUM_FAVORITOS=0;
			for(int i=0;i<user.getItems().size();i++){
				ProductoVo producto=user.getItems().get(i);
				if(producto.getCaducado()==0){
					NUM_ACTIVOS++;
					if(action==1){
						items.add(producto);
					}
				}
				
				if(producto.getCaducado()==1){
					NUM_ENTREGADOS++;
					if(action==2){
						items.add(producto);
					}
				}
				
				if(producto.getCaducado()==10){
					NUM_FAVORITOS++;
					if(action==3){
						items.add(producto);
					}
				}
				
			}
			
			num_productos_activos.setText(""+NUM_ACTIVOS);
			num_productos_activos2.setText(""+NUM_ENTREGADOS);
			num_productos_activos3.setText(""+NUM_FAVORITOS);
			
			// The grid is not rebuilt directly here but through message 2, which the handler runs
			// after the current UI work finishes.
			Message msg = new Message();
			msg.arg1 = 2;
			handler.sendMessage(msg);
			
			// An empty tab shows the no-products text and the invitation to upload, and both hide
			// as soon as the tab has at least one product.
			if(items.size()>0){
				capa_no_productos.setVisibility(View.GONE);
				capa_subir_tus_productos.setVisibility(View.GONE);
			}else{
				capa_no_productos.setVisibility(View.VISIBLE);
				capa_subir_tus_productos.setVisibility(View.VISIBLE);
				
			}
		}
		
	}

	/**
	 * Created while the activity is constructed on the UI thread, so its messages run there, and
	 * background threads use it to reach the views. arg1 1 loads the user into the screen, 2
	 * rebuilds the grid, and other values are ignored.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {

				if ((msg.arg1 == 1)) {
					// CARGAMOS LOS DATOS DE USUARIO EN EL SCREEN
					updateUser();
				}
				
				if ((msg.arg1 == 2)) {
					// ACTUALIZAMOS EL RECYCLER EN LA UI
					updateRecycler();
				}
				
	
			} catch (Exception e) {

			}
		}
	};
	
	private void updateRecycler(){
		
		int numberOfColumns=2;
		
		// The orientation is read on each rebuild: two columns in portrait, three in landscape.
		int orientacion=mycontext.getResources().getConfiguration().orientation;
		if(orientacion==Configuration.ORIENTATION_LANDSCAPE){
			// MOSTRAMOS 3 COLUMNAS
			numberOfColumns=3;
		}
		
        // A new layout manager and adapter are set on every call, so each tab switch or reload
        // replaces the whole grid rather than updating it.
        mRecyclerView.setLayoutManager(new GridLayoutManager(this, numberOfColumns));
		
		mAdapter = new ItemAdapterLocal(mycontext,items);
		
		mRecyclerView.setAdapter(mAdapter);
		
		// INIT ONCLICKLISTENER DEL GRID//INI
		mAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> paret, View vista,
					int pos, long arg3) {

				// The clicked position indexes items, the list the adapter was given in this call,
				// and ViewProducto receives that product's id under "iditem".
				Intent ver_producto = new Intent(vista.getContext(),
						ViewProducto.class);
				Bundle b = new Bundle();
				// En este caso "grid" contiene una posicion en el arraylist con una
				// id de producto
				// que se desea visualizar
				b.putLong("iditem",
						items.get(pos).getIdItem());

				ver_producto.putExtras(b);

				startActivity(ver_producto);

			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// INIT RECEIVERS//INI

		try {
			// the registration of an earlier onResume goes first, so each broadcast is received once
			unregisterReceiver(connectionReceiver);
		} catch (Exception e) {

		}

		try {
			// One receiver is registered for both actions so a single onReceive handles them, and
			// the action strings must match the ones it compares against.
			registerReceiver(connectionReceiver, new IntentFilter(
					"com.elrara.UPDATEUSERPROFILE"));
		} catch (Exception e) {

		}

		try {
			registerReceiver(connectionReceiver, new IntentFilter(
					"com.elrara.REFRESHUSERPROFILE"));
		} catch (Exception e) {

		}
		// INIT RECEIVERS//FIN

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			unregisterReceiver(connectionReceiver);
		} catch (Exception e) {

		}
	}
	
	/**
	 * UPDATEUSERPROFILE redraws from the user already held. REFRESHUSERPROFILE fetches it again,
	 * but only when a user is loaded, so a refresh that arrives during a fetch is dropped.
	 */
	BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {

				if (("com.elrara.UPDATEUSERPROFILE")
						.equalsIgnoreCase(intent.getAction())) {
					// DESENCADENADA LA ACCION DE ACTUALIZAR LA INFO DE
					// USUARIO CON LOS DATOS YA OBTENIDOS
					try {
						updateUser();
					} catch (Exception ex) {
					}

				}

				if (("com.elrara.REFRESHUSERPROFILE")
						.equalsIgnoreCase(intent.getAction())) {
					// DESENCADENADA LA ACCION DE ACTUALIZAR LA INFO DE
					// USUARIO DESDE EL SERVIDOR
					if (user != null) {
						getUserFromServer(user.getIduser());
					}
				}

			} catch (Exception e) {
				
			}
		}
	};
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's up arrow acts like the back key.
		switch (item.getItemId()) {

		case android.R.id.home:
			// app icon in action bar clicked; go home
			this.onBackPressed();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}

	}
	
	/**
	 * Runs after a fetch. With a user it redraws the remembered tab; when no user came back it
	 * shows a red snackbar on the first child of the content view.
	 */
	public void updateUser(){
		if(user!=null){

			if(FLAG_TIPO_PRODUCTO==0){
				FLAG_TIPO_PRODUCTO=1;
			}
			
			updateCapaProductos(mycontext, FLAG_TIPO_PRODUCTO);
		}else{
			// GESTIONO EL ERROR AL RECOGER LOS DATOS DE USUARIO
			UtilsService
			.showMessageSnackRed(
					((ViewGroup) findViewById(android.R.id.content))
							.getChildAt(0),
					mycontext
							.getResources()
							.getString(R.string.error_snackbar_obteniendo_datos));
		}
	}
	
	/**
	 * Clears user, then on a new thread requests the user with related data and the value of
	 * IConstants.getFavoritos, parses the reply with obtainInfoUser and posts message 1. If the
	 * request or parsing throws, no message is posted and user stays null.
	 */
	public void getUserFromServer(final long iduser) {
		user = null;

		Thread accionThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {

					String response = CommunicationService
							.ObtainResponseFromURL(
									mycontext,
									"http://www.freestuff.example/app/"
											+ "servlet/appconnectiontwin?cmd=getuser_currentuser"
											+ "&idcurrentuser="
											+ iduser
											+ "&related=true&favorites="+IConstants.getFavoritos(mycontext), false);

					// RECOGEMOS LA INFORMACION DEL USUARIO DESDE EL
					// JSON //INI

					user = CommunicationService.obtainInfoUser(response,
							mycontext);

					// RECOGEMOS LA INFORMACION DEL USUARIO DESDE EL
					// JSON //FIN

					Message msg = new Message();
					msg.arg1 = 1;
					handler.sendMessage(msg);

				} catch (Exception e) {

				}
			}
		});

		accionThread.start();

	}
	
}
