/*
 * Asks the server to send a password reminder to an e-mail address typed by the user. The button
 * first checks the address with Login.CompruebaMailUsuarioCorrecto. Then enviarConsultaServer
 * shows a progress dialog and sends the request on a background thread. The handler maps the reply
 * to a toast and close, a user-not-found snackbar, or a general error snackbar. Pressing back with
 * text in the field asks before leaving.
 */
package com.elrara;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import java.net.URLEncoder;

public class Recordarpass extends AppCompatActivity {

	/**
	 * Application context, which the request thread uses without holding the activity.
	 */
	private static Context mycontext;
	
	static ProgressDialog barProgressDialog;

	private EditText consulta;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.recordarpass);

		mycontext = this.getApplication();

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}

		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setDisplayShowHomeEnabled(true);
			ab.setTitle(this.getResources().getString(R.string.recordarpass_title));
		}
		
		this.getWindow().setSoftInputMode(
			    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		consulta = (EditText) findViewById(R.id.consulta);
        
		CardView boton_accion_producto = (CardView)findViewById(R.id.boton_accion_producto);
		boton_accion_producto.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String comprobar_mail_usuario=Login.CompruebaMailUsuarioCorrecto(consulta.getText().toString(), mycontext);
				// A result containing "[ERROR]" is a rejection, and substring(7) drops the seven
				// characters of that tag, so "[ERROR]Invalid mail" shows as "Invalid mail". This
				// relies on the tag starting the string.
				if(comprobar_mail_usuario.indexOf("[ERROR]")>=0){
					UtilsService
					.showMessageSnackRed(
							((ViewGroup) findViewById(android.R.id.content))
									.getChildAt(0),
							comprobar_mail_usuario.substring(7));
				}else{				
					// NOS CONECTAMOS CON EL SERVIDOR PARA PERDIR EL RECORDATORIO DE LA CLAVE PARA EL USUARIO
					enviarConsultaServer(consulta.getText().toString());
				}
				
			}
		});

	}
	
	/**
	 * The dialog is shown here on the UI thread and dismissed by whichever handler message the
	 * reply produces.
	 */
	public void enviarConsultaServer(final String consulta) {

		
		barProgressDialog = ProgressDialog
				.show(this,
						"",
						this.getResources()
								.getString(R.string.recordarpass_enviando_recordatorio_info),
						true);


		Thread accionThread = new Thread(new Runnable() {
			

			@Override
			public void run() {
				try {

					String s_consulta = URLEncoder.encode(consulta,
							"iso-8859-1");

					String response = CommunicationService
							.ObtainResponseFromURL(
									mycontext, "http://www.freestuff.example/app/"
											+ "servlet/appconnectiontwin?cmd=recordarpass"
											+ "&mail="
											+ s_consulta, false);

					// Replies are compared ignoring case: "OK" maps to message 1,
					// "ERROR_USER_NOT_FOUND" to 3, and any other text to 2.
					if ("OK".equalsIgnoreCase(response)) {
						// TODO BIEN
						Message msg = new Message();
						msg.arg1 = 1;
						handler.sendMessage(msg);
					} else {
						// SI SE PRODUCE ALGUN ERROR
						if ("ERROR_USER_NOT_FOUND".equalsIgnoreCase(response)) {
							Message msg = new Message();
							msg.arg1 = 3;
							handler.sendMessage(msg);
						} else {
							Message msg = new Message();
							msg.arg1 = 2;
							handler.sendMessage(msg);
						}
					}

				} catch (Exception ex) {
					System.out.println("Recordarpass-enviarConsultaServer exception="+ex.getMessage());
				}
				
			}
		});

		accionThread.start();

	}

	/**
	 * Every handled message first dismisses the progress dialog, and only success also closes the
	 * screen.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {

				if ((msg.arg1 == 1)) {
					barProgressDialog.dismiss();
					// PINTO EL MENSAJE DE HAZ RECIBIDO UN RECORDATORIO CON LA
					// CLAVE PARA ACCEDER A TU PERFIL
					Toast.makeText(
							getApplicationContext(),
							Recordarpass.this
									.getResources().getString(R.string.recordarpass_ok),
							Toast.LENGTH_LONG).show();
					finish();
				}
				
				if ((msg.arg1 == 3)) {
					barProgressDialog.dismiss();
					UtilsService
					.showMessageSnackRed(
							((ViewGroup) findViewById(android.R.id.content))
									.getChildAt(0),
							getResources()
									.getString(R.string.login_error_user_not_found));
				}

				if ((msg.arg1 == 2)) {
					barProgressDialog.dismiss();
					// INFORMO QUE SE HA PRODUCIDO UN ERROR
					UtilsService
					.showMessageSnackRed(
							((ViewGroup) findViewById(android.R.id.content))
									.getChildAt(0),
							getResources()
									.getString(R.string.recordarpass_nok));


				}
			} catch (Exception e) {
			}
		}
	};
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case android.R.id.home:
			// app icon in action bar clicked; go home
			this.onBackPressed();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)  {
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	// With an empty field the key goes straight to the default handling. Otherwise a
	    	// dialog asks, and only its positive button calls finish().
	    	if(!"".equalsIgnoreCase(consulta.getText().toString())){
	    	new AlertDialog.Builder(this)
	        .setMessage(this.getResources().getString(R.string.newproduct_info_abandonar))
	        .setPositiveButton(this.getResources().getString(R.string.newproduct_info_abandonar_ok), new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton)
	                {
	                    finish();    
	                }
	            })
	         .setNegativeButton(this.getResources().getString(R.string.newproduct_info_abandonar_nok), null).show();
	    	// The superclass is not called on this path, so the key alone does not leave the
	    	// screen.
	    	return false;
	    	}else{
	    		// NO ESTA INICIADO EL VALOR, POR LO TANTO SALIMOS DIRECTAMENTE
	    		return super.onKeyDown(keyCode, event);
	    	}
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
}
