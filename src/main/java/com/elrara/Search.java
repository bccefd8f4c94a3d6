/*
 * Lets the user pick a place, a distance and a category, and stores them as the current search.
 * Typing asks Google Places autocomplete on a worker thread, and tapping a suggestion fetches that
 * place's address and coordinates. Both answer through the handler, which updates the list or the
 * chosen place on the main thread. Pressing search saves the choice and broadcasts a request to
 * rerun the search before closing.
 */
package com.elrara;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Pantalla de búsqueda por lugar, distancia y categoría.
 */
public class Search extends AppCompatActivity {

	// índice de la tabla de IConstants.getDISTANCIA_BUSQUEDA_TEXTO: 100Km
	public static final int VALOR_PREDETERMINADO_DISTANCIA = 5;

	/**
	 * Category names and their ids, matched index for index; they are built once and kept in
	 * static fields across instances.
	 */
	public static ArrayList<String> arrayCategorias = null;
	public static ArrayList<String> arrayCategoriasID = null;

	private static Context mycontext;

	private EditText direccion;
	private ListView sugerencias;
	private Spinner distancia;
	private Spinner categoria;

	// sugerencias de Places (descripción y place_id) de la última respuesta
	private ArrayList<String> sugerencias_texto = new ArrayList<String>();
	private ArrayList<String> sugerencias_id = new ArrayList<String>();

	// el lugar elegido (o el de la búsqueda actual)
	private String lugar_direccion = "";
	/**
	 * Stays 0 until a place is chosen or a saved search supplies one.
	 */
	private double lugar_latitud = 0;
	private double lugar_longitud = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);

		mycontext = this.getApplication();

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setTitle(getResources().getString(R.string.search_place_buscar));
		}

		direccion = (EditText) findViewById(R.id.search_place_direccion);
		sugerencias = (ListView) findViewById(R.id.search_place_sugerencias);
		distancia = (Spinner) findViewById(R.id.search_place_distancia);
		categoria = (Spinner) findViewById(R.id.search_place_categoria);

		// distancias: la tabla de IConstants.getDISTANCIA_BUSQUEDA_TEXTO (0..10)
		ArrayList<String> distancias = new ArrayList<String>();
		// Eleven entries, 0 to 10, so each spinner position is the stored distance index.
		for (int i = 0; i <= 10; ++i) {
			SearchVo valor = new SearchVo();
			valor.setDistancia(i);
			distancias.add(IConstants.getDISTANCIA_BUSQUEDA_TEXTO(valor, mycontext));
		}
		distancia.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, distancias));

		// categorías "id-nombre", como en MainActivity; la primera opción es "todas" (0)
		if (arrayCategorias == null || arrayCategoriasID == null) {
			String[] myResArray = getResources().getStringArray(R.array.array_categorias);
			arrayCategorias = new ArrayList<String>();
			arrayCategoriasID = new ArrayList<String>();
			for (int i = 0; i < myResArray.length; ++i) {
				arrayCategorias.add(myResArray[i].substring(myResArray[i].indexOf("-") + 1));
				// The text before the first dash is the id; it is kept as a string and parsed when
				// compared.
				arrayCategoriasID.add(myResArray[i].substring(0, myResArray[i].indexOf("-")));
			}
		}
		ArrayList<String> categorias = new ArrayList<String>();
		// The extra "all" entry shifts category positions by one against arrayCategoriasID.
		categorias.add(getResources().getString(R.string.search_place_todas_categorias));
		categorias.addAll(arrayCategorias);
		categoria.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, categorias));

		// la búsqueda actual
		distancia.setSelection(VALOR_PREDETERMINADO_DISTANCIA);
		SearchVo search = IConstants.getCurrentSearch_Or_Order(mycontext);
		if (search != null) {
			lugar_direccion = search.getAddress();
			lugar_latitud = search.getLatitud();
			lugar_longitud = search.getLongitud();
			direccion.setText(lugar_direccion);
			distancia.setSelection(search.getDistancia());
			for (int i = 0; i < arrayCategoriasID.size(); ++i) {
				// For example, if the saved category matches arrayCategoriasID at index 3, spinner
				// position 4 is selected.
				if (search.getCategoria() == Integer.parseInt(arrayCategoriasID.get(i))) {
					categoria.setSelection(i + 1);
				}
			}
		}

		// The adapter holds this list, so the handler refills it in place instead of replacing it.
		sugerencias.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, sugerencias_texto));
		direccion.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s) {
				String texto = s.toString().trim();
				// el texto del lugar recién elegido no vuelve a pedir sugerencias
				if (!texto.equals(lugar_direccion)) {
					doAutocompletar(texto);
				}
			}
		});
		sugerencias.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// The position indexes sugerencias_id, which the handler sets together with
					// the texts shown.
					doDetalles(sugerencias_id.get(position));
				} catch (Exception e) {}
			}
		});

		CardView buscar = (CardView) findViewById(R.id.search_place_buscar);
		buscar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// se guardan lugar, distancia y categoría; el texto y el orden guardados se mantienen
				SearchVo search = IConstants.getCurrentSearch_Or_Order(mycontext);
				if (search == null) {
					search = new SearchVo();
				}
				search.setAddress(lugar_direccion);
				search.setLatitud(lugar_latitud);
				search.setLongitud(lugar_longitud);
				search.setDistancia(distancia.getSelectedItemPosition());
				int posicion = categoria.getSelectedItemPosition();
				// Position 0 means all categories and stores 0; position p stores the id at p - 1.
				search.setCategoria(posicion > 0 ? Integer.parseInt(arrayCategoriasID.get(posicion - 1)) : 0);
				IConstants.setCurrentSearch(mycontext, search);
				// desde aquí cuentan los días para reiniciar la búsqueda
				IConstants.setLastTimeSearch(mycontext);
				try {
					Intent intent_dosearch = new Intent("com.elrara.DOSEARCH");
					mycontext.sendBroadcast(intent_dosearch);
				} catch (Exception e) {}
				finish();
			}
		});
	}

	/** Sugerencias de Google Places para el texto escrito. */
	public void doAutocompletar(final String texto) {
		Thread accionThread = new Thread(new Runnable() {
			public void run() {
				ArrayList<String> textos = new ArrayList<String>();
				ArrayList<String> ids = new ArrayList<String>();
				try {
					// An empty text skips the request but still sends empty lists, which clears
					// the suggestions.
					if (texto.length() > 0) {
						JSONObject respuesta = new JSONObject(ObtainJSONFromURL(IConstants.PLACES_API_BASE + IConstants.TYPE_AUTOCOMPLETE + IConstants.OUT_JSON
								+ "?key=" + IConstants.getAPI_MAPS_KEY_DE_SERVIDOR(mycontext) + "&input=" + URLEncoder.encode(texto, "utf8")));
						JSONArray predicciones = respuesta.getJSONArray("predictions");
						for (int i = 0; i < predicciones.length(); ++i) {
							textos.add(predicciones.getJSONObject(i).getString("description"));
							ids.add(predicciones.getJSONObject(i).getString("place_id"));
						}
					}
				} catch (Exception e) {}
				Message msg = new Message();
				msg.arg1 = 1;
				// The text travels with the result so the handler can drop replies to older input.
				msg.obj = new Object[] {texto, textos, ids};
				handler.sendMessage(msg);
			}
		});
		accionThread.start();
	}

	/** Dirección y coordenadas del lugar elegido (Google Places details). */
	public void doDetalles(final String placeid) {
		Thread accionThread = new Thread(new Runnable() {
			public void run() {
				try {
					JSONObject respuesta = new JSONObject(ObtainJSONFromURL(IConstants.PLACES_API_BASE + IConstants.TYPE_DETAIL + IConstants.OUT_JSON
							+ "?key=" + IConstants.getAPI_MAPS_KEY_DE_SERVIDOR(mycontext) + "&place_id=" + URLEncoder.encode(placeid, "utf8")));
					JSONObject lugar = respuesta.getJSONObject("result");
					JSONObject location = lugar.getJSONObject("geometry").getJSONObject("location");
					Message msg = new Message();
					msg.arg1 = 2;
					// If the request or the parsing throws, nothing is sent and the chosen place
					// stays as it was.
					msg.obj = new Object[] {lugar.getString("formatted_address"), location.getDouble("lat"), location.getDouble("lng")};
					handler.sendMessage(msg);
				} catch (Exception e) {}
			}
		});
		accionThread.start();
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				Object[] datos = (Object[]) msg.obj;
				// sugerencias, si aún responden al texto escrito
				if (msg.arg1 == 1 && datos[0].equals(direccion.getText().toString().trim())) {
					sugerencias_texto.clear();
					sugerencias_texto.addAll((ArrayList<String>) datos[1]);
					// Replaced rather than copied, because only the click listener reads it.
					sugerencias_id = (ArrayList<String>) datos[2];
					((ArrayAdapter) sugerencias.getAdapter()).notifyDataSetChanged();
				}
				// lugar elegido
				if (msg.arg1 == 2) {
					// The place fields are set before setText, so the text watcher sees the chosen
					// text and skips a new request.
					lugar_direccion = (String) datos[0];
					lugar_latitud = (Double) datos[1];
					lugar_longitud = (Double) datos[2];
					direccion.setText(lugar_direccion);
					sugerencias_texto.clear();
					((ArrayAdapter) sugerencias.getAdapter()).notifyDataSetChanged();
				}
			} catch (Exception e) {}
		}
	};

	/** Respuesta JSON (UTF-8) de una URL de Google Places; "" si falla. */
	public static String ObtainJSONFromURL(String urlText) {
		String returned = "";
		try {
			HttpURLConnection urlConnection = (HttpURLConnection) new URL(urlText).openConnection();
			urlConnection.setConnectTimeout(IConstants.MAX_TIMEOUT_CONNECTION);
			urlConnection.setReadTimeout(IConstants.MAX_TIMEOUT_CONNECTION);
			BufferedReader buff = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
			StringBuffer strBuff = new StringBuffer();
			String inputLine;
			// Lines are joined without separators, which does not affect the JSON.
			while ((inputLine = buff.readLine()) != null) {
				strBuff.append(inputLine);
			}
			buff.close();
			returned = strBuff.toString();
		} catch (Exception e) {}
		// Any failure returns "", which makes the callers' JSONObject parsing throw.
		return returned;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			this.onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
