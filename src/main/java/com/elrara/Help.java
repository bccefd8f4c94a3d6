/*
 * Shows the help screen: it installs the layout's toolbar with an up arrow, then fills three
 * TextViews from HTML string resources. The privacy text is also made clickable so that it opens a
 * link from a string resource in an outside app. The up arrow is handled in onOptionsItemSelected
 * as a back press.
 */
package com.elrara;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class Help extends AppCompatActivity {
	private Context myContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		// The click listener below reads the link through this field, so it must be set before the
		// listener is attached.
		myContext = getApplicationContext();
		// iniciamos toolbar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		// The layout may have no toolbar, so getSupportActionBar below can return null and is
		// checked too.
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		// Add back button
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// ponemos el texto a las cajas de texto
		TextView help_quees_texto = (TextView) findViewById(R.id.help_quees_texto);
		// Html.fromHtml turns the markup in the string resource into styled text, so the tags are
		// not shown literally.
		help_quees_texto.setText(Html.fromHtml(getString(R.string.help_quees_texto)));
		TextView help_politica_y_privacidad = (TextView) findViewById(R.id.help_politica_y_privacidad);
		help_politica_y_privacidad.setText(Html.fromHtml(getString(R.string.help_politica_y_privacidad)));
		
		try {
			help_politica_y_privacidad.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The link is read from resources at each click, not once when the screen is
					// built.
					String url = myContext.getResources().getString(R.string.help_politica_y_privacidad_link);
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
				}
			});
		} catch (Exception e) {
		}

		TextView help_condiciones = (TextView) findViewById(R.id.help_condiciones);
		help_condiciones.setText(Html.fromHtml(getString(R.string.help_condiciones)));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean procesado = false;
		switch (item.getItemId()) {
		// The up arrow enabled in onCreate arrives as android.R.id.home and is treated as back;
		// every other item goes to the superclass.
		case android.R.id.home:
			onBackPressed();
			procesado = true;
			break;
		default:
			procesado = super.onOptionsItemSelected(item);
		}
		return procesado;
	}
}
