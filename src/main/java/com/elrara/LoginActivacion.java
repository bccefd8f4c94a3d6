/*
 * Shows a fixed account-activation message with two ways out: the enter card opens Login and the
 * resend text opens Recordarpass, and each closes this screen. updateUser acts on the static user
 * field. A positive id saves the user as current, asks the drawer to refresh and opens Profile
 * with a welcome flag. A missing user or an error code shows a red snackbar instead. Intents and
 * resources come from the application context that onCreate keeps in the static mycontext, so
 * updateUser needs onCreate to have run first.
 */
package com.elrara;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class LoginActivacion extends AppCompatActivity {

	private static EditText nombre;
	private static EditText mail;
	private static EditText password;
	
	private static TextView info_datos;
	
	private static TextView volver_a_enviar_alta;
	
	private CardView boton_entrar;		
	private static TextView texto_boton_entrar;
		
	private static ImageView selector_entrar_image;
	private static TextView selector_entrar;
	private static ImageView selector_registrarse_image;
	private static TextView selector_registrarse;

	static RelativeLayout capa_nombre;

	private static Context mycontext;
	
	private static int flag_option_selected = 2;		

	public static UserVo user = null;
	private CheckBox opcion_aceptar_condiciones_generales;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.login_activacion_usuario);

		mycontext = this.getApplication();

		// The keyboard starts hidden, since nothing on this screen asks for typing when it opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		TextView texto_activar_usuario = (TextView) findViewById(R.id.texto_activar_usuario);
		// The string resource holds HTML markup, so Html.fromHtml renders its tags as formatting
		// instead of showing them as text.
		texto_activar_usuario.setText(Html.fromHtml(getResources().getString(R.string.activate_login_info_activate)));

		boton_entrar = (CardView) findViewById(R.id.boton_entrar);
		boton_entrar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(mycontext, Login.class);
				startActivity(i);
				// Finishing here drops the activation screen from the back stack, so pressing back
				// in Login does not come back to it.
				finish();
			}
		});		
		
		TextView volver_a_enviar_alta = (TextView) findViewById(R.id.volver_a_enviar_alta);
		volver_a_enviar_alta.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(mycontext, Recordarpass.class);
				startActivity(i);
				finish();
			}
		});		
		
	}	
		
	/**
	 * Clears the error text only when some is shown; already-empty text is left alone, so setText
	 * runs only when there is something to clear.
	 */
	private static void resetear_errores_acceso(){
		String info_actual = info_datos.getText().toString();
		
		if (info_actual == null){
			info_actual = "";
		}

		if (info_actual.length() > 0){
			info_datos.setText("");
		}
		
	}
	
	/**
	 * Error text is cleared first; the button label is refreshed only while buton_entrar_enabled
	 * is true.
	 */
	private void updateCapas(){		
		
		resetear_errores_acceso();
		
		if ( buton_entrar_enabled ){
			updateBotonEntrar();
		}
		
	}

	private boolean buton_entrar_enabled = true;

	/**
	 * flag_option_selected equal to 1 gives the enter label; any other value, including the
	 * starting 2, gives the register label.
	 */
	private void updateBotonEntrar(){
		
		if (flag_option_selected == 1){
			texto_boton_entrar.setText(R.string.login_boton_entrar);
		} else {
			texto_boton_entrar.setText(R.string.login_boton_registrarse);
		}
	}

		
	public void updateUser(){
		
		if (user == null){
			
			// The snackbar is anchored to the first child of the content frame, the root of the
			// inflated layout.
			UtilsService.showMessageSnackRed(((ViewGroup) findViewById(android.R.id.content)).getChildAt(0), mycontext.getResources().getString(R.string.error_snackbar_obteniendo_datos));

		} else {
		
			// A positive id means the lookup worked; zero or a negative id means the reason is in
			// the error message.
			if (user.getIduser() > 0L) {
	
				// Any coordinates on the user are overwritten with -1.0 before it is saved as the
				// current user.
				user.setLatitud(-1.0);
				user.setLongitud(-1.0);
				
				// Aqui enviamos el usuario obtenido al Objeto statico
				IConstants.setCurrentUser(mycontext, user);

				// Enviamos broadcast para actualizar el usuario en el DRAWER
				try {
					Intent intent_update_drawer = new Intent("com.elrara.DOUPDATE_DRAWER");
					mycontext.sendBroadcast(intent_update_drawer);
				} catch (Exception e){}

				// Enviamos a PROFILE
				Intent ver_usuario = new Intent(mycontext, Profile.class);
				Bundle b = new Bundle();
				b.putLong("iduser", user.getIduser());
				// Marca de bienvenida
				b.putLong("welcome", 1L);
				ver_usuario.putExtras(b);
				this.startActivity(ver_usuario);

				this.finish();
				
			} else {
	
				// Trimming lets a code padded with spaces still match; a null code stays null,
				// equalsIgnoreCase then returns false for each check, and the generic message is
				// kept.
				String error_login = user.getErrorMessage();
				if (error_login != null){
					error_login = error_login.trim();
				} 
				
				String error_mostrar = mycontext.getResources().getString(R.string.error_snackbar_obteniendo_datos);
				
				// The four checks are separate ifs over distinct codes, so at most one replaces
				// the generic text; for example " error_user_password " trims and matches
				// case-insensitively to login_error_user_password.
				if ("ERROR_USER_NOT_FOUND".equalsIgnoreCase(error_login)){
					error_mostrar = mycontext.getResources().getString(R.string.login_error_user_not_found);
				} 

				if ("ERROR_USER_PASSWORD".equalsIgnoreCase(error_login)){
					error_mostrar = mycontext.getResources().getString(R.string.login_error_user_password);
				}
				
				if ("ERROR_PROBLEM_CREATING_USER".equalsIgnoreCase(error_login)){
					error_mostrar = mycontext.getResources().getString(R.string.register_error_creating_user);
				} 

				if ("ERROR_USER_YET_EXISTS".equalsIgnoreCase(error_login)){
					error_mostrar = mycontext.getResources().getString(R.string.register_error_user_yet_exists);
				}
					
				UtilsService.showMessageSnackRed(((ViewGroup) findViewById(android.R.id.content)).getChildAt(0), error_mostrar);
				
			}
		
		}

		
	}

}
