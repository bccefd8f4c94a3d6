/*
 * Shows a user's public profile. The avatar loads at once from the avatar host, while a worker
 * thread fetches the user; the handler then sets the title and fills the two-column product grid
 * on the main thread. Tapping a product opens its detail screen with its id.
 */
package com.elrara;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Perfil público de un usuario: su nombre, su imagen y sus productos activos.
 */
public class Profile extends AppCompatActivity {

	/**
	 * Written by the worker thread and read by updateUser after the handler message.
	 */
	private UserVo user = null;
	private ArrayList<ProductoVo> items = new ArrayList<ProductoVo>();
	private ItemAdapterLocal mAdapter;
	private Context mycontext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile);
		mycontext = this.getApplication();

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setDisplayShowHomeEnabled(true);
			ab.setTitle("");
		}

		long iduser = getIntent().getLongExtra("iduser", 0);

		// IMAGEN DEL USUARIO
		ImageView imagenusuario = (ImageView) findViewById(R.id.imagenusuario);
		// Both the memory cache and the network cache are skipped, so an avatar replaced under the
		// same URL is fetched again; a failed load shows the contact icon.
		Picasso.with(mycontext).load(IConstants.TDG_HOST_AVATARS + iduser + ".jpg").memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE).transform(new UtilsService.MyCircledTransform()).error(R.drawable.icono_contacto).resize(128, 128).noFade().into(imagenusuario);

		// PRODUCTOS DEL USUARIO
		RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.grid_items);
		// Two products per row.
		mRecyclerView.setLayoutManager(new GridLayoutManager(this, 2));
		mAdapter = new ItemAdapterLocal(mycontext, items);
		mRecyclerView.setAdapter(mAdapter);
		mAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View vista, int pos, long id) {
				Intent ver_producto = new Intent(vista.getContext(), ViewProducto.class);
				Bundle b = new Bundle();
				// The id comes from the items list at the tapped position.
				b.putLong("iditem", items.get(pos).getIdItem());
				ver_producto.putExtras(b);
				startActivity(ver_producto);
			}
		});

		// BIENVENIDA TRAS ENTRAR (una sola vez)
		if (savedInstanceState == null && getIntent().getLongExtra("welcome", 0) == 1L) {
			Toast.makeText(mycontext, R.string.profile_bienvenida, Toast.LENGTH_LONG).show();
		}

		getUserFromServer(iduser);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				if (msg.arg1 == 1) {
					updateUser();
				}
			} catch (Exception e) {
			}
		}
	};

	public void updateUser() {
		// A missing user, or an id of 0 or less, counts as a failed load and shows the red
		// snackbar.
		if (user != null && user.getIduser() > 0) {
			getSupportActionBar().setTitle(user.getNombre());
			mAdapter.actualizaAdapter(user.getItems());
		} else {
			UtilsService.showMessageSnackRed(((ViewGroup) findViewById(android.R.id.content)).getChildAt(0), mycontext.getResources().getString(R.string.error_snackbar_obteniendo_datos));
		}
	}

	public void getUserFromServer(final long iduser) {
		// Cleared first so that a failed request reaches updateUser as null.
		user = null;
		Thread accionThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String response = CommunicationService.ObtainResponseFromURL(mycontext, IConstants.TDG_HOST_SERVICE + IConstants.TDG_URL + "?cmd=" + IConstants.TDG_CMD_GET_USER + "&idcurrentuser=" + iduser, false);
					user = CommunicationService.obtainInfoUser(response, mycontext);
				} catch (Exception e) {
				}
				// Sent even when the request throws, so every call ends in updateUser.
				Message msg = new Message();
				msg.arg1 = 1;
				handler.sendMessage(msg);
			}
		});
		accionThread.start();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			this.onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
