/*
 * Shows a title-less option screen for one image slot of the product held in the static
 * NewProduct.producto, with the slot (1 to 4) chosen by NewProduct.FLAG_IMAGEN_CAMBIAR. The
 * gallery and camera rows only broadcast a request and close. The rotate and delete rows change
 * the shared product directly. Rotation loads the slot's image either through Picasso or from the
 * app's external files directory, turns it 90 degrees with NewProduct.RotateBitmap, and writes it
 * as a JPEG. It then stores the resulting name back in the slot and broadcasts a refresh or an
 * error action before closing.
 */
package com.elrara;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;

public class OpcionesSeleccionarImagen extends Activity {

	/**
	 * This screen, which the Picasso callback still broadcasts from after the click handler
	 * returns.
	 */
	private Context mcontext;
	
	
	/**
	 * Picasso keeps a Target only by weak reference, so this field holds the anonymous target
	 * strongly until the load calls back. Held only in a local variable, it could be collected,
	 * and neither callback would run.
	 */
	Target mTarget;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.opciones_imagen);
		// Set before any listener can fire, because the Picasso callbacks send their broadcasts
		// through it after the click handler has returned.
		mcontext=this;
		LinearLayout seleccionar_galeria=(LinearLayout)findViewById(R.id.seleccionar_galeria);
		LinearLayout seleccionar_camara=(LinearLayout)findViewById(R.id.selecionar_camara);
		LinearLayout girar_imagen=(LinearLayout)findViewById(R.id.girar_imagen);
		LinearLayout eliminar_imagen=(LinearLayout)findViewById(R.id.eliminar_imagen);
		
		// With no product in progress, no listener is attached, so tapping any option row does
		// nothing.
		if (NewProduct.producto!=null){
			// The name stays empty when the flag is outside 1 to 4, for example 5. That hides both
			// the rotate and delete rows below.
			String imagen="";
			if (NewProduct.FLAG_IMAGEN_CAMBIAR==1){
				imagen=NewProduct.producto.getImagen1();			
			}
			if (NewProduct.FLAG_IMAGEN_CAMBIAR==2){
				imagen=NewProduct.producto.getImagen2();			
			}
			if (NewProduct.FLAG_IMAGEN_CAMBIAR==3){
				imagen=NewProduct.producto.getImagen3();			
			}
			if (NewProduct.FLAG_IMAGEN_CAMBIAR==4){
				imagen=NewProduct.producto.getImagen4();			
			}
	
			seleccionar_galeria.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {								
						// The activity does not pick a picture itself; the work is left to
						// whatever receives this action. A failed broadcast is swallowed and the
						// screen still closes.
						Intent intent_select_galeria = new Intent("com.elrara.SELECT_GALERIA");							
						OpcionesSeleccionarImagen.this.sendBroadcast(intent_select_galeria);
					} catch (Exception e) {
										
					}
					
					OpcionesSeleccionarImagen.this.finish();
					
				}
			});
			seleccionar_camara.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {								
						Intent intent_select_camara = new Intent("com.elrara.SELECT_CAMARA");							
						OpcionesSeleccionarImagen.this.sendBroadcast(intent_select_camara);
					} catch (Exception e) {
										
					}
					OpcionesSeleccionarImagen.this.finish();
					
				}
			});
			
			// A null or empty name means the slot holds no picture, so the rotate row is hidden
			// instead of wired.
			if(imagen==null||"".equalsIgnoreCase(imagen)){
				girar_imagen.setVisibility(View.GONE);
			}else
			girar_imagen.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// images prefixed with "web_" live on the server, the rest on local storage
					if (NewProduct.FLAG_IMAGEN_CAMBIAR==1){
						// The match is on "web_" anywhere in the name, not only at its start. The
						// URL loader then strips every occurrence of it.
						if (NewProduct.producto.getImagen1().indexOf("web_")>-1)
							loadImageFromUrlYGira(v.getContext(),1);
						else
							loadImageFromDiscoYGira(v.getContext(),1);
					}
					if (NewProduct.FLAG_IMAGEN_CAMBIAR==2){
						if (NewProduct.producto.getImagen2().indexOf("web_")>-1)
							loadImageFromUrlYGira(v.getContext(),2);
						else
							loadImageFromDiscoYGira(v.getContext(),2);
					}
					if (NewProduct.FLAG_IMAGEN_CAMBIAR==3){
						if (NewProduct.producto.getImagen3().indexOf("web_")>-1)
							loadImageFromUrlYGira(v.getContext(),3);
						else
							loadImageFromDiscoYGira(v.getContext(),3);
					}
					if (NewProduct.FLAG_IMAGEN_CAMBIAR==4){
						if (NewProduct.producto.getImagen4().indexOf("web_")>-1)
							loadImageFromUrlYGira(v.getContext(),4);
						else
							loadImageFromDiscoYGira(v.getContext(),4);
					}
					
				}
			});
			// Same rule as for rotate: an empty slot offers no delete.
			if(imagen==null||"".equalsIgnoreCase(imagen)){
				eliminar_imagen.setVisibility(View.GONE);
			}else
			
			eliminar_imagen.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {		
					// shift the following images down one slot
					if (NewProduct.FLAG_IMAGEN_CAMBIAR==1){
						NewProduct.producto.setImagen1(NewProduct.producto.getImagen2());
						NewProduct.producto.setImagen2(NewProduct.producto.getImagen3());
						NewProduct.producto.setImagen3(NewProduct.producto.getImagen4());
						NewProduct.producto.setImagen4("");					
					}
					if (NewProduct.FLAG_IMAGEN_CAMBIAR==2){
						NewProduct.producto.setImagen2(NewProduct.producto.getImagen3());
						NewProduct.producto.setImagen3(NewProduct.producto.getImagen4());
						NewProduct.producto.setImagen4("");					
					}
					if (NewProduct.FLAG_IMAGEN_CAMBIAR==3){						
						NewProduct.producto.setImagen3(NewProduct.producto.getImagen4());
						NewProduct.producto.setImagen4("");					
					}
					if (NewProduct.FLAG_IMAGEN_CAMBIAR==4){						
						NewProduct.producto.setImagen4("");					
					}

					// Receivers are told the item changed; the product itself was already edited
					// in place above.
					try {								
						Intent intent_update_item = new Intent("com.elrara.UPDATE_ITEM");							
						OpcionesSeleccionarImagen.this.sendBroadcast(intent_update_item);
					} catch (Exception e) {
										
					}
				
									
					OpcionesSeleccionarImagen.this.finish();
					
				}
			});
		
		}
	}
	
	
	/**
	 * Returns as soon as the request is queued; the Target callbacks finish the work later. The
	 * numero_imagen value picks which slot's name is read and which slot receives the new name.
	 */
	void loadImageFromUrlYGira(final Context context,final  int numero_imagen) {
		String nombre_imagen_entrada="";
		if (numero_imagen==1)nombre_imagen_entrada=NewProduct.producto.getImagen1().replace("web_","");
		if (numero_imagen==2)nombre_imagen_entrada=NewProduct.producto.getImagen2().replace("web_","");
		if (numero_imagen==3)nombre_imagen_entrada=NewProduct.producto.getImagen3().replace("web_","");
		if (numero_imagen==4)nombre_imagen_entrada=NewProduct.producto.getImagen4().replace("web_","");
		
		// A final copy is needed so that the anonymous Target can capture it.
		final String nombre_imagen=nombre_imagen_entrada;
				
		mTarget= new Target() {				
				 @Override
				 public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
					 if (bitmap!=null){
						 Bitmap imagen_girada=NewProduct.RotateBitmap(bitmap,90);
						 if (imagen_girada!=null){
							 // rotated copy is saved locally under a new name
							 String nombre_imagen_final=nombre_imagen.replace(".", "0.");
							 // Worked example: "web_foto.jpg" is downloaded as "foto.jpg" and
							 // saved as "foto0.jpg". Every dot gains a 0, so "a.b.jpg" becomes
							 // "a0.b0.jpg". If external storage is unavailable this directory can
							 // be null; building the path then throws inside the try and takes the
							 // error branch.
							 File directoriotdg=getExternalFilesDir(null) ;							
								
							try {
								File file = new File(directoriotdg.getAbsolutePath() + "/"+nombre_imagen_final);

								FileOutputStream out = new FileOutputStream(file);
								imagen_girada.compress(Bitmap.CompressFormat.JPEG, 100, out);
								out.flush();
								out.close();

							} catch (Exception e) {
								// nothing was saved: the slot keeps its image and the error is reported
								mcontext.sendBroadcast(new Intent("com.elrara.REFRESH_ITEM_IMAGES_ERROR"));
								OpcionesSeleccionarImagen.this.finish();
								return;
							}
							// The slot changes only after the file is written. It now holds a
							// local name without "web_", so the next rotation goes through
							// loadImageFromDiscoYGira.
							if (numero_imagen==1)NewProduct.producto.setImagen1(nombre_imagen_final);
							if (numero_imagen==2)NewProduct.producto.setImagen2(nombre_imagen_final);
							if (numero_imagen==3)NewProduct.producto.setImagen3(nombre_imagen_final);
							if (numero_imagen==4)NewProduct.producto.setImagen4(nombre_imagen_final);
							
							try {
		                    	Intent intent_refresh_item_images = new Intent("com.elrara.REFRESH_ITEM_IMAGES");
		                    	mcontext.sendBroadcast(intent_refresh_item_images);
		             } catch (Exception e1) {
		            	
		             }
							OpcionesSeleccionarImagen.this.finish();
						 }else{
							 // RotateBitmap gave no bitmap, so the slot is left as it was.
							 try {
			                    	Intent intent_refresh_item_images = new Intent("com.elrara.REFRESH_ITEM_IMAGES_ERROR");
			                    	mcontext.sendBroadcast(intent_refresh_item_images);
			                    	OpcionesSeleccionarImagen.this.finish();
			             } catch (Exception e1) {
			            	
			             }
						 }
					 }else{
						 try {
		                    	Intent intent_refresh_item_images = new Intent("com.elrara.REFRESH_ITEM_IMAGES_ERROR");
		                    	mcontext.sendBroadcast(intent_refresh_item_images);
		                    	OpcionesSeleccionarImagen.this.finish();
		               } catch (Exception e1) {
		            	   
		                }
					 }
				 }
				 @Override
				 public void onBitmapFailed(Drawable errorDrawable) {
					 try {
                    	Intent intent_refresh_item_images = new Intent("com.elrara.REFRESH_ITEM_IMAGES_ERROR");
                    	mcontext.sendBroadcast(intent_refresh_item_images);
                    	OpcionesSeleccionarImagen.this.finish();
		            } catch (Exception e1) {
		            	
		            }
				 }
				 // Nothing is shown while loading; the screen stays open until a result arrives.
				 @Override
				 public void onPrepareLoad(Drawable placeHolderDrawable) {
					
				 }
		};
		
		 // The request URL is the fixed server folder plus the name with "web_" removed. into()
		 // starts the asynchronous load that ends in mTarget.
		 Picasso.with(context).load("http://www.images.example/tdg/imagenes/productos//"+nombre_imagen).into(mTarget);
	
	
		
	}
	
	/**
	 * Runs synchronously on the calling thread: it decodes, rotates and writes before returning.
	 * The file name does not change, so the rotated image overwrites the original.
	 */
	void loadImageFromDiscoYGira(final Context context,final  int numero_imagen) {
		String nombre_imagen_entrada="";
		if (numero_imagen==1)nombre_imagen_entrada=NewProduct.producto.getImagen1();
		if (numero_imagen==2)nombre_imagen_entrada=NewProduct.producto.getImagen2();
		if (numero_imagen==3)nombre_imagen_entrada=NewProduct.producto.getImagen3();
		if (numero_imagen==4)nombre_imagen_entrada=NewProduct.producto.getImagen4();
		
		
		File directoriotdgfrom=getExternalFilesDir(null) ;	
		BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
	    // decodeFile returns null when the file is missing or cannot be decoded. That case leads
	    // to the error broadcast in the last else.
	    Bitmap imagen_original = BitmapFactory.decodeFile(directoriotdgfrom.getAbsolutePath() + "/"+nombre_imagen_entrada, options);

		 if (imagen_original!=null){
			 Bitmap imagen_girada=NewProduct.RotateBitmap(imagen_original,90);
			 if (imagen_girada!=null){
				 // the rotated image replaces the original file once it is written in full
				 File directoriotdgborrar=getExternalFilesDir(null) ;
				 File fileborrar = new File(directoriotdgborrar.getAbsolutePath() + "/"+nombre_imagen_entrada);
				 
				 String nombre_imagen_final=nombre_imagen_entrada;
				 File directoriotdg=getExternalFilesDir(null) ;							
					
				try {
					// Example: "foto.jpg" is first written as "foto.jpg.tmp". If compressing or
					// writing throws, the original file is still intact. Only after close is the
					// original deleted and the temp file renamed onto its path.
					File file = new File(directoriotdg.getAbsolutePath() + "/"+nombre_imagen_final+".tmp");

					FileOutputStream out = new FileOutputStream(file);
					imagen_girada.compress(Bitmap.CompressFormat.JPEG, 100, out);
					out.flush();
					out.close();
					if (fileborrar.exists ()) fileborrar.delete (); 
					file.renameTo(fileborrar);

				} catch (Exception e) {
					// the original is kept and the error is reported
					mcontext.sendBroadcast(new Intent("com.elrara.REFRESH_ITEM_IMAGES_ERROR"));
					OpcionesSeleccionarImagen.this.finish();
					return;
				}
				// The same name is set back, so the slot value does not change. The refresh
				// broadcast below is what signals that the file content changed.
				if (numero_imagen==1)NewProduct.producto.setImagen1(nombre_imagen_final);
				if (numero_imagen==2)NewProduct.producto.setImagen2(nombre_imagen_final);
				if (numero_imagen==3)NewProduct.producto.setImagen3(nombre_imagen_final);
				if (numero_imagen==4)NewProduct.producto.setImagen4(nombre_imagen_final);
				
				try {
                	Intent intent_refresh_item_images = new Intent("com.elrara.REFRESH_ITEM_IMAGES");
                	mcontext.sendBroadcast(intent_refresh_item_images);
         } catch (Exception e1) {
        	
         }
				OpcionesSeleccionarImagen.this.finish();
			 }else{
				 try {
                	Intent intent_refresh_item_images = new Intent("com.elrara.REFRESH_ITEM_IMAGES_ERROR");
                	mcontext.sendBroadcast(intent_refresh_item_images);
                	OpcionesSeleccionarImagen.this.finish();
         } catch (Exception e1) {
        	 
        
         }
			 }
		 }else{
			 try {
            	Intent intent_refresh_item_images = new Intent("com.elrara.REFRESH_ITEM_IMAGES_ERROR");
            	mcontext.sendBroadcast(intent_refresh_item_images);
            	OpcionesSeleccionarImagen.this.finish();
     } catch (Exception e1) {
    	 
    
     }
		 }
	
	
		
	}
}
