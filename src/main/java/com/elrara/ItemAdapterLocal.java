/*
 * Binds products into R.layout.item cards like ItemAdapter, but reads from a list held by the
 * adapter and shows no distance label. The list passed to the constructor is kept by reference and
 * refilled in place by actualizaAdapter, which then redraws. A click goes from the holder through
 * onItemHolderClick to the optional AdapterView listener.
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

public class ItemAdapterLocal extends RecyclerView.Adapter<ItemAdapterLocal.GridItemViewHolder> {

	private Context context;
	private List<ProductoVo> mItemList;
	private AdapterView.OnItemClickListener mOnItemClickListener;

	public ItemAdapterLocal(Context context, List<ProductoVo> mItemList) {
		this.context = context;
		this.mItemList = mItemList;
	}

	/**
	 * When a list is already held, it is cleared and refilled in place, which also changes the
	 * caller's list given to the constructor. Passing that same list object clears it before the
	 * copy, which leaves it empty, and a null argument then fails in addAll.
	 */
	public void actualizaAdapter(List<ProductoVo> lst_productos) {
		if (this.mItemList != null) {
			this.mItemList.clear();
			this.mItemList.addAll(lst_productos);
		} else {
			// With no list held yet, the given list is adopted by reference rather than copied.
			this.mItemList = lst_productos;
		}
		notifyDataSetChanged();
	}

	@Override
	public GridItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(context).inflate(R.layout.item, parent, false);
		return new GridItemViewHolder(itemView, this);
	}

	@Override
	public void onBindViewHolder(GridItemViewHolder holder, final int position) {
		// Unlike ItemAdapter, the lookup and the title are set outside the try, so a bad position
		// or a null item throws instead of being swallowed.
		ProductoVo item = mItemList.get(position);
		holder.mTitle.setText(item.getRfItem());
		try {
			// The overlay is reset because a recycled card may still show it from an expired item.
			holder.capa_asignado.setVisibility(View.GONE);
			// A null name or one made only of spaces counts as having no image.
			if (item.getPtimagen() != null && !"".equalsIgnoreCase(item.getPtimagen().trim())) {
				// The remote image is loaded at 600x600, center-cropped, and the placeholder is
				// shown on error; expired items get the white overlay.
				Picasso.with(context).load("http://www.items.example/app/imagenes/productos/" + item.getPtimagen()).error(R.drawable.image_not_available).resize(600, 600).centerCrop().noFade().into(holder.mImage);
				if (item.getCaducado() == 1) {
					holder.capa_asignado.setVisibility(View.VISIBLE);
					holder.icono_asignado.setImageResource(R.drawable.producto_asignado);
					holder.mensaje_asignado.setTextColor(Color.parseColor("#FFFFFF"));
				}
			} else {
				// The placeholder at 300x300 pairs with the grey icon and #A4A4A4 text for expired
				// items.
				Picasso.with(context).load(R.drawable.image_not_available).resize(300, 300).centerCrop().noFade().into(holder.mImage);
				// si no tiene imagen, se pone otra y el icono de asignado
				// es diferente
				if (item.getCaducado() == 1) {
					holder.capa_asignado.setVisibility(View.VISIBLE);
					holder.icono_asignado.setImageResource(R.drawable.producto_asignado_gris);
					holder.mensaje_asignado.setTextColor(Color.parseColor("#A4A4A4"));
				}
			}
		} catch (Exception e) {}
	}

	@Override
	public int getItemCount() {
		// A null list, such as one passed to the constructor, counts as zero rows.
		return mItemList == null ? 0 : mItemList.size();
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
		this.mOnItemClickListener = onItemClickListener;
	}

	private void onItemHolderClick(ItemAdapterLocal.GridItemViewHolder itemHolder) {
		if (mOnItemClickListener != null) {
			// The parent argument is null because there is no AdapterView; the position is the
			// holder's current adapter position.
			mOnItemClickListener.onItemClick(null, itemHolder.itemView, itemHolder.getAdapterPosition(), itemHolder.getItemId());
		}
	}

	public class GridItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		public TextView mTitle, mensaje_asignado,mPosition;
		public ImageView mImage, icono_asignado;
		public ItemAdapterLocal mAdapter;
		public LinearLayout capa_asignado;

		public GridItemViewHolder(View itemView, ItemAdapterLocal adapter) {
			super(itemView);
			mAdapter = adapter;
			mTitle = (TextView) itemView.findViewById(R.id.title);
			mImage = (ImageView) itemView.findViewById(R.id.image);
			capa_asignado = (LinearLayout) itemView.findViewById(R.id.capa_asignado);
			icono_asignado = (ImageView) itemView.findViewById(R.id.icono_asignado);
			mensaje_asignado = (TextView) itemView.findViewById(R.id.mensaje_asignado);
			// The click goes through the adapter, so the listener can be set or replaced after the
			// holders already exist.
			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			mAdapter.onItemHolderClick(GridItemViewHolder.this);
		}

	}

}
