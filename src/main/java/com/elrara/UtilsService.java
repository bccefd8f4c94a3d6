/*
 * Static screen helpers that share no state: a long red Snackbar for errors, a bitmap scaled to a
 * square toolbar icon sized from screen density, and a Picasso transformation that crops images to
 * a circle.
 */
package com.elrara;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.design.widget.Snackbar;
import android.view.View;

import com.squareup.picasso.Transformation;

/**
 * Utilidades de pantalla comunes: avisos en rojo, iconos de la toolbar y avatares redondos.
 */
public class UtilsService {

	public static void showMessageSnackRed(View view, String texto) {
		try {
			// Any exception while building or showing the Snackbar is swallowed, so the message is
			// silently dropped; a view with no suitable parent is one such case.
			Snackbar snackbar = Snackbar.make(view, texto, Snackbar.LENGTH_LONG);
			snackbar.getView().setBackgroundColor(Color.RED);
			snackbar.show();
		} catch (Exception e) {}
	}

	// Imagen ajustada a la altura de la toolbar (32dp)
	public static Drawable resizeImageForToolbar_MaterialDesign_(Bitmap bitmap, Context context) {
		// Converts 32dp to pixels. At density 2.0 this gives 64, so the result is 64x64 whatever
		// the source's aspect ratio.
		int size = (int) (32 * context.getResources().getDisplayMetrics().density);
		return new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(bitmap, size, size, true));
	}

	// Recorta la imagen en un círculo
	public static class MyCircledTransform implements Transformation {
		@Override
		public Bitmap transform(Bitmap source) {
			// Takes the centred square of the smaller side. A 300x200 source is cut at x offset 50
			// to 200x200, then drawn through a clamped shader as a circle of radius 100 on a
			// transparent ARGB_8888 bitmap.
			int size = Math.min(source.getWidth(), source.getHeight());
			Bitmap squared = Bitmap.createBitmap(source, (source.getWidth() - size) / 2, (source.getHeight() - size) / 2, size, size);
			Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			Paint paint = new Paint();
			paint.setShader(new BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
			paint.setAntiAlias(true);
			new Canvas(result).drawCircle(size / 2f, size / 2f, size / 2f, paint);
			// createBitmap may return the source itself when the square covers it whole, so the
			// square is recycled only when it is a separate bitmap. Picasso expects the source to
			// be recycled when a new bitmap is returned.
			if (squared != source) {
				squared.recycle();
			}
			source.recycle();
			return result;
		}

		@Override
		public String key() {
			// Picasso folds this key into its cache key, so results of this transformation are
			// cached under it.
			return "circle";
		}
	}
}
