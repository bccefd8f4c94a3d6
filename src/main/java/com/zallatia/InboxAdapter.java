/*
 * Binds the static list Inbox.CONVERSACIONES_USUARIO to the rows of a RecyclerView inbox, with one
 * Notification per row. The adapter keeps no copy of the data: getItemCount and onBindViewHolder
 * read the static list directly, so any code that changes the list must then call actualizaAdapter
 * before the next layout. Each view holder looks up its child views once and sends taps and long
 * presses back to the adapter, which passes them on to AdapterView-style listeners set by the
 * caller. Binding renders text through HTML parsing, draws the unread badge and status icons, and
 * loads the avatar with Picasso.
 */
package com.zallatia;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.elrara.IConstants;
import com.elrara.R;
import com.elrara.UtilsService;

public class InboxAdapter extends RecyclerView.Adapter<InboxAdapter.InboxViewHolder> {


	/**
	 * Context used to get drawables and colors, to load images with Picasso, to format text with
	 * ChatService and to read the global mute flag.
	 */
	Context mContext;
	private AdapterView.OnItemClickListener mOnItemClickListener;
	private AdapterView.OnItemLongClickListener mOnItemLongClickListener;

	public InboxAdapter(Context context){		
		mContext = context;
	}
    
	/**
	 * Redraws every row after Inbox.CONVERSACIONES_USUARIO has changed; this call is the only way
	 * RecyclerView learns that the static list changed.
	 */
	public void actualizaAdapter(){
		notifyDataSetChanged();
	}
	
	@Override
	public long getItemId(int position) {
	    // Item ids are plain positions, so the id given to click listeners equals the row position
	    // and changes when rows move.
	    return position;
	}
	
	
	@Override
	public InboxViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		
		// Inflates against the parent so its layout params apply, but with attachToRoot false
		// because RecyclerView attaches the row itself.
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_notification_inbox_list_item, parent, false);
        return new InboxViewHolder(view, this);
		
	}
	
	@Override
	public void onBindViewHolder(InboxViewHolder holder, int position) {
		
		// The position indexes the static list directly, so the list must still hold at least
		// getItemCount() entries when binding runs.
		Notification conversation = Inbox.CONVERSACIONES_USUARIO.get(position);

		// inOut 2 o 0: mensaje propio, sin contador de nuevos
		if(conversation.getInOut()==2 || conversation.getInOut() == 0){
			holder.num_mensajes_nuevos.setVisibility(View.GONE);
		}
		else if(conversation.getEstadoLeido()>0){
			
			// Rows are recycled, so every branch sets the counter's visibility. The badge
			// background is tinted to colorPrimary with SRC_ATOP, which keeps the drawable's shape
			// and alpha but replaces its color.
			Drawable fondo_mensajes_nuevos = ContextCompat.getDrawable(mContext,R.drawable.chat_border_fondo_nuevos_mensajes);
			try{
				PorterDuff.Mode mMode = PorterDuff.Mode.SRC_ATOP;
				fondo_mensajes_nuevos.setColorFilter(ContextCompat.getColor(mContext, R.color.colorPrimary), mMode);

				// setBackground exists only from API 16, so older devices use
				// setBackgroundDrawable.
				if(Build.VERSION.SDK_INT>=16){
					
					holder.num_mensajes_nuevos.setBackground(fondo_mensajes_nuevos);
				}
				else{
					holder.num_mensajes_nuevos.setBackgroundDrawable(fondo_mensajes_nuevos);
				}
				
				holder.num_mensajes_nuevos.setVisibility(View.VISIBLE);
				// Concatenating with "" makes the count a String; setText(int) would instead read
				// the number as a string resource id.
				holder.num_mensajes_nuevos.setText(""+ conversation.getEstadoLeido());
	    	
			}catch(Exception e){
				
			}
			
		}else{
			holder.num_mensajes_nuevos.setVisibility(View.GONE);
		}

		holder.title.setText(Html.fromHtml(conversation.getNombre()));
		
		holder.titleitem.setText(Html.fromHtml(conversation.getRfitem()));

		// The preview text goes through two ChatService rewrites in this order, the output of the
		// first being the input of the second, before HTML rendering.
		String texto_filtrado = conversation.getMensaje();

		texto_filtrado = ChatService.REPLACE_ALL_TAGS_TWIN_MENSAJE(texto_filtrado);

		texto_filtrado = ChatService.ReplaceINFO_APP(texto_filtrado,mContext);

		holder.texto_mensaje.setText(Html.fromHtml(texto_filtrado));

		// Fecha mensaje enviado
		String fecha_a_mostrar = ChatService.mostrar_fecha_mensaje(conversation.getDateAndTime(),mContext,false);

		holder.dateTime.setText(fecha_a_mostrar);



        // The remote avatar is requested only when ptimagenuser is non-null and non-empty, and the
        // URL is built from the user id, not from that field. The placeholder and error images are
        // both the default contact icon, and resize(55, 55) is in pixels.
        if (conversation.getPtimagenuser()!=null && !"".equalsIgnoreCase(conversation.getPtimagenuser())){

			Picasso.with(mContext)
					.load("http://www.chat-host.example/imagenes/avatars/" + conversation.getIduser() + ".jpg")
					.transform(new UtilsService.MyCircledTransform())
					.placeholder(R.drawable.icono_contacto)
					.error(R.drawable.icono_contacto)
					.resize(55, 55)
					.noFade()
					.into(holder.imagen_contacto);

		}else{

			// Even the default icon goes through Picasso, so any remote load still pending for
			// this recycled ImageView is replaced and cannot finish later into the wrong row.
			Picasso.with(mContext)
					.load(R.drawable.icono_contacto)
					.resize(55, 55)
					.noFade()
					.into(holder.imagen_contacto);
		}


		// Delivery icon mapping for own messages: 1 or 2 give chat_check1, any negative value
		// gives chat_check10, 3 gives chat_check3, and 0 or values above 3 give chat_check0.
		if(conversation.getInOut()==2 || conversation.getInOut() == 0){
			
			holder.imagen_estado_entrega.setVisibility(View.VISIBLE);
			
			if(conversation.getEstadoEntrega()==1){
				
				holder.imagen_estado_entrega.setImageResource(R.drawable.chat_check1);

			}else if(conversation.getEstadoEntrega()==2){

				holder.imagen_estado_entrega.setImageResource(R.drawable.chat_check1);
				
			}else if(conversation.getEstadoEntrega()<=-1){
				
				holder.imagen_estado_entrega.setImageResource(R.drawable.chat_check10);
				
			}else if(conversation.getEstadoEntrega()==3){
				
				holder.imagen_estado_entrega.setImageResource(R.drawable.chat_check3);
			}else{
				
				holder.imagen_estado_entrega.setImageResource(R.drawable.chat_check0);
			}
		}else{
			holder.imagen_estado_entrega.setVisibility(View.GONE);
		}


		try{

		// The mute icon shows when this conversation is muted or the global flag from IConstants
		// for this context is 1; the block icon depends only on the conversation's own flag.
		if( conversation.getSilenciado()==1 || IConstants.getFLAG_SILENCIAR_CONVERSACIONES(mContext)==1 ){
			holder.imagen_silenciar.setVisibility(View.VISIBLE);
		}
		else{
			holder.imagen_silenciar.setVisibility(View.GONE);
		}


		if(conversation.getBloqueado()==1){
			holder.imagen_bloquear.setVisibility(View.VISIBLE);
		}
		else{
			holder.imagen_bloquear.setVisibility(View.GONE);
		}

		}catch(Exception e){

		}

	}

	@Override
	public int getItemCount() {

		return Inbox.CONVERSACIONES_USUARIO.size();
	}

	/**
	 * The class is static, so it keeps its own reference to the adapter in order to send clicks
	 * back to it.
	 */
	public static class InboxViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,View.OnLongClickListener {

		public InboxAdapter mAdapter;
		Context context;
		View mView;
		TextView title,titleitem,texto_mensaje,dateTime;
		ImageView imagen_estado_entrega,imagen_contacto;

		TextView num_mensajes_nuevos;

		ImageView imagen_silenciar;
		ImageView imagen_bloquear;

		public InboxViewHolder(View view, InboxAdapter adapter) {
			super(view);
			mAdapter = adapter;
			mView = view;
			context = view.getContext();
			title = (TextView) view.findViewById(R.id.title);
			titleitem = (TextView) view.findViewById(R.id.titleitem);
			texto_mensaje = (TextView) view.findViewById(R.id.texto_mensaje);
			dateTime = (TextView) view.findViewById(R.id.dateTime);
			imagen_estado_entrega = (ImageView) view.findViewById(R.id.estado_entrega);
			imagen_contacto = (ImageView) view.findViewById(R.id.ico_contacto);
			num_mensajes_nuevos = (TextView) view.findViewById(R.id.num_mensajes_nuevos);
			imagen_silenciar = (ImageView) view.findViewById(R.id.imagen_silenciar);
			imagen_bloquear = (ImageView) view.findViewById(R.id.imagen_bloquear);

			// itemView is the same view as mView, so the whole row reacts to taps and long
			// presses.
			itemView.setOnClickListener(this);
			itemView.setOnLongClickListener(this);

		}

		@Override
		public void onClick(View v) {

			mAdapter.onItemHolderClick(this);
        }

		@Override
		public boolean onLongClick(View v) {

			return mAdapter.onItemLongHolderClick(this);
		}
	}


	/* Para el clic normal */
	public void setOnItemClickListener(AdapterView.OnItemClickListener mItemClickListener) {		
		this.mOnItemClickListener = mItemClickListener;
	}

	private void onItemHolderClick(InboxViewHolder itemHolder) {

		if (mOnItemClickListener != null) {
			
		    // The AdapterView argument is always null, so listeners may use only the view,
		    // position and id. getAdapterPosition returns RecyclerView.NO_POSITION (-1) while an
		    // update is pending.
		    mOnItemClickListener.onItemClick(null, itemHolder.itemView, itemHolder.getAdapterPosition(), itemHolder.getItemId());
		}
		
	}


	/* Para el long Clic */	
	public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener mItemLongClickListener) {

		this.mOnItemLongClickListener = mItemLongClickListener;
	}

	private boolean onItemLongHolderClick(InboxViewHolder itemHolder) {

		// Returns false when no listener is set, so the long press is then not consumed.
		return (mOnItemLongClickListener != null) ? mOnItemLongClickListener.onItemLongClick(null, itemHolder.itemView,itemHolder.getAdapterPosition(), itemHolder.getItemId()) : false;

	}
}
