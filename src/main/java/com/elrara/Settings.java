/*
 * Profile settings screen: it shows the logged-in user's name and mail, two preference controls
 * and a round avatar, and sends changes to the server. Network work runs on plain threads. These
 * threads report back through the handler field by setting arg1 (1 for the profile update, 2 or 3
 * for avatar upload success or failure), so view and dialog changes happen on the main thread. The
 * profile flow runs updateUserPerfil, then updateUserInServer, then updateUser, and passes its
 * result through the static user field. The avatar flow runs from the image click through the
 * gallery picker, onActivityResult, actualizarAvatar and uploadImageUserToServer, and ends in
 * UPDATE_IMAGE_AVATAR.
 */
package com.elrara;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class Settings extends AppCompatActivity {
	private Context mycontext;
	/**
	 * Result of the last profile update. The worker thread in updateUserInServer writes it and
	 * updateUser reads it after the arg1 1 message. Null means no result, and an iduser of 0 marks
	 * a server rejection; being static, it is shared by every instance of this screen.
	 */
	public static UserVo user=null;
	/**
	 * Request code passed to startActivityForResult and checked in onActivityResult to recognise
	 * the picker's reply.
	 */
	private static final int CAPTURE_GALLERY = 1;
	/**
	 * Passed as the size limit to NewProduct.getCorrectlyOrientedImage when scaling the picked
	 * picture.
	 */
	public static final int MAX_SIZE_IMAGES_AVATAR=200;
	/**
	 * JPEG quality, on the 0 to 100 scale of Bitmap.compress, used when saving the avatar file.
	 */
	public static final int QUALITY_RESIZE_IMAGENES_AVATAR=50;
	/**
	 * Shared by both flows: it is shown before a worker thread starts and dismissed by the
	 * handler.
	 */
	ProgressDialog barProgressDialog;
	public ImageView imagen;
	public EditText nombre;
	public EditText mail;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_settings);
		// The application context is kept for preferences and broadcasts, while dialogs are still
		// built from the activity itself.
		mycontext = getApplication();
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
		
		ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
            ab.setTitle(getResources().getString(R.string.setting_title));
        }
		// Keeps the keyboard from opening when the screen first shows.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		nombre = (EditText) findViewById(R.id.nombre);
		mail = (EditText) findViewById(R.id.mail);
		
		// Read once here and captured by the avatar click listener below.
		final UserVo current_user = IConstants.getCurrentUser(mycontext);
		if (current_user.getIsLogged()) {
			nombre.setText(current_user.getNombre());
			mail.setText(current_user.getMail());
		}
		// For a guest both fields act as buttons: every touch is consumed, so the field never
		// takes focus or shows the keyboard, and lifting the finger opens LoginPre.
		if (!current_user.getIsLogged()) {
			nombre.setOnTouchListener(new View.OnTouchListener() {
	            @Override
	            public boolean onTouch(View v, MotionEvent event) {
	                if (MotionEvent.ACTION_UP == event.getAction()) {
	                    Intent registrarse=new Intent(v.getContext(), LoginPre.class);
						startActivity(registrarse);
	                }
	                return true; // Indicate that the TouchEvent has been consumed and should not be passed on to underlying views.
	            }
	        });
			
			mail.setOnTouchListener(new View.OnTouchListener() {
	            @Override
	            public boolean onTouch(View v, MotionEvent event) {
	                if (MotionEvent.ACTION_UP == event.getAction()) {
	                    Intent registrarse=new Intent(v.getContext(), LoginPre.class);
						startActivity(registrarse);
	                }
	                return true; // Indicate that the TouchEvent has been consumed and should not be passed on to underlying views.
	            }
	        });
		}
		
		SwitchCompat switchCompat = (SwitchCompat) findViewById(R.id.notificar_nuevos_productos);
		// Stored as an int flag, 1 for on and 0 for off; any other stored value shows the switch
		// off.
		int avisar_productos=IConstants.getAvisarNuevosProductos(mycontext);
		if (avisar_productos==1) switchCompat.setChecked(true); else  switchCompat.setChecked(false);
		switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    @Override
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    	if (isChecked) IConstants.setAvisarNuevosProductos(mycontext,1); else IConstants.setAvisarNuevosProductos(mycontext,0);
		    }
		});
		
		CheckBox chk_mostrar_productos_buscados = (CheckBox) findViewById(R.id.mostrar_productos_buscados);
		// The preference holds 2 when the box is checked and 1 otherwise; any value other than 2
		// shows it unchecked.
		if (IConstants.getTipoProductosMostrar(mycontext)==2) chk_mostrar_productos_buscados.setChecked(true); else chk_mostrar_productos_buscados.setChecked(false);
		chk_mostrar_productos_buscados.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			  	  if (((CheckBox) v).isChecked()) {
			  		  IConstants.setTipoProductosMostrar(mycontext,2);
			  	  } else { 
			  		  IConstants.setTipoProductosMostrar(mycontext,1);
			  	  }
				// After the preference changes, the com.elrara.DOSEARCH broadcast goes out and the
				// screen closes; broadcast errors are swallowed so finish still runs.
				try {
						Intent intent_dosearch = new Intent("com.elrara.DOSEARCH");
						mycontext.sendBroadcast(intent_dosearch);
				} catch (Exception e) {}
				finish();
			}
		});

		imagen = (ImageView) findViewById(R.id.imagen);
		imagen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Only a logged-in user can pick a new avatar; taps from guests do nothing.
            	if (current_user!=null) {
        			if (current_user.getIsLogged()) {
        				actualizar_icono_from_foto_galeria();
        			}
            	}

            }
        });
		
		// Loads the current avatar once the views are bound; it does nothing for a guest.
		UPDATE_IMAGE_AVATAR();
		
	}
	
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may touch views. arg1 1 ends the profile update. arg1 2 marks a successful avatar
	 * upload: it reloads the picture, shows a toast and broadcasts UPDATEUSERPROFILE. arg1 3 shows
	 * a red snackbar for a failed upload. Each branch dismisses barProgressDialog.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			// Exceptions here, such as from a window already gone, are swallowed.
			try {
				if (msg.arg1==1 ) {
					updateUser();
					barProgressDialog.dismiss();
				}
				
				if (msg.arg1==2 ) {
					UPDATE_IMAGE_AVATAR();
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.setting_actualizando_usuario_ok), Toast.LENGTH_LONG).show();
					barProgressDialog.dismiss();
					try {
						Intent intent_update_user_profile = new Intent("com.elrara.UPDATEUSERPROFILE");
						mycontext.sendBroadcast(intent_update_user_profile);
					} catch (Exception e) {}
				}
				
				if (msg.arg1==3 ) {
					UtilsService.showMessageSnackRed(((ViewGroup) findViewById(android.R.id.content)).getChildAt(0),getResources().getString(R.string.setting_actualizando_usuario_nok));
					barProgressDialog.dismiss();
				}
								
			} catch (Exception e) {
			}

		}
	};

	public  void updateUserPerfil() {

		String u_name="";
		String u_mail="";
		boolean todo_correcto=false;
		String u_texto_capa_info="";
		
		// The validation helpers return either the cleaned value or text containing [ERROR].
		// substring(7) skips the seven characters of that marker, so "[ERROR]Too short" gives "Too
		// short" as the snackbar text.
		String comprobar_nombre_usuario=Login.CompruebaNombreUsuarioCorrecto(nombre.getText().toString(),mycontext);
		if (comprobar_nombre_usuario.indexOf("[ERROR]") >= 0) {
			todo_correcto=false;
			u_texto_capa_info=comprobar_nombre_usuario.substring(7);
		} else {
			u_name=comprobar_nombre_usuario;
			todo_correcto=true;
		}
		
		// The mail is checked only when the name passed, so the snackbar shows just the first
		// failure.
		if (todo_correcto) {
		    String comprobar_mail_usuario=Login.CompruebaMailUsuarioCorrecto(mail.getText().toString(),mycontext);
		    if (comprobar_mail_usuario.indexOf("[ERROR]") >= 0) {
				todo_correcto=false;
				u_texto_capa_info=comprobar_mail_usuario.substring(7);
			} else {
				u_mail=comprobar_mail_usuario;
				todo_correcto=true;
			}
		}
		
		// Only when both checks pass are the cleaned values, not the raw field text, sent to the
		// server.
		if (todo_correcto) {
			updateUserInServer(u_name,u_mail);
		} else {
			UtilsService.showMessageSnackRed(((ViewGroup) findViewById(android.R.id.content)).getChildAt(0),u_texto_capa_info);
		}
				
	}
	
	public  void updateUserInServer(final String name, final String mail) {
		
		// Clears the previous result so updateUser cannot report an older outcome.
		user=null;
		
		// This indeterminate dialog stays up until the handler dismisses it on arg1 1.
		barProgressDialog=ProgressDialog.show(this,"",getResources().getString(R.string.setting_actualizando_usuario),true);
	
		Thread accionThread = new Thread(new Runnable() {
	        public void run() {
	
	        	try {
		        	// Both values are percent-encoded as ISO-8859-1 for the query string, so "José
		        	// Luis" becomes "Jos%E9+Luis".
		        	String s_name=URLEncoder.encode(name, "iso-8859-1");
		        	String s_mail=URLEncoder.encode(mail, "iso-8859-1");
	        	
		        	String response=CommunicationService.ObtainResponseFromURL(mycontext,"http://www.appserver.example/tdg/servlet/appconnectiontwin?cmd=updateusernoaddress&newname="+s_name+"&newmail="+s_mail,false);
		        	// Only a reply equal to OK, ignoring case, counts as success; the stored user
		        	// then gets the new name and mail and is saved back. Any other reply is kept
		        	// as the error text on a UserVo whose iduser is 0.
		        	if ("OK".equalsIgnoreCase(response)) {
		        		user=IConstants.getCurrentUser(mycontext);
		        		user.setNombre(name);
		        		user.setMail(mail);
		        		IConstants.setCurrentUser(mycontext, user);
		        	} else {
		        		user=new UserVo();
		        		user.setIduser(0);
		        		user.setErrorMessage(response);
		        	}
		        
		        	// The message goes out for both outcomes, and updateUser, run on the main
		        	// thread, tells them apart.
		        	Message msg = new Message();
					msg.arg1 = 1;
					handler.sendMessage(msg);
					
	        	} catch (Exception e) {
	        		System.out.println("updateUserPerfil exception="+e.getMessage());
	        	}

	        }
		});

		accionThread.start();	
	}
	
	public void updateUser() {
		// A positive iduser means the server accepted the change. In that case the drawer is told
		// to refresh via DOUPDATE_DRAWER, a toast confirms and the screen closes. Otherwise the
		// generic failure text is shown, replaced by the already-exists text when the reply is
		// ERROR_USER_YET_EXISTS in any letter case.
		if (user!=null) {
			if (user.getIduser()>0) {
				try {
					Intent intent_update_drawer = new Intent("com.elrara.DOUPDATE_DRAWER");
					mycontext.sendBroadcast(intent_update_drawer);
				} catch (Exception e) {}
				
				Toast.makeText(mycontext, getResources().getString(R.string.setting_actualizando_usuario_ok), Toast.LENGTH_LONG).show();
				finish();
			} else	{
				String error_mostrar=mycontext.getResources().getString(R.string.setting_actualizando_usuario_nok);
				String error_login=user.getErrorMessage();
				// Trimmed so surrounding whitespace or line breaks in the reply do not spoil the
				// comparison; a null message stays null and falls back to the generic text.
				if (error_login!=null) error_login=error_login.trim();
				if ("ERROR_USER_YET_EXISTS".equalsIgnoreCase(error_login)) error_mostrar=mycontext.getResources().getString(R.string.register_error_user_yet_exists);
				
				UtilsService.showMessageSnackRed(((ViewGroup) findViewById(android.R.id.content)).getChildAt(0),error_mostrar);
			}
		} else {
			UtilsService.showMessageSnackRed(((ViewGroup) findViewById(android.R.id.content)).getChildAt(0),mycontext.getResources().getString(R.string.setting_actualizando_usuario_nok));
			
		}
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_settings, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled items return true; any other item returns the superclass result.
		boolean returned=true;
        switch (item.getItemId()) {
        case android.R.id.home: {
            // The toolbar up arrow behaves like the back key.
            onBackPressed();
            break;
        }
        case R.id.action_actualizar_usuario: {
        	// Exceptions from validation or from starting the update are swallowed so a menu tap
        	// cannot crash the screen.
        	try {
        		updateUserPerfil();
			} catch (Exception e) {
			}
        	break;
        }
        default: returned=super.onOptionsItemSelected(item); break;
        }

        return returned;
    }
	
	private void actualizar_icono_from_foto_galeria()
    {
        Intent intentgalery = new Intent(Intent.ACTION_GET_CONTENT);
        intentgalery.setType("image/*");
        try {
            startActivityForResult(intentgalery, CAPTURE_GALLERY);
        }
        catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Please install a Image Selector.", Toast.LENGTH_LONG).show();
        }
    }
	
	/**
	 * Runs on the worker thread started by actualizarAvatar, and path_imagen is a file name
	 * relative to the app's external files directory. The file is posted as the multipart part
	 * named image, with the app parameters from IConstants appended to the query string. The
	 * method returns true only when the trimmed reply equals OK ignoring case; a missing file or
	 * any exception returns false.
	 */
	public boolean uploadImageUserToServer(String path_imagen) {
		boolean returned=false;
		try {
			 File directoriotdg = getExternalFilesDir(null);
	         File photoFile= new File(directoriotdg.getAbsolutePath()+"/"+path_imagen);
	         // A missing path or a directory skips the upload and leaves the result false.
	         if (photoFile.isFile()) {
	 			HttpClient client = new DefaultHttpClient();
	  			HttpPost post = new HttpPost("http://www.appserver.example/tdg/servlet/appconnectiontwin?cmd=uploadavatar"+IConstants.getParametersOfAppToSend(mycontext));
	  			MultipartEntity mpEntity = new MultipartEntity();
	  			FileBody imagenFile = new FileBody(photoFile);
	  			mpEntity.addPart("image", imagenFile);
	  			post.setEntity(mpEntity);
	  			HttpResponse response1 = client.execute(post);
	  			HttpEntity resEntity = response1.getEntity();
	  			String resultado_upload=EntityUtils.toString(resEntity);
	  			if (resultado_upload==null) resultado_upload=""; else resultado_upload=resultado_upload.trim();
	  			if ("OK".equalsIgnoreCase(resultado_upload)) returned=true;
	  			client.getConnectionManager().shutdown();
	         }
		} catch (Exception e) {
			
		}			
		return returned;	
	}
	
	@SuppressLint("NewApi")
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {     	
		// Creates the app's external files directory if absent, since the avatar file is written
		// there; getExternalFilesDir returns null when shared storage is unavailable.
		File directoriotdg = getExternalFilesDir(null);
        if (directoriotdg!=null) {
        	if (!directoriotdg.exists()) directoriotdg.mkdirs();
        }	  	

        // Only successful replies to the gallery request that carry data are processed; cancelled
        // picks are ignored.
        if (requestCode == CAPTURE_GALLERY && resultCode == Activity.RESULT_OK && null != data) {       
            try {
            	ArrayList<Uri> array_uri=new ArrayList<Uri>();
            	// A single picked image arrives in getData. When that is null the images are read
            	// from ClipData, and a missing ClipData leaves the list empty so nothing follows.
            	Uri _uri_en_data=data.getData();
            	if (null!=_uri_en_data) {
            		array_uri.add(_uri_en_data);
            	} else {
            		try {
            			ClipData clipData = data.getClipData();
            		    for (int i = 0; i < clipData.getItemCount(); i++) {
            		        ClipData.Item item = clipData.getItemAt(i);
            		        Uri uri = item.getUri();
            		        array_uri.add(uri);
            		    }
            		} catch (Exception e) {
            			
            		}
            	}
            	
            	for (int u=0;u<array_uri.size();u++) {        	            		
            		Uri _uri=array_uri.get(u);
            		String[] filePathColumn = { MediaStore.Images.Media.DATA };
            		Cursor cursor = getContentResolver().query(_uri, filePathColumn, null, null, null);
            		if (cursor != null) {
            			cursor.moveToFirst();
            			cursor.close();
            		}
            		            		
            		// Loads the picture with its orientation corrected and scaled to
            		// MAX_SIZE_IMAGES_AVATAR.
            		Bitmap bitmapToShare=NewProduct.getCorrectlyOrientedImage(mycontext,_uri,MAX_SIZE_IMAGES_AVATAR);
            		
            		// Ahora guardo en Directorio
            		UserVo current_user=IConstants.getCurrentUser(mycontext);
            		if (current_user!=null) {
            			if (current_user.getIsLogged()) {
            				// The file is named after the user id, so user 42 writes 42.jpg; every
            				// selected image reuses that name.
            				String nombre_nuevo_fichero=current_user.getIduser()+".jpg";
            					
            				File file = new File (directoriotdg.getAbsolutePath() + "/" + nombre_nuevo_fichero);
	            			FileOutputStream out = new FileOutputStream(file);
	            				
	            			bitmapToShare.compress(Bitmap.CompressFormat.JPEG, QUALITY_RESIZE_IMAGENES_AVATAR, out);
	            			out.flush();
	   						out.close();
	            				
	            			// The file is checked again before the upload. Only its name is passed
	            			// on, and uploadImageUserToServer resolves it against the same
	            			// directory.
	            			File fichero=new File (directoriotdg.getAbsolutePath() + "/" + nombre_nuevo_fichero);
	            			if (fichero.exists()) {
	            				actualizarAvatar(nombre_nuevo_fichero);
	            			} else {									
								UtilsService.showMessageSnackRed(((ViewGroup) findViewById(android.R.id.content)).getChildAt(0),mycontext.getResources().getString(R.string.newproduct_error_problema_imagen));
	            			}						
            			}
            		}
            		            		            		
            	} // Fin del for            		
            		                                                      
            } catch (Exception e) {
            	// Any failure while reading, scaling or writing the image shows the image-problem
            	// snackbar.
            	UtilsService.showMessageSnackRed(((ViewGroup) findViewById(android.R.id.content)).getChildAt(0),mycontext.getResources().getString(R.string.newproduct_error_problema_imagen));
            }                                       
        } 		
    }
	
	private void UPDATE_IMAGE_AVATAR(){
		//Cargo Datos del Usuario
		UserVo current_user=IConstants.getCurrentUser(mycontext);
		if (current_user!=null) {
   			if (current_user.getIsLogged()) {
   				// Fetches the avatar by user id with the memory and network caches skipped, so a
   				// just-uploaded picture replaces the old one. It is cropped to a circle and sized
   				// 128 by 128, and the contact icon shows if loading fails.
   				Picasso.with(mycontext).load("http://www.appserver.example/tdg/imagenes/avatars/"+current_user.getIduser()+".jpg").memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE).transform(new UtilsService.MyCircledTransform()).error(R.drawable.icono_contacto).resize(128,128).noFade().into(imagen);
			}
		}
	}
	
	/**
	 * Shows a progress dialog, then uploads the named file on a new thread. The thread reports
	 * arg1 2 on success, or 3 on failure or any exception, so the handler can dismiss the dialog.
	 */
	public void actualizarAvatar(final String path_avatar) {
		barProgressDialog=ProgressDialog.show(this,"",getResources().getString(R.string.setting_actualizando_imagen),true);
		
		Thread accionThread = new Thread(new Runnable() {
	        public void run() {
				try {
					boolean resultado_actualizar_avatar=uploadImageUserToServer(path_avatar);
										
					if (resultado_actualizar_avatar) {
						Message msg = new Message();
						msg.arg1 = 2;
						handler.sendMessage(msg);	
					} else {
						Message msg = new Message();
						msg.arg1 = 3;
						handler.sendMessage(msg);	
					}
					
					
				} catch (Exception e) {
					Message msg = new Message();
					msg.arg1 = 3;
					handler.sendMessage(msg);		
				}
        	}
        });
        accionThread.start();
	}
	
}
