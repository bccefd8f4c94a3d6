/*
 * Lets the user create or edit a product: the form starts from a new product placed at the saved
 * search location, or from the server copy. Images are chosen through a separate screen that
 * answers with broadcasts, then resized, turned upright and saved as local JPEG files. Slot names
 * in producto are either server names with a "web_" prefix or local file names, and drawing,
 * saving and publishing branch on that prefix. Publishing sends the fields first, then uploads
 * each local image; worker threads report back to the main thread through handler codes in arg1.
 */
package com.elrara;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Pantalla para publicar o editar un producto.
 */
public class NewProduct extends AppCompatActivity {

	// producto en edición, compartido con OpcionesSeleccionarImagen
	public static ProductoVo producto = null;
	// hueco de imagen (1 a 4) que se va a cambiar
	public static int FLAG_IMAGEN_CAMBIAR = 0;
	/**
	 * Request codes that tell onActivityResult whether the image came from the gallery or from the
	 * camera.
	 */
	private static final int CAPTURE_GALLERY = 1;
	private static final int CAPTURE_CAMERA = 2;
	/**
	 * Longest side, in pixels, that a picked image is reduced to before being saved.
	 */
	public static final int MAX_SIZE_IMAGES = 800;
	/**
	 * JPEG quality used when each picked image is saved.
	 */
	public static final int QUALITY_RESIZE_IMAGENES = 70;
	/**
	 * Shown while publishing and dismissed by the handler on result codes 3 and 4.
	 */
	static ProgressDialog barProgressDialog;

	private Context mycontext;
	// 0 para un producto nuevo; si no, el producto que se edita
	private long iditem = 0;
	private EditText rfitem, dsitem, otrosdatos;
	private Spinner categoria;
	/**
	 * The four thumbnail views; index i shows image slot i + 1.
	 */
	private ImageView[] imagenes;
	// "id-nombre" de array_categorias
	private String[] categorias;
	// los datos tal como se cargaron, para avisar al salir sin enviar
	private String estado_inicial = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newproduct);
		mycontext = getApplication();

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setDisplayShowHomeEnabled(true);
			ab.setTitle(getResources().getString(R.string.newproduct_title));
		}
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		rfitem = (EditText) findViewById(R.id.rfitem);
		dsitem = (EditText) findViewById(R.id.dsitem);
		otrosdatos = (EditText) findViewById(R.id.otrosdatos);
		categoria = (Spinner) findViewById(R.id.categoria);
		categorias = getResources().getStringArray(R.array.array_categorias);
		ArrayList<String> nombres = new ArrayList<String>();
		for (int i = 0; i < categorias.length; i++) {
			// Each entry is "id-name" and only the text after the first dash is shown, so
			// "3-Books" shows "Books".
			nombres.add(categorias[i].substring(categorias[i].indexOf("-") + 1));
		}
		categoria.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, nombres));

		imagenes = new ImageView[] {(ImageView) findViewById(R.id.imagen1), (ImageView) findViewById(R.id.imagen2),
				(ImageView) findViewById(R.id.imagen3), (ImageView) findViewById(R.id.imagen4)};
		for (int i = 0; i < imagenes.length; i++) {
			// Slots are numbered 1 to 4, one above the array index.
			final int numero = i + 1;
			imagenes[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Taps do nothing while an edited product is still loading, because producto
					// stays null until the server answers.
					if (producto != null) {
						// las imágenes van seguidas: un hueco vacío se llena en el primero libre
						int hueco = numero;
						// Worked example: slot 1 holds an image and slots 2 to 4 are empty.
						// Tapping slot 4 moves to 3 and then to 2, and stops because slot 1 is
						// filled, so the new image goes into slot 2. Tapping a filled slot keeps
						// that slot and replaces its image.
						while (hueco > 1 && "".equals(getImagen(producto, hueco)) && "".equals(getImagen(producto, hueco - 1))) {
							hueco--;
						}
						// Kept in the static field so that onActivityResult knows which slot
						// receives the picked image.
						FLAG_IMAGEN_CAMBIAR = hueco;
						startActivity(new Intent(NewProduct.this, OpcionesSeleccionarImagen.class));
					}
				}
			});
		}

		findViewById(R.id.boton_publicar).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				publicar();
			}
		});

		// The five actions are told apart in receiver; it is registered here and unregistered in
		// onDestroy.
		IntentFilter intentFilter = new IntentFilter("com.elrara.SELECT_GALERIA");
		intentFilter.addAction("com.elrara.SELECT_CAMARA");
		intentFilter.addAction("com.elrara.UPDATE_ITEM");
		intentFilter.addAction("com.elrara.REFRESH_ITEM_IMAGES");
		intentFilter.addAction("com.elrara.REFRESH_ITEM_IMAGES_ERROR");
		registerReceiver(receiver, intentFilter);

		Bundle miBundle = getIntent().getExtras();
		if (miBundle != null) {
			iditem = miBundle.getLong("iditem", 0);
		}
		// A positive id means editing: producto is cleared so taps, picks and publishing do
		// nothing until getItemFromServer delivers the product.
		if (iditem > 0) {
			producto = null;
			getItemFromServer(iditem);
		} else {
			producto = new ProductoVo();
			// el lugar del producto es el de la búsqueda guardada
			SearchVo search = IConstants.getCurrentSearch(mycontext);
			if (search != null) {
				producto.setLatitud(search.getLatitud());
				producto.setLongitud(search.getLongitud());
				producto.setAddress(search.getAddress());
			}
			// Fills the form and records the starting state, so leaving straight away asks
			// nothing.
			updateItem();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Guarded because unregistering a receiver that is not registered throws
			// IllegalArgumentException.
			unregisterReceiver(receiver);
		} catch (Exception e) {}
	}

	// respuestas de OpcionesSeleccionarImagen
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.elrara.SELECT_GALERIA".equals(intent.getAction())) {
				// Gallery choice: any app that can return an image content URI.
				Intent intentgalery = new Intent(Intent.ACTION_GET_CONTENT);
				intentgalery.setType("image/*");
				try {
					startActivityForResult(intentgalery, CAPTURE_GALLERY);
				} catch (Exception e) {}
			} else if ("com.elrara.SELECT_CAMARA".equals(intent.getAction())) {
				try {
					Intent intentcamara = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// The camera app writes the full photo to the fixed file through a
					// FileProvider URI, so onActivityResult reads that file rather than the
					// returned intent.
					intentcamara.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(NewProduct.this, "com.elrara.fileprovider", ficheroCamara()));
					intentcamara.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					startActivityForResult(intentcamara, CAPTURE_CAMERA);
				} catch (Exception e) {}
			} else if ("com.elrara.REFRESH_ITEM_IMAGES_ERROR".equals(intent.getAction())) {
				aviso(R.string.newproduct_error_problema_imagen);
			} else {
				// UPDATE_ITEM y REFRESH_ITEM_IMAGES: los huecos ya están cambiados en producto
				dibujaImagenes();
			}
		}
	};

	private File ficheroCamara() {
		// Fixed scratch file for camera shots; each new shot overwrites it.
		return new File(getExternalFilesDir(null), "camara.jpg");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, or a product that is not loaded yet, leaves everything as it was.
		if (resultCode != Activity.RESULT_OK || producto == null) {
			return;
		}
		Uri uri = null;
		if (requestCode == CAPTURE_GALLERY && data != null) {
			uri = data.getData();
		}
		if (requestCode == CAPTURE_CAMERA) {
			uri = Uri.fromFile(ficheroCamara());
		}
		if (uri == null) {
			return;
		}
		try {
			// derecha y pequeña, guardada como JPEG con un nombre nuevo
			Bitmap bitmap = getCorrectlyOrientedImage(this, uri, MAX_SIZE_IMAGES);
			// Gives a name such as "imagen2_<milliseconds>.jpg", which is new on every save, so an
			// earlier file for the same slot is never overwritten.
			String nombre = "imagen" + FLAG_IMAGEN_CAMBIAR + "_" + System.currentTimeMillis() + ".jpg";
			FileOutputStream out = new FileOutputStream(new File(getExternalFilesDir(null), nombre));
			bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY_RESIZE_IMAGENES, out);
			out.flush();
			out.close();
			// Only the name is stored; publicar uploads the file later because the name has no
			// "web_" prefix.
			setImagen(producto, FLAG_IMAGEN_CAMBIAR, nombre);
			dibujaImagenes();
		} catch (Exception e) {
			aviso(R.string.newproduct_error_problema_imagen);
		}
		// Runs after every result that reaches this point, gallery results included.
		ficheroCamara().delete();
	}

	/**
	 * Runs on the main thread and maps the arg1 codes sent by the worker threads: 1 product
	 * loaded, 2 load failed, 3 published, 4 publish failed.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				if (msg.arg1 == 1) {
					updateItem();
				}
				if (msg.arg1 == 2) {
					aviso(R.string.error_snackbar_obteniendo_datos);
				}
				if (msg.arg1 == 3) {
					barProgressDialog.dismiss();
					try {
						// Asks listeners to rerun the search and reload the user profile before
						// this screen closes.
						mycontext.sendBroadcast(new Intent("com.elrara.DOSEARCH"));
					} catch (Exception e) {}
					try {
						mycontext.sendBroadcast(new Intent("com.elrara.REFRESHUSERPROFILE"));
					} catch (Exception e) {}
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.newproduct_enviado_ok), Toast.LENGTH_LONG).show();
					finish();
				}
				if (msg.arg1 == 4) {
					barProgressDialog.dismiss();
					aviso(R.string.newproduct_error_enviando);
				}
			} catch (Exception e) {}
		}
	};

	private void aviso(int texto) {
		// The snackbar is anchored on the first child of the content view, which is the root of
		// this layout.
		UtilsService.showMessageSnackRed(((ViewGroup) findViewById(android.R.id.content)).getChildAt(0), getResources().getString(texto));
	}

	// el producto a editar; sus imágenes están en el servidor: prefijo "web_"
	public void getItemFromServer(final long iditem) {
		Thread accionThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// If the request or the parsing throws, no message is sent and the form stays
					// empty.
					String response = CommunicationService.ObtainResponseFromURL(mycontext, IConstants.TDG_HOST_SERVICE + IConstants.TDG_URL + "?cmd=" + IConstants.TDG_CMD_GET_ITEM + "&iditem=" + iditem, false);
					ProductoVo leido = CommunicationService.obtainProductoDetails(response);
					Message msg = new Message();
					msg.arg1 = 2;
					if (leido != null) {
						// Every non-empty server name gets the prefix, so "abc.jpg" becomes
						// "web_abc.jpg"; dibujaImagenes and publicar use it to tell server images
						// from local files.
						for (int i = 1; i <= 4; i++) {
							if (!"".equals(getImagen(leido, i))) {
								setImagen(leido, i, "web_" + getImagen(leido, i));
							}
						}
						// Assigned on the worker thread before the message is sent, so updateItem
						// on the main thread finds it set.
						producto = leido;
						msg.arg1 = 1;
					}
					handler.sendMessage(msg);
				} catch (Exception e) {}
			}
		});
		accionThread.start();
	}

	private void updateItem() {
		rfitem.setText(producto.getRfItem());
		dsitem.setText(producto.getDsItem());
		otrosdatos.setText(producto.getOtrosdatos());
		// The trailing dash in the test keeps category 3 from matching an entry such as "30-…".
		for (int i = 0; i < categorias.length; i++) {
			if (categorias[i].startsWith(producto.getCategoria() + "-")) {
				categoria.setSelection(i);
			}
		}
		dibujaImagenes();
		// Taken last so the snapshot includes the texts and the selection that were just set.
		estado_inicial = estado();
	}

	private String estado() {
		// Any change to a text, the category or an image name gives a different string, which
		// onBackPressed compares with estado_inicial.
		String estado = rfitem.getText() + "|" + dsitem.getText() + "|" + otrosdatos.getText() + "|" + categoria.getSelectedItemPosition();
		for (int i = 1; i <= 4; i++) {
			estado += "|" + (producto == null ? "" : getImagen(producto, i));
		}
		return estado;
	}

	private void dibujaImagenes() {
		for (int i = 0; i < imagenes.length; i++) {
			String imagen = producto == null ? "" : getImagen(producto, i + 1);
			if ("".equals(imagen)) {
				// An empty slot shows the camera icon as a prompt to add an image.
				imagenes[i].setImageResource(android.R.drawable.ic_menu_camera);
			} else if (imagen.startsWith("web_")) {
				// substring(4) drops "web_" to rebuild the file name on the image host.
				Picasso.with(mycontext).load(IConstants.TDG_HOST_IMAGES + imagen.substring(4)).resize(320, 320).centerCrop()
						.transform(new RoundedCornersTransform()).noFade().into(imagenes[i]);
			} else {
				// un fichero girado conserva su nombre: se vuelve a leer sin caché
				Picasso.with(mycontext).load(new File(getExternalFilesDir(null), imagen)).memoryPolicy(MemoryPolicy.NO_CACHE)
						.resize(320, 320).centerCrop().transform(new RoundedCornersTransform()).noFade().into(imagenes[i]);
			}
		}
	}

	static String getImagen(ProductoVo p, int numero) {
		// Slots outside 1 to 4 and null names both give "", so callers only need to test for the
		// empty string.
		String imagen = "";
		if (numero == 1) imagen = p.getImagen1();
		if (numero == 2) imagen = p.getImagen2();
		if (numero == 3) imagen = p.getImagen3();
		if (numero == 4) imagen = p.getImagen4();
		return imagen == null ? "" : imagen;
	}

	/**
	 * Numbers outside 1 to 4 change nothing.
	 */
	static void setImagen(ProductoVo p, int numero, String imagen) {
		if (numero == 1) p.setImagen1(imagen);
		if (numero == 2) p.setImagen2(imagen);
		if (numero == 3) p.setImagen3(imagen);
		if (numero == 4) p.setImagen4(imagen);
	}

	// newitem con los datos (responde el id del producto) y luego uploadimage por cada foto local
	private void publicar() {
		if (producto == null) {
			return;
		}
		// The title is the only required field; the other texts may be empty.
		if ("".equals(rfitem.getText().toString().trim())) {
			aviso(R.string.newproduct_error_titulo);
			return;
		}
		producto.setRfItem(rfitem.getText().toString().trim());
		producto.setDsItem(dsitem.getText().toString().trim());
		producto.setOtrosdatos(otrosdatos.getText().toString().trim());
		// Spinner positions follow array_categorias, so the id is the text before the dash; for
		// example, "12-…" gives 12.
		String c = categorias[categoria.getSelectedItemPosition()];
		producto.setCategoria(Integer.parseInt(c.substring(0, c.indexOf("-"))));
		barProgressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.newproduct_enviando), true);

		// The worker uses this reference, so a later change to producto does not affect this
		// request.
		final ProductoVo enviar = producto;
		Thread accionThread = new Thread(new Runnable() {
			public void run() {
				Message msg = new Message();
				// Starts as a failure; only a full success turns it into code 3.
				msg.arg1 = 4;
				try {
					// iditem 0 asks for a new product, otherwise the existing one is edited; every
					// text is encoded as ISO-8859-1.
					String url = IConstants.TDG_HOST_SERVICE + IConstants.TDG_URL + "?cmd=" + IConstants.TDG_CMD_NEW_ITEM + "&iditem=" + iditem
							+ "&rfitem=" + URLEncoder.encode(enviar.getRfItem(), "iso-8859-1")
							+ "&dsitem=" + URLEncoder.encode(enviar.getDsItem(), "iso-8859-1")
							+ "&otrosdatos=" + URLEncoder.encode(enviar.getOtrosdatos(), "iso-8859-1")
							+ "&idcategoria=" + enviar.getCategoria() + "&latitud=" + enviar.getLatitud() + "&longitud=" + enviar.getLongitud()
							+ "&address=" + URLEncoder.encode(enviar.getAddress(), "iso-8859-1");
					// las del servidor se conservan por su nombre; las locales se suben después
					for (int i = 1; i <= 4; i++) {
						String imagen = getImagen(enviar, i);
						url += "&imagen" + i + "=" + (imagen.startsWith("web_") ? URLEncoder.encode(imagen.substring(4), "iso-8859-1") : "");
					}
					// The body must be only the product id; anything else throws and leaves code
					// 4.
					long id = Long.parseLong(CommunicationService.ObtainResponseFromURL(mycontext, url, false).trim());
					// si falla una subida, el siguiente intento edita el producto ya creado
					iditem = id;
					boolean todo_correcto = true;
					for (int i = 1; i <= 4; i++) {
						String imagen = getImagen(enviar, i);
						if (!"".equals(imagen) && !imagen.startsWith("web_")) {
							// The upload is called before the && so every local image is tried
							// even after one fails. For example, if slots 1 and 3 are local and
							// slot 1 fails, slot 3 is still sent and the result stays false.
							todo_correcto = uploadImageToServer(id, i, imagen) && todo_correcto;
						}
					}
					if (todo_correcto) {
						msg.arg1 = 3;
					}
				} catch (Exception e) {}
				handler.sendMessage(msg);
			}
		});
		accionThread.start();
	}

	public boolean uploadImageToServer(long id, int numero, String path_imagen) {
		boolean returned = false;
		try {
			// The name is resolved in the external files directory where onActivityResult saved
			// it; a missing file gives false without sending a request.
			File photoFile = new File(getExternalFilesDir(null), path_imagen);
			if (photoFile.isFile()) {
				HttpClient client = new DefaultHttpClient();
				HttpPost post = new HttpPost(IConstants.TDG_HOST_SERVICE + IConstants.TDG_URL + "?cmd=" + IConstants.TDG_CMD_UPDLOAD_IMAGE
						+ "&iditem=" + id + "&numimagen=" + numero + IConstants.getParametersOfAppToSend(mycontext));
				MultipartEntity mpEntity = new MultipartEntity();
				mpEntity.addPart("image", new FileBody(photoFile));
				post.setEntity(mpEntity);
				HttpResponse response = client.execute(post);
				String resultado_upload = EntityUtils.toString(response.getEntity());
				// The upload counts as a success only when the trimmed body is OK, in any letter
				// case.
				if (resultado_upload != null && "OK".equalsIgnoreCase(resultado_upload.trim())) returned = true;
				client.getConnectionManager().shutdown();
			}
		} catch (Exception e) {}
		return returned;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Asks before leaving only when the form differs from the loaded state; while producto is
		// null it leaves at once.
		if (producto != null && !estado_inicial.equals(estado())) {
			new AlertDialog.Builder(this)
					.setMessage(getResources().getString(R.string.newproduct_info_abandonar))
					.setPositiveButton(getResources().getString(R.string.newproduct_info_abandonar_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							NewProduct.this.finish();
						}
					})
					.setNegativeButton(getResources().getString(R.string.newproduct_info_abandonar_nok), null).show();
		} else {
			super.onBackPressed();
		}
	}

	public static Bitmap RotateBitmap(Bitmap source, int angle) {
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		// Rotates about the origin, and createBitmap moves the result back into view, so width and
		// height swap for 90 and 270 degrees.
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}

	// Imagen derecha según su EXIF y reducida a maxSize como mucho
	public static Bitmap getCorrectlyOrientedImage(Context context, Uri uri, int maxSize) throws IOException {
		int orientation = ExifInterface.ORIENTATION_NORMAL;
		// The URI is opened three times because each stream is used up in turn: first for EXIF,
		// then for the bounds, then for the real decode.
		InputStream is = context.getContentResolver().openInputStream(uri);
		try {
			// If the EXIF data cannot be read, the orientation stays normal.
			orientation = new ExifInterface(is).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		} catch (Exception e) {}
		is.close();

		BitmapFactory.Options options = new BitmapFactory.Options();
		// Bounds only: this fills outWidth and outHeight without allocating pixels.
		options.inJustDecodeBounds = true;
		is = context.getContentResolver().openInputStream(uri);
		BitmapFactory.decodeStream(is, null, options);
		is.close();
		int sample = 1;
		// Worked example with maxSize 800 and a 4000x3000 source: 4000/2 = 2000 gives sample 2,
		// 4000/4 = 1000 gives sample 4, and 4000/8 = 500 stops the loop, so the decode is about
		// 1000x750.
		while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= maxSize) {
			sample *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		is = context.getContentResolver().openInputStream(uri);
		Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
		is.close();
		// An undecodable stream gives null to the caller.
		if (bitmap == null) {
			return null;
		}
		int mayor = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (mayor > maxSize) {
			// Continuing the example, the larger side is 1000, so the image becomes 1000*800/1000
			// = 800 by 750*800/1000 = 600, which keeps the aspect ratio.
			bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * maxSize / mayor, bitmap.getHeight() * maxSize / mayor, true);
		}
		// The rotation happens after scaling, so it works on the smaller bitmap; mirrored
		// orientations are left as they are.
		if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
			bitmap = RotateBitmap(bitmap, 90);
		} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
			bitmap = RotateBitmap(bitmap, 180);
		} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
			bitmap = RotateBitmap(bitmap, 270);
		}
		return bitmap;
	}

	// Esquinas redondeadas para las miniaturas de producto
	public static class RoundedCornersTransform implements Transformation {
		@Override
		public Bitmap transform(Bitmap source) {
			// A new ARGB_8888 bitmap, so the cut corners can be transparent.
			Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
			// The radius is one tenth of the shorter side; for the 320x320 thumbnails it is 32.
			float radio = Math.min(source.getWidth(), source.getHeight()) / 10f;
			new Canvas(result).drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), radio, radio, paint);
			// Picasso requires the source to be recycled when a new bitmap is returned.
			source.recycle();
			return result;
		}

		@Override
		public String key() {
			// A constant key that Picasso uses in its cache key; every instance rounds the corners
			// the same way.
			return "rounded_corners";
		}
	}
}
