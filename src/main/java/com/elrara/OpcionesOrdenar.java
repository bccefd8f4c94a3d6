/*
 * Lets the user pick how results are sorted: by recent, by nearby or by relevance, as orders 0, 1
 * and 2. It highlights the order read from IConstants.getCurrentSearch_Or_Order. A click changes
 * the search from IConstants.getUserSearch and saves it back. It then broadcasts
 * com.elrara.DOSEARCH so receivers run the search again, and closes the screen. Sorting by nearby
 * also needs a stored search with a non-zero coordinate; otherwise a toast explains and the screen
 * stays open.
 */
package com.elrara;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class OpcionesOrdenar extends Activity {
	 
	private static Context mcontext;
	
	private static int FLAG_OPTIONS_ON_CONTEXT = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.opciones_ordenar);
		
		mcontext = this;
		
		final Intent intent = getIntent();
		try {
			// The extra defaults to 0 when absent; it is kept in a static field that nothing else
			// in this class reads.
			FLAG_OPTIONS_ON_CONTEXT = intent.getIntExtra("FLAG_OPTIONS_ON_CONTEXT", 0);
		} catch (Exception e){}
		
		LinearLayout ordenar_recientes = (LinearLayout) findViewById(R.id.ordenar_recientes);
		LinearLayout ordenar_cercanos = (LinearLayout) findViewById(R.id.ordenar_cercanos);
		LinearLayout ordenar_relevancia = (LinearLayout) findViewById(R.id.ordenar_relevancia);

		TextView ordenar_recientes_texto = (TextView) findViewById(R.id.ordenar_recientes_texto);
		TextView ordenar_cercanos_texto = (TextView) findViewById(R.id.ordenar_cercanos_texto);
		TextView ordenar_relevancia_texto = (TextView) findViewById(R.id.ordenar_relevancia_texto);

		// Obtenemos el orden actual
		int opcios_actual = 0;
		// With no stored search the order stays 0, so the recent option is highlighted by default.
		SearchVo search = IConstants.getCurrentSearch_Or_Order(mcontext);
		if (search != null){
			opcios_actual = search.getOrder();		
		}
		
		// An ARGB hex string with full alpha, parsed once for each highlight.
		String color_seleccionado = "#FF8ABA56";
		
		// Pintar seleccionado
		// ordenar_recientes_texto
		if (opcios_actual == 0){
			// Each order is matched to one label; a value outside 0 to 2 highlights none.
			ordenar_recientes_texto.setTextColor(Color.parseColor(color_seleccionado));
		}
		
		// Pintar seleccionado
		// ordenar_cercanos_texto
		if (opcios_actual == 1){
			ordenar_cercanos_texto.setTextColor(Color.parseColor(color_seleccionado));
		}
		
		// Pintar seleccionado
		// ordenar_relevancia_texto
		if (opcios_actual == 2){
			ordenar_relevancia_texto.setTextColor(Color.parseColor(color_seleccionado));
		}
		
		
		// Despues lanzamos la operacion
		ordenar_recientes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
			
				// A missing search is replaced by a new one, so the choice is still saved.
				SearchVo search = IConstants.getUserSearch(mcontext);
				if (search == null){
					search = new SearchVo();
				}
				
				search.setOrder(0);

				IConstants.setUserSearch(mcontext, search);
				
				Intent intent_dosearch = new Intent("com.elrara.DOSEARCH");
				// The broadcast goes out after saving, so receivers that run the search see the
				// new order.
				mcontext.sendBroadcast(intent_dosearch);
			
				OpcionesOrdenar.this.finish();
				
			}
		});
		
		ordenar_cercanos.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
			
				// Si lat y long son 0 no esta disponible.

				SearchVo search = IConstants.getUserSearch(mcontext);
				// Needs an existing search with at least one non-zero coordinate; latitude 40.4
				// with longitude 0.0 passes, while 0.0 and 0.0 or no search at all shows the
				// toast.
				if ((search != null) && (search.getLatitud() != 0.0 || search.getLongitud() != 0.0)){
					// Puede ordenar
					
					search.setOrder(1);
					
					IConstants.setUserSearch(mcontext, search);
					
					Intent intent_dosearch = new Intent("com.elrara.DOSEARCH");
					mcontext.sendBroadcast(intent_dosearch);
				
					OpcionesOrdenar.this.finish();
					
				} else {
					// No puede ordenar
					Toast.makeText(mcontext, OpcionesOrdenar.this.getResources().getString(R.string.ordenar_cercanos_no_disponible), Toast.LENGTH_LONG).show();
					
				}
				
			}
		});
		
		// Same steps as the recent option, but with order 2.
		ordenar_relevancia.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				SearchVo search = IConstants.getUserSearch(mcontext);
				if (search == null){
					search = new SearchVo();
				}
				
				search.setOrder(2);
				
				IConstants.setUserSearch(mcontext, search);
				
				Intent intent_dosearch = new Intent("com.elrara.DOSEARCH");
				mcontext.sendBroadcast(intent_dosearch);
			
				OpcionesOrdenar.this.finish();
				
			}
		});
		
	}

}
