/*
 * Binds products from the shared static list IConstants.listado_items_disponibles into
 * R.layout.item cards, showing a title, a Picasso image, an overlay when getCaducado() is 1, and a
 * distance label. Because the rows come from that shared list, callers must change the list first
 * and then call actualizaAdapter to redraw. A click on a card goes from the holder's onClick
 * through onItemHolderClick to the optional AdapterView listener.
 */
package com.elrara;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.GridItemViewHolder> {

	private Context context;
	private AdapterView.OnItemClickListener mOnItemClickListener;

	public ItemAdapter(Context context, List<ProductoVo> mItemList) {
		this.context = context;
	}

	/**
	 * Only tells RecyclerView to rebind; the shared list must already hold the new contents, or
	 * getItemCount and the bound rows disagree.
	 */
	public void actualizaAdapter() {
		notifyDataSetChanged();
	}

	@Override
	public GridItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(context).inflate(R.layout.item, parent, false);
		return new GridItemViewHolder(itemView, this);
	}

	@Override
	public void onBindViewHolder(GridItemViewHolder holder, final int position) {
		try {
			// The position indexes the same shared list that getItemCount sizes. An exception here
			// is swallowed, so the holder keeps whatever a previous item showed.
			ProductoVo item = IConstants.listado_items_disponibles.get(position);
			holder.mTitle.setText(item.getRfItem());
			// por defecto no se dibuja la capa de asignado
			holder.capa_asignado.setVisibility(View.GONE);
			// A null name or one made only of spaces counts as having no image.
			if (item.getPtimagen() != null && !"".equalsIgnoreCase(item.getPtimagen().trim())) {
				// The file name is appended to a fixed remote path and loaded at 600x600,
				// center-cropped; if loading fails, the placeholder is shown.
				Picasso.with(context).load("http://www.items.example/app/imagenes/productos/" + item.getPtimagen()).error(R.drawable.image_not_available).resize(600, 600).centerCrop().noFade().into(holder.mImage);
				if (item.getCaducado() == 1) {
					holder.capa_asignado.setVisibility(View.VISIBLE);
					holder.icono_asignado.setImageResource(R.drawable.producto_asignado);
					holder.mensaje_asignado.setTextColor(Color.parseColor("#FFFFFF"));
				}
			} else {
				// Without an image, a 300x300 placeholder is shown, and the overlay uses the grey
				// icon and #A4A4A4 text in place of white.
				Picasso.with(context).load(R.drawable.image_not_available).resize(300, 300).centerCrop().noFade().into(holder.mImage);
				// si no tiene imagen, se pone otra y el icono de asignado
				// es diferente
				if (item.getCaducado() == 1) {
					holder.capa_asignado.setVisibility(View.VISIBLE);
					holder.icono_asignado.setImageResource(R.drawable.producto_asignado_gris);
					holder.mensaje_asignado.setTextColor(Color.parseColor("#A4A4A4"));
				}
			}
			// Only a positive distance is shown, so a distance of 3 reads "3Km". Zero or a
			// negative distance hides the label, and the else branch also clears a label left over
			// from a recycled card.
			if (item.getDistancia() > 0) {
				holder.info_distancia.setVisibility(View.VISIBLE);
				holder.info_distancia.setText(item.getDistancia() +"Km");
			}else{
				holder.info_distancia.setVisibility(View.GONE);
			}
		} catch (Exception e) {}
	}

	@Override
	public int getItemCount() {
		return IConstants.listado_items_disponibles.size();
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
		this.mOnItemClickListener = onItemClickListener;
	}

	private void onItemHolderClick(ItemAdapter.GridItemViewHolder itemHolder) {
		if (mOnItemClickListener != null) {
			// The parent argument is null because there is no AdapterView here, and the position
			// is the holder's current adapter position.
			mOnItemClickListener.onItemClick(null, itemHolder.itemView, itemHolder.getAdapterPosition(), itemHolder.getItemId());
		}
	}

	public class GridItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		public TextView mTitle, mensaje_asignado, mPosition, info_distancia;
		public ImageView mImage, icono_asignado;
		public ItemAdapter mAdapter;
		public LinearLayout capa_asignado;

		public GridItemViewHolder(View itemView, ItemAdapter adapter) {
			super(itemView);
			mAdapter = adapter;
			mTitle = (TextView) itemView.findViewById(R.id.title);
			mImage = (ImageView) itemView.findViewById(R.id.image);
			capa_asignado = (LinearLayout) itemView.findViewById(R.id.capa_asignado);
			icono_asignado = (ImageView) itemView.findViewById(R.id.icono_asignado);
			mensaje_asignado = (TextView) itemView.findViewById(R.id.mensaje_asignado);
			info_distancia = (TextView) itemView.findViewById(R.id.info_distancia);
			// The whole card is clickable. The click goes through the adapter, so a listener set
			// later with setOnItemClickListener still receives it.
			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			mAdapter.onItemHolderClick(GridItemViewHolder.this);
		}

	}

}
