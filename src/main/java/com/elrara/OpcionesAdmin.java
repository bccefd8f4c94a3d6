/*
 * Gives an admin five options, each of which reports the item as not valid with a reason type from
 * 1 to 5. A click stores a title string and makes a server request on a background thread. The
 * thread posts a message to the main-thread handler, which shows the title and response in a toast
 * and closes the screen. The item id comes from the launching intent and is 0 when absent.
 */
package com.elrara;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

public class OpcionesAdmin extends Activity {
	
	private static Context mcontext;
	 
	private long iditem = 0L;

	String FLAG_TIPO_MENSAJE = "";

	String FLAG_RESPONSE = "";

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.opciones_admin);
		
		mcontext = this;
		
		iditem = 0L;
		// Obtenemos el id del producto
		Bundle b = this.getIntent().getExtras();
		if (b != null){
			// Missing extras or a missing key both leave 0, and that 0 is still sent in the
			// request.
			iditem = b.getLong("iditem", 0);
		}
			
		LinearLayout admin1 = (LinearLayout) findViewById(R.id.admin1);
		admin1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The title is stored before the request starts, so the handler can show it next
				// to the response.
				FLAG_TIPO_MENSAJE = OpcionesAdmin.this.getResources().getString(R.string.anuncio_novalido_1_title);
				enviarMensajeProductoNoValido(iditem, 1);
			}
		});		

		LinearLayout admin2 = (LinearLayout) findViewById(R.id.admin2);
		admin2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				FLAG_TIPO_MENSAJE = OpcionesAdmin.this.getResources().getString(R.string.anuncio_novalido_2_title);
				enviarMensajeProductoNoValido(iditem, 2);
			}
		});
		
		LinearLayout admin3 = (LinearLayout) findViewById(R.id.admin3);
		admin3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				FLAG_TIPO_MENSAJE = OpcionesAdmin.this.getResources().getString(R.string.anuncio_novalido_3_title);
				enviarMensajeProductoNoValido(iditem, 3);
			}
		});	

		LinearLayout admin4 = (LinearLayout) findViewById(R.id.admin4);
		admin4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				FLAG_TIPO_MENSAJE = OpcionesAdmin.this.getResources().getString(R.string.anuncio_novalido_4_title);
				enviarMensajeProductoNoValido(iditem, 4);
			}
		});	

		LinearLayout admin5 = (LinearLayout) findViewById(R.id.admin5);
		admin5.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				FLAG_TIPO_MENSAJE = OpcionesAdmin.this.getResources().getString(R.string.anuncio_novalido_5_title);
				enviarMensajeProductoNoValido(iditem, 5);
			}
		});	
	}

	/**
	 * The request runs on its own thread because Android does not allow network calls on the main
	 * thread.
	 */
	public void enviarMensajeProductoNoValido(final long iditem, final int type){

		Thread accionThread = new Thread(new Runnable() {
			public void run() {		
				
				// If building or sending the request throws, no message is posted, so no toast
				// appears and the screen stays open.
				try {
					// Enviamos por el ID el mensaje de no valido
					String url = "http://www.app-server.example/tdg/servlet/appconnectiontwin?cmd=adminsendmessage&iditem=" + iditem + "&type=" + type;
						
					// The response is stored in a field before the message is sent, so the handler
					// reads it once it is set.
					FLAG_RESPONSE = CommunicationService.ObtainResponseFromURL(OpcionesAdmin.mcontext, url, false);
					
					Message msg = new Message();
					// The handler acts only on arg1 equal to 10; other values are ignored.
					msg.arg1 = 10;
					handler.sendMessage(msg);	
						
				} catch (Exception e){}
				
			}
		});
		accionThread.start();

	}
	
	/**
	 * The handler is created with the activity on the main thread, so handleMessage runs there,
	 * where the toast and finish can run.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				
				if (msg.arg1 == 10){

					// The toast text is the title, a dash, then the raw server response, for
					// example "title - response".
					Toast.makeText(OpcionesAdmin.mcontext, (FLAG_TIPO_MENSAJE + " - " + FLAG_RESPONSE), Toast.LENGTH_LONG).show();

					OpcionesAdmin.this.finish();

				}
			} catch (Exception e) {

			}
		}
	};
	
	
}
