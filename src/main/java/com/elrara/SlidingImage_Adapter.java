/*
 * Supplies a pager with one ImageView page per URL in the list. Picasso fills each page
 * asynchronously and falls back to a drawable on error. Pages are added to and removed from the
 * container directly. The page object returned is the view itself, which is why isViewFromObject
 * can compare them with equals.
 */
package com.elrara;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Páginas con las fotos de un producto, cargadas con Picasso desde sus URLs.
 */
public class SlidingImage_Adapter extends PagerAdapter {
	private ArrayList<String> imagenes;
	private Context context;

	public SlidingImage_Adapter(Context context, ArrayList<String> imagenes) {
		this.context = context;
		this.imagenes = imagenes;
	}

	@Override
	public int getCount() {
		return imagenes.size();
	}

	@Override
	public Object instantiateItem(ViewGroup view, int position) {
		ImageView imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// Loading is asynchronous, so the view is added empty and filled later. A failed load
		// shows image_not_available instead.
		Picasso.with(context).load(imagenes.get(position)).error(R.drawable.image_not_available).into(imageView);
		view.addView(imageView, 0);
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view.equals(object);
	}
}
