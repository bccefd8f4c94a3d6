package com.elrara;

import android.content.Context;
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
import android.support.v7.app.AppCompatActivity;

import com.squareup.picasso.Transformation;

import java.io.IOException;
import java.io.InputStream;

/**
 * Pantalla para publicar o editar un producto.
 */
public class NewProduct extends AppCompatActivity {

	// producto en edición, compartido con OpcionesSeleccionarImagen
	public static ProductoVo producto = null;
	// hueco de imagen (1 a 4) que se va a cambiar
	public static int FLAG_IMAGEN_CAMBIAR = 0;

	public static Bitmap RotateBitmap(Bitmap source, int angle) {
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}

	// Imagen derecha según su EXIF y reducida a maxSize como mucho
	public static Bitmap getCorrectlyOrientedImage(Context context, Uri uri, int maxSize) throws IOException {
		int orientation = ExifInterface.ORIENTATION_NORMAL;
		InputStream is = context.getContentResolver().openInputStream(uri);
		try {
			orientation = new ExifInterface(is).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		} catch (Exception e) {}
		is.close();

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		is = context.getContentResolver().openInputStream(uri);
		BitmapFactory.decodeStream(is, null, options);
		is.close();
		int sample = 1;
		while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= maxSize) {
			sample *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		is = context.getContentResolver().openInputStream(uri);
		Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
		is.close();
		if (bitmap == null) {
			return null;
		}
		int mayor = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (mayor > maxSize) {
			bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * maxSize / mayor, bitmap.getHeight() * maxSize / mayor, true);
		}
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
			Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
			float radio = Math.min(source.getWidth(), source.getHeight()) / 10f;
			new Canvas(result).drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), radio, radio, paint);
			source.recycle();
			return result;
		}

		@Override
		public String key() {
			return "rounded_corners";
		}
	}
}
