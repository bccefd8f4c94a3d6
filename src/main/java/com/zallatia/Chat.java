/*
 * Shows one chat conversation between the current user and another user about an item, and sends
 * replies to it. onCreate builds the screen, then picks the conversation from the intent extras:
 * by stored conversation ID, by an existing local record for the user-and-item pair, or as a new
 * empty Notification filled from ViewProducto.producto. The static Conversacion_Actual holds that
 * conversation and its message list. loadConversacion fills it from TdgDB, and
 * refreshListadosConversaciones puts a new miAdapterChat over it. A send tap checks connectivity
 * and asks the server for permission on a worker thread; on "OK" it queues the message through
 * BatchService, and every UI change from that thread goes back through handler by arg1 code.
 */
package com.zallatia;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.elrara.CommunicationService;
import com.elrara.IConstants;
import com.elrara.NewProduct;
import com.elrara.Profile;
import com.elrara.R;
import com.elrara.UtilsService;
import com.elrara.ViewProducto;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Chat  extends AppCompatActivity {
	
	
	/**
	 * Set to this activity in onCreate, before anything else in it runs; the worker thread, the
	 * adapter and the dialog code all read it from here.
	 */
	private static Context mContext;
	private static ActionBar ab;
	/**
	 * The four menu items are only assigned in onCreateOptionsMenu; updateCAPA_RESPONDER sets
	 * titles on two of them, so it relies on the menu having been created first.
	 */
	MenuItem mVerUsuarioMenuItem;
	MenuItem mVerProductoMenuItem;
	MenuItem mSilenciarUsuarioMenuItem;
	MenuItem mBloquearUsuarioMenuItem;
	
	/**
	 * Shared by the handler, the receiver, the scroll listener, the menu actions and the adapter.
	 * Being static, it keeps its value from an earlier screen until onCreate or loadConversacion
	 * replaces it.
	 */
	private static Notification Conversacion_Actual = new Notification();
	
	/**
	 * Static so refreshListadosConversaciones can swap in a new adapter on the list found in
	 * onCreate.
	 */
	static ListView listado_chat = null;
	static miAdapterChat adapter_chat = null;
	
	static int NUMBER_BOTTOM_FROM=5;

	/**
	 * The reply box; its text is kept as HTML in Inbox.CURRENT_MENSAJE_CHAT between visits.
	 */
	static EditText chat;
	// held here: Picasso keeps only a weak reference to a Target, which could be collected before the avatar arrives
	private Target logo_target;
	public static LinearLayout layoutResponder;
	public static ImageButton buttonResponder;
	public static RelativeLayout cabecera;
	
	/**
	 * Elapsed-realtime stamp of the last accepted send tap; another tap within 2000 ms of it is
	 * ignored.
	 */
	private long mLastClickTime = 0;
	private long mLastPlaysoundTime = 0;
	
	/**
	 * Written by the send thread and read by the handler for code 5001. It first holds the raw
	 * server reply, then the localized text picked from it.
	 */
	private String get_permiso_responder_from_server="";
	
	 /**
	  * Created without an explicit Looper on the main thread, so messages posted from the send
	  * thread run here on the UI thread. arg1 selects the action: 10 clears the reply box, 4001
	  * shows the red no-data snackbar, 5001 shows the no-permission dialog. Any exception is
	  * swallowed.
	  */
	 private Handler handler = new Handler() {
		 	@Override
			public void handleMessage(android.os.Message msg) {
		 		super.handleMessage(msg);
		 		try {
			 		//Actualizamos el Chat si es necesario
			 		if (msg.arg1 == 10) {
			 			if (chat!=null) {
			 				chat.setText("");
			 				// The saved draft is cleared along with the box, so onCreate does not
			 				// restore a message that was already sent.
			 				Inbox.CURRENT_MENSAJE_CHAT="";
			 			}
			 		}
			 		if (msg.arg1 == 4001) {
						UtilsService.showMessageSnackRed(((ViewGroup) findViewById(android.R.id.content)).getChildAt(0),mContext.getResources().getString(R.string.error_snackbar_obteniendo_datos));
			 		}
			 		if (msg.arg1 == 5001) {
			 			// The dialog only opens when a localized message was stored; an empty or
			 			// null value shows nothing.
			 			if (get_permiso_responder_from_server!=null && !"".equalsIgnoreCase(get_permiso_responder_from_server)) {
			 				MUESTRA_USUARIO_NO_PERMISO_CONTACTAR(get_permiso_responder_from_server);
			  		  }
			        }
		 		}
				catch (Exception e2) {}
		 	}
	 };
	 
	 
	 /**
	  * Reloads the current conversation from the database when the refresh action arrives. It is
	  * registered in onResume and unregistered in onDestroy.
	  */
	 BroadcastReceiver connectionReceiver = new BroadcastReceiver(){
		 
	        @Override
	        public void onReceive(Context context, Intent intent) {
	        	try {
	        		if ("com.elrara.CHAT_REFRESH_ADAPTER".equalsIgnoreCase(intent.getAction())) {
	        			// For a conversation that has never been sent to, the ID is 0 until
	        			// RESPONDER_CONVERSACION assigns one from the queued message identifier.
	        			loadConversacion(Conversacion_Actual.getID());
	        		}
	        	}
	        	catch (Exception eE){}
	        }
	 };
	 
	 
	
	 /**
	  * Builds a new adapter on each call instead of changing the old one. The adapter reads
	  * Conversacion_Actual directly, so a new adapter is enough to show the current message list.
	  */
	 public void refreshListadosConversaciones() {
		 		 
		try {
			
			if (listado_chat != null) {
				adapter_chat = new miAdapterChat(mContext);
			    adapter_chat.notifyDataSetChanged();
			    listado_chat.setAdapter(adapter_chat);
			    
			    //LOAD MORE CHATS BOTTOM TO TOP
			    if (Inbox.FLAG_DESPLAZA_A_POSICION) {
			    	// Cleared at once so the jump below happens only on the refresh that follows a
			    	// load-more.
			    	Inbox.FLAG_DESPLAZA_A_POSICION = false;
			    	if (Conversacion_Actual!=null && Conversacion_Actual.getMensajes().size() > Inbox.FLAG_NUMERO_INICIAL_CHATS_MOSTRAR) {
			    		// Keeps the reader near the rows they already saw. With 30 messages and an
			    		// initial count of 10, the list is positioned at index 20.
			    		listado_chat.setSelection(Conversacion_Actual.getMensajes().size() - Inbox.FLAG_NUMERO_INICIAL_CHATS_MOSTRAR);
				    }
			    }
			    
			}
		}
	    catch (Exception e){    }
		 		
	 }
	 
	 
	 @Override
	    protected void onStart() {
	        super.onStart();
	        try {
	        	// Set in onStart and onCreate, and cleared in onPause and onStop, so it is true
	        	// only while this screen is showing.
	        	Inbox.isAppInForegroundMode_Chat = true;
	        }
	        catch (Exception e) {}
	 }

	    @Override
	    protected void onPause() {
	        super.onPause();
	        Inbox.isAppInForegroundMode_Chat = false;
	    }

	    @Override
	    protected void onStop() {
	        super.onStop();
	        Inbox.isAppInForegroundMode_Chat = false;
	    }
	
	 
	 
	 @Override
	   public void onBackPressed() {
		   try {
			  if (chat!=null) {
				    // The draft is stored as HTML with the phone's own style codes removed;
				    // onCreate turns it back into styled text with Html.fromHtml.
				    String CURRENT_MENSAJE_CHAT = ChatService.QuitarCodigosEstiloPropioTelefono(Html.toHtml(chat.getText()));
				    Inbox.CURRENT_MENSAJE_CHAT=CURRENT_MENSAJE_CHAT;
		       }
		   }
		   catch (Exception e) {}
		   super.onBackPressed();
	   }
	
	/**
	 * Sets up the views and listeners, restores the draft, chooses the conversation from the
	 * extras, fills the title, avatar and item strip, and finally starts the ads.
	 */
	public void onCreate(Bundle savedInstanceState) {
		 
		 super.onCreate(savedInstanceState);
		
		 
		 setContentView(R.layout.chat_notification_chats);
		 

			    // Must come before any use below, including loadConversacion, which opens TdgDB
			    // with this context.
			    mContext = this;
			    
			    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		        //Configuramos la cabecera
			    if (toolbar != null) {
			        setSupportActionBar(toolbar);
				    toolbar.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							//Visualizar datos usuario
							if (Conversacion_Actual!=null && Conversacion_Actual.getIduser() > 0) {
								Intent ver_usuario = new Intent(v.getContext(),Profile.class);
							    Bundle b = new Bundle();
							    b.putLong("iduser", Conversacion_Actual.getIduser());
							    b.putInt("cmdnew", 1);
							    ver_usuario.putExtras(b);
							    startActivity(ver_usuario);
							}
						}
				    });
			    }
				
				ActionBar ab = getSupportActionBar();
			    if (ab!=null) {
	                ab.setDisplayHomeAsUpEnabled(true);
	                ab.setDisplayShowHomeEnabled(true);
	                ab.setTitle(getResources().getString(R.string.inbox_title));
			    }
						    
				// getExternalFilesDir returns null when external storage is unavailable; the
				// directory step is then skipped instead of failing.
				File externo = mContext.getExternalFilesDir(null);
				File directoriotwin = externo == null ? null : new File(externo.getAbsolutePath(), IConstants.PATH_APP_DB);
				if (directoriotwin!=null && !directoriotwin.exists() ) {
					directoriotwin.mkdirs();
				}
			
			    new TdgDB(this.getApplicationContext());
			    
			    //Cargamos otros campos del layout
			    listado_chat = (ListView) findViewById(R.id.conversacionlist);
				chat = (EditText)this.findViewById(R.id.textochat);
				layoutResponder = (LinearLayout)this.findViewById(R.id.layout_responder);
				buttonResponder = (ImageButton)this.findViewById(R.id.Button_responder);


                // Loads the full history when the user reaches the top of a list that is still
                // showing only the initial number of messages.
                listado_chat.setOnScrollListener(new AbsListView.OnScrollListener() {
					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {
					}
					@Override
					public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,int totalItemCount) {
						
						//Al llegar arriba cargamos todos los mensajes de la conversacion
						if (totalItemCount>=Inbox.FLAG_NUMERO_INICIAL_CHATS_MOSTRAR && firstVisibleItem == 0 && Inbox.FLAG_NUMERO_ACTUAL_CHATS_MOSTRAR==Inbox.FLAG_NUMERO_INICIAL_CHATS_MOSTRAR) {	
						   // While the current count stays at -1, the third check fails, so later
						   // scrolls to the top do not trigger another reload.
						   Inbox.FLAG_NUMERO_ACTUAL_CHATS_MOSTRAR=-1;
						   Inbox.FLAG_DESPLAZA_A_POSICION = true;
						   loadConversacion(Conversacion_Actual.getID());
						}
						
					}
		        });
				
				 //Menu
			    registerForContextMenu(listado_chat);
				

			    // Send flow: debounce the tap, turn the box into HTML, send if anything is left,
			    // otherwise do nothing.
			    buttonResponder.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
		            		 if (SystemClock.elapsedRealtime() - mLastClickTime < 2000){
		                            return;
						     }
							  mLastClickTime = SystemClock.elapsedRealtime();
		            	     
							 // Html.toHtml serializes the styled text; the result is trimmed and
							 // filtered before the emptiness check, so text made only of
							 // whitespace is not sent.
							 String texto = Html.toHtml(chat.getText());
							 if (texto == null) {
							   texto = "";
							 }
								 
							 //Desactivamos los parrafos por defecto
							 texto = ChatService.FilterQuitarParrafosHTMLTextOUT(texto.trim());
							  
							 if (texto.length() > 0) {
                                 final String texto_enviar = texto;
								 
							     //Hay conectividad => comunicamos con el servidor
								 boolean estado_internet = ChatService.CheckInternetConnection(mContext);
							     // Without a connection, or without a conversation, code 4001
							     // shows the error snackbar and the text stays in the box.
							     if (estado_internet && Conversacion_Actual!=null) {
									 //Mandamos la informacion al servidor
									 Thread accionThread = new Thread(new Runnable() {
										 
										  @Override
										  public void run() {
											  
											  //Obtenemos el permiso
												get_permiso_responder_from_server = "";
	                                            // Asks whether the owner may write to the other user
	                                            // about this item; the query uses the current
	                                            // conversation's IDs as they are at send time.
	                                            String webservice = "http://www.freegoods-server.example/tdg/servlet/appconnectiontwin?cmd=permisosendchat&iduserfrom=" + Conversacion_Actual.getIdowner()+ "&iduserto=" + Conversacion_Actual.getIduser() + "&iditem=" + Conversacion_Actual.getIditem();
											    get_permiso_responder_from_server = CommunicationService.ObtainResponseFromURL(mContext, webservice,false);
											    // Only a reply equal to "OK" (case ignored) sends
											    // the message, on this worker thread. Any other
											    // non-empty reply is read as a tagged notice, and an
											    // empty or null reply does nothing.
											    if ("OK".equalsIgnoreCase(get_permiso_responder_from_server)) {					  
											         //RESPONDEMOS AL CHAT 
													RESPONDER_CONVERSACION(texto_enviar, 0);
											    }
											    else {
											      if (get_permiso_responder_from_server!=null && !"".equalsIgnoreCase(get_permiso_responder_from_server)) {
											    	  
											    	 String idlanguage = Locale.getDefault().getLanguage();
											    	 // Looks up the notice for the device language first
											    	 // and falls back to the "df" tag; if neither gives
											    	 // text, no dialog is shown.
											    	 String mensaje_a_mostrar = ChatService.GET_TAG_ENVIO(get_permiso_responder_from_server,idlanguage);
											    	 if ( mensaje_a_mostrar == null || "".equalsIgnoreCase(mensaje_a_mostrar)   ) {
											    		 mensaje_a_mostrar = ChatService.GET_TAG_ENVIO(get_permiso_responder_from_server,"df");
											         }
											    	 if ( mensaje_a_mostrar != null && !"".equalsIgnoreCase(mensaje_a_mostrar)   ) {
											    		 // Stored before posting so the handler finds the
											    		 // localized text rather than the raw reply.
											    		 get_permiso_responder_from_server = mensaje_a_mostrar;
											    		 android.os.Message msgSinPermiso = new android.os.Message();
									  		 			 msgSinPermiso.arg1 = 5001;
									  		 			 handler.sendMessage(msgSinPermiso);
											    	 }
											      }
											    }
												
										  }
					                  });

		                              accionThread.start(); 
		                          } 
							      else {
			  		 			      android.os.Message msgSinConexion = new android.os.Message();
			  		 			      msgSinConexion.arg1 = 4001;
			  		 			      handler.sendMessage(msgSinConexion);
								  }
		                    }
		            }
		        });

			    
			    // Switches the send button icon: one image while there is text, another when the
			    // box is empty.
			    chat.addTextChangedListener(new TextWatcher() {
		            public void afterTextChanged(Editable s) {}
		            @Override
		            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		            @Override
		            public void onTextChanged(CharSequence s, int start, int before, int count) {
		                String texto_escrito = s.toString();
		                if ( texto_escrito != null && !"".equalsIgnoreCase(texto_escrito)  ) {
		                	buttonResponder.setImageResource(R.drawable.chat_button_enviar_chat);
		                }
		                else {
		                	buttonResponder.setImageResource(R.drawable.chat_newsend);
		                }
		            }
		        });

			    
			    //Recuperamos la ultima caja de texto si existiera
			    String CURRENT_MENSAJE_CHAT = "";
			    try {
				      // Restores a draft kept by onBackPressed or left in Inbox by other code; the
				      // text is parsed back from HTML.
				      CURRENT_MENSAJE_CHAT = Inbox.CURRENT_MENSAJE_CHAT;
				      if (CURRENT_MENSAJE_CHAT!=null && !"".equalsIgnoreCase(CURRENT_MENSAJE_CHAT)) {
				    	  chat.setText(Html.fromHtml(CURRENT_MENSAJE_CHAT,null,null));
				      }
			    }
			    catch (Exception e){}
			    
			    //Hacemos esta Activity visible para el Adapter por estar activa
                Inbox.isAppInForegroundMode_Chat = true;
				
			    //=================
			    //INFO THREAD CHAT
			    //=================
			    //0. Recuperamos datos INTENT
			    Bundle b = this.getIntent().getExtras();
		        // With no extras, the conversation, title and item strip stay as they were, and
		        // only the ads are set up.
		        if (b != null ) {
		        	
		        	//RECUPERAMOS DESDE CHATS
		        	long idconversation = b.getLong("idconversation", 0);
		        	// A positive idconversation takes priority; otherwise both iduserto and iditem
		        	// must be above 0 for anything to load.
		        	if (idconversation>0) {
		        		loadConversacion(idconversation);
		        	}
		        	else {
			         
			            //ITEM KEY
			        	long iduserto = b.getLong("iduserto", 0);
			        	long iditem = b.getLong("iditem", 0);
			        	if (iduserto>0 && iditem>0) {
			        		    		
				    		    //SI EXISTE RECUPERAMOS CONVERSACION Y MOSTRAMOS EL CHAT
			        		    TdgDB twindb = new TdgDB(mContext);
				    		    // Looks up an existing conversation for the current user, the
				    		    // other user and the item, so opening a chat from a product reuses
				    		    // its stored thread.
				    		    Notification notificacion_existe = twindb.CHAT_recuperaNotificacion(IConstants.getCURRENT_USER_ID(mContext),iduserto,iditem);
				    		    if (notificacion_existe!=null) {
				    		    	loadConversacion(notificacion_existe.getID());
				    		    }
				                              
					            //SI NO EXISTE CREAMOS LA CONVERSACION CON LOS MENSAJES VACIOS
				    		    else {
					              // The new conversation has ID 0 and no stored row until the
					              // first message is sent, which hides the silence and block menu
					              // items.
					              Conversacion_Actual = new Notification();
					              Conversacion_Actual.setIdowner(IConstants.getCURRENT_USER_ID(mContext));
					              Conversacion_Actual.setIduser(iduserto);
					              Conversacion_Actual.setIditem(iditem);
					              
					              // Copies the item reference, item image, user name and avatar
					              // from the product screen's static product; an error part way
					              // through leaves the remaining fields unset.
					              if (ViewProducto.producto!=null) {
					            	  try {
						            	  Conversacion_Actual.setRfitem(ViewProducto.producto.getRfItem());
						            	  if (ViewProducto.producto.getImagen1()!=null) Conversacion_Actual.setPtimagenitem(ViewProducto.producto.getImagen1());
						            	  if (ViewProducto.producto.getNmuser()!=null) Conversacion_Actual.setNombre(ViewProducto.producto.getNmuser());
						            	  if (ViewProducto.producto.getPtimagenuser()!=null) Conversacion_Actual.setPtimagenuser(ViewProducto.producto.getPtimagenuser());
					            	  }
					            	  catch (Exception eeerr) {}
					              }
					              
					              // Shows the list for a conversation that has no stored messages
					              // yet.
					              refreshListadosConversaciones();
				    		    }

			            }	        		
		        	}
	        	
		            //4. MOSTRAMOS LA CONVERSACION
				    if (Conversacion_Actual!=null) {
		            	
		            	//Seteamos Titulo
						if (ab!=null) {
							// The local ab from above is used here, so title and logo are only set
							// when the support action bar exists.
							ab.setTitle(Html.fromHtml(ChatService.addExtraLeftMargintToTitleActivity(Conversacion_Actual.getNombre())));
                            //AVATAR IMAGE
                            if (Conversacion_Actual.getPtimagenuser()!=null && !"".equalsIgnoreCase(Conversacion_Actual.getPtimagenuser())) {

                                // The avatar field only decides whether to try a download; the
                                // image itself is fetched by user ID, cropped to a circle at
                                // 100x100, with the contact icon as placeholder.
                                Picasso.with(mContext)
                                        .load("http://www.freegoods-server.example/tdg/imagenes/avatars/"+Conversacion_Actual.getIduser()+".jpg")
                                        .transform(new UtilsService.MyCircledTransform())
                                        .placeholder(R.drawable.icono_contacto)
                                        .resize(100, 100)
                                        .noFade()
                                        .into(logo_target = new Target() {
                                            @Override
                                            public void onPrepareLoad(Drawable arg0) {}

                                            @Override
                                            public void onBitmapLoaded(final Bitmap bitmap,Picasso.LoadedFrom arg1) {
                                                // Both the downloaded bitmap and the fallback icon
                                                // go through the same toolbar resize, so the logo
                                                // has the same size either way.
                                                Drawable logo =  UtilsService.resizeImageForToolbar_MaterialDesign_(bitmap,mContext);
                                                ab.setLogo(logo);
                                            }

                                            @Override
                                            public void onBitmapFailed(Drawable arg0) {
                                                Bitmap icono_contacto = BitmapFactory.decodeResource(getResources(), R.drawable.icono_contacto);
                                                Drawable logo =  UtilsService.resizeImageForToolbar_MaterialDesign_(icono_contacto,mContext);
                                                ab.setLogo(logo);
                                            }

                                        });


                            }
                            else {

                                // Same default icon as in onBitmapFailed, for conversations
                                // without an avatar.
                                Bitmap icono_contacto = BitmapFactory.decodeResource(getResources(),R.drawable.icono_contacto);
                                Drawable logo =  UtilsService.resizeImageForToolbar_MaterialDesign_(icono_contacto,mContext);
                                ab.setLogo(logo);


                            }
						}
						
						
						//Mostramos datos item asociado...
						LinearLayout layout_item = (LinearLayout)findViewById(R.id.layout_item);
        				// The item strip is shown with the item's image and reference when the
        				// reference is not empty; otherwise it is hidden.
        				if (!"".equalsIgnoreCase(Conversacion_Actual.getRfitem())) {
								
        					ImageView imageitem = (ImageView)findViewById(R.id.imageitem);
        					TextView rfitem = (TextView)findViewById(R.id.rfitem);
    	    			
        					// Loads the item image from its stored path with rounded corners; a
        					// failed load shows the small not-available image.
        					Picasso.with(mContext)
        		            .load("http://www.freegoods-server.example/tdg/imagenes/productos/"+Conversacion_Actual.getPtimagenitem())
        		            .transform(new NewProduct.RoundedCornersTransform())
        		            .error(R.drawable.image_not_available_mini)
        		            .resize(100, 100)
        		            .noFade()
        		            .into(imageitem);
        					
        					rfitem.setText(Html.fromHtml(Conversacion_Actual.getRfitem()));

        				}
        				else {
        					layout_item.setVisibility(View.GONE);
        				}

        				// Opens the product screen for the conversation's item ID.
        				layout_item.setOnClickListener(new View.OnClickListener() {
        				    @Override
        				    public void onClick(View view) {
        				    	Intent ver_producto = new Intent(mContext, ViewProducto.class);
				                Bundle bproducto = new Bundle();
				                bproducto.putLong("iditem", Conversacion_Actual.getIditem());
				                ver_producto.putExtras(bproducto);
				                startActivity(ver_producto);
        				    }
        				});

		            }
				    
		        }
		        
		        // Runs whether or not extras were present.
		        IniciaPublicidadAdmob();
	}
	
	
	public static void actualizar_numero_nuevos_mensajes() {
	}
	
	
	
	@Override
    protected void onDestroy() {
        super.onDestroy();  
        Inbox.ID_CURRENT_CONVERSATION_CHAT = 0;
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is caught here.
            this.unregisterReceiver(connectionReceiver);
        }
        catch (Exception e) {
        }
    }
	

	@Override
	public void onResume() {
		super.onResume();
		
		// Keeps the soft keyboard hidden each time the screen returns, even though the reply box
		// exists.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// the registration of an earlier onResume goes first, so each broadcast is received once
		try {
		    this.unregisterReceiver(connectionReceiver);
	    }
		catch (Exception e) {
		}
		try {
		    this.registerReceiver(connectionReceiver, new IntentFilter("com.elrara.CHAT_REFRESH_ADAPTER"));
	    }
		catch (Exception e) {
		}
		
	    
	}
	
	
	
    /**
     * Reads the conversation row and then its messages. The list is attached to the loaded object
     * before the refresh so the adapter sees them. If no row matches the ID, Conversacion_Actual
     * and the list are left unchanged.
     */
    private void loadConversacion(long idnotificacion){
    	  TdgDB MDB = new TdgDB(mContext);                 
          Notification conversacion = MDB.CHAT_recuperaNotificacionByID(idnotificacion);
      	  if (conversacion!=null) {
      		  Conversacion_Actual = conversacion;
			  Conversacion_Actual.setMensajes((MDB.CHAT_recuperaMensajesDeConversacion(idnotificacion)));
			  refreshListadosConversaciones();
      	  }
    }
	
	 void noNotificationMsg() {
	 }
	
	 
	 
	 @Override
	   public boolean onKeyDown(int n, KeyEvent e) {
           return super.onKeyDown(n,e);
	   }
	 
	    
	    /**
	     * Queues one outgoing message for the current conversation and triggers sending. It does
	     * nothing unless owner, user and item IDs are all above 0. Any exception is swallowed, and
	     * the box is then not cleared.
	     */
	    private void RESPONDER_CONVERSACION(String texto_chat, int tipo_envio) {
	    	

	    	try {

            //save data no sended in batch
            if (Conversacion_Actual!=null && Conversacion_Actual.getIdowner()>0 && Conversacion_Actual.getIduser()>0 && Conversacion_Actual.getIditem()>0) {


                long iduserto_a_enviar =  Conversacion_Actual.getIduser();
                String nombreuserto_a_enviar =  Conversacion_Actual.getNombre();
                String ptimagenuser_a_enviar =  Conversacion_Actual.getPtimagenuser();
                long iditem_a_enviar =  Conversacion_Actual.getIditem();
                String rfitem_a_enviar =  Conversacion_Actual.getRfitem();
                String ptimagenitem_a_enviar =  Conversacion_Actual.getPtimagenitem();
                String interno_texto_chat = texto_chat.trim();
                // -1 is stored as the delivery state; the adapter shows states of -1 or lower with
                // the chat_check10 icon.
                int estado_entrega = -1;

         	 	 //parameters
                String MENSAJE_PARAMETERS = "<num_intentos>1</num_intentos><iduserto>"+iduserto_a_enviar+"</iduserto><iditem>"+iditem_a_enviar+"</iditem>";
                String identificador_nuevo_mensaje = BatchService.writeNotificationOUTToFile(mContext, iduserto_a_enviar, nombreuserto_a_enviar, ptimagenuser_a_enviar, iditem_a_enviar, rfitem_a_enviar, ptimagenitem_a_enviar, interno_texto_chat, estado_entrega,  MENSAJE_PARAMETERS);

				if (Conversacion_Actual.getID()==0) {
					  // The part of the returned identifier before the first "-" becomes the
					  // conversation ID, so for "57-3" a new conversation gets ID 57. An
					  // identifier without "-" makes substring throw, and the method stops before
					  // clearing the box.
					  Conversacion_Actual.setID(Long.valueOf(identificador_nuevo_mensaje.substring(0,identificador_nuevo_mensaje.indexOf("-"))));
				}

				 //ALTERAMOS EL CHAT
				 android.os.Message msgBorrarTextoChat = new android.os.Message();
				 msgBorrarTextoChat.arg1 = 10;
				 // Clearing is posted to the handler because this method runs on the send thread.
				 handler.sendMessage(msgBorrarTextoChat);

				 // Sending starts only after the message is written, so what gets sent includes
				 // this message.
				 BatchService.ENVIAR_MENSAJES(mContext);

		      }
		     }
		    catch (Exception eb) {}
	    }
	 

	 
	/**
	 * Hides the reply bar when there is no conversation, no other user (ID 0) or the user is
	 * blocked, and sets the silence and block menu titles to match the current flags. Called after
	 * the menu exists and after each toggle.
	 */
	public void updateCAPA_RESPONDER() {
		boolean ocultar = false;
		if (Conversacion_Actual!=null) {
			if (Conversacion_Actual.getIduser()==0 || Conversacion_Actual.getBloqueado()==1) ocultar = true;
		
			if (Conversacion_Actual.getSilenciado()==0) {
				mSilenciarUsuarioMenuItem.setTitle(R.string.chat_action_silenciar_usuario);
			}
			else {
				mSilenciarUsuarioMenuItem.setTitle(R.string.chat_action_dessilenciar_usuario);
			}

		    if (Conversacion_Actual.getBloqueado()==0) {
		    	mBloquearUsuarioMenuItem.setTitle(R.string.chat_action_bloquear_usuario);
		    }
		    else {
		    	mBloquearUsuarioMenuItem.setTitle(R.string.chat_action_desbloquear_usuario);
		    }
		}
		else {
			ocultar = true;
		}
		if (ocultar) {
			layoutResponder.setVisibility(View.GONE); 
		}
		else {
			layoutResponder.setVisibility(View.VISIBLE);
		}
	}
	

	/**
	 * Returns true for every handled item; unknown IDs go to the superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
	    
		switch(item.getItemId()){
		
		case android.R.id.home:
			   this.onBackPressed();
		break;
		
		case R.id.action_chat_ver_usuario:
			try {
				if (Conversacion_Actual!=null) {
					Intent ver_usuario = new Intent(mContext,Profile.class);
					Bundle b = new Bundle();
				    b.putLong("iduser", Conversacion_Actual.getIduser());
				    b.putInt("cmdnew", 1);
				    ver_usuario.putExtras(b);
				    startActivity(ver_usuario);
				}
			} 
			catch (Exception ef) {}
		break;

		case R.id.action_chat_ver_producto:
			try {
			 if (Conversacion_Actual!=null) {
				    Intent ver_producto = new Intent(mContext,  ViewProducto.class);
	                Bundle bproducto = new Bundle();
	                bproducto.putLong("iditem", Conversacion_Actual.getIditem());
	                ver_producto.putExtras(bproducto);
	                startActivity(ver_producto);
			  }
		    } 
        catch (Exception ef) {}
		break;

        // Flips the silenced flag between 0 and 1, both in memory and in the database row for this
        // conversation ID.
        case R.id.action_chat_silenciar:
			try {
				if (Conversacion_Actual!=null) {
					if (Conversacion_Actual.getSilenciado()==0) {
						Conversacion_Actual.setSilenciado(1);
						TdgDB wendodb = new TdgDB(mContext);
						wendodb.CHAT_setSILENCIAR_CONVERSACION(Conversacion_Actual.getID(), 1);
					}
					else {
						Conversacion_Actual.setSilenciado(0);
						TdgDB wendodb = new TdgDB(mContext);
						wendodb.CHAT_setSILENCIAR_CONVERSACION(Conversacion_Actual.getID(), 0);
					}
				}
			
				updateCAPA_RESPONDER();
			
				//Refrescamos el Inbox Principal	
				Intent intent_update_inbox = new Intent("com.elrara.INBOX_UPDATE_CONVERSATION");
			    // Tells the inbox screen that this conversation changed so it can refresh its own
			    // list.
			    mContext.sendBroadcast(intent_update_inbox);
			} 
			catch (Exception ef) {}
		break; 
		
		// Same toggle for the blocked flag; blocking also hides the reply bar through
		// updateCAPA_RESPONDER.
		case R.id.action_chat_bloquear:
			try {
				if (Conversacion_Actual!=null) {
					if (Conversacion_Actual.getBloqueado()==0) {
						Conversacion_Actual.setBloqueado(1);
						TdgDB wendodb = new TdgDB(mContext);
						wendodb.CHAT_setBLOQUEAR_CONVERSACION(Conversacion_Actual.getID(), 1);
					}
					else {
						Conversacion_Actual.setBloqueado(0);
						TdgDB wendodb = new TdgDB(mContext);
						wendodb.CHAT_setBLOQUEAR_CONVERSACION(Conversacion_Actual.getID(), 0);
					}
				}
			
				updateCAPA_RESPONDER();
			
				//Refrescamos el Inbox Principal	
				Intent intent_update_inbox = new Intent("com.elrara.INBOX_UPDATE_CONVERSATION");
			    mContext.sendBroadcast(intent_update_inbox);
			} 
			catch (Exception ef) {}
		break; 						
	    default:
	       return super.onOptionsItemSelected(item);
	   }

	   return true;
	}//END
	 
	 
	 
	 /**
	  * Keeps the item references for updateCAPA_RESPONDER. A conversation with ID 0 hides silence
	  * and block; one without a user ID hides all four actions.
	  */
	 public boolean onCreateOptionsMenu(Menu menu) {
		    
		getMenuInflater().inflate(R.menu.menu_chat_chat, menu);
		
		mVerUsuarioMenuItem  = menu.findItem(R.id.action_chat_ver_usuario);
		mVerProductoMenuItem = menu.findItem(R.id.action_chat_ver_producto);
		mSilenciarUsuarioMenuItem  = menu.findItem(R.id.action_chat_silenciar);
		mBloquearUsuarioMenuItem  = menu.findItem(R.id.action_chat_bloquear);
		
		if (Conversacion_Actual!=null && Conversacion_Actual.getID()== 0) {
			mSilenciarUsuarioMenuItem.setVisible(false);
			mBloquearUsuarioMenuItem.setVisible(false);
		}
				
		if (Conversacion_Actual!=null && Conversacion_Actual.getIduser() == 0) {
			mVerUsuarioMenuItem.setVisible(false);
			mVerProductoMenuItem.setVisible(false);
			mSilenciarUsuarioMenuItem.setVisible(false);
			mBloquearUsuarioMenuItem.setVisible(false);
		}
		
		updateCAPA_RESPONDER();
		    
		return true;
	 }//END

	 
	 
    /**
     * The ad area starts hidden and is shown only by ADMOB_onReceiveAd after an ad loads;
     * exceptions are swallowed.
     */
    public void IniciaPublicidadAdmob() {
    	try {
			 areaAdmob = (LinearLayout)findViewById(R.id.areaAdmob);
			 areaAdmob.setVisibility(View.GONE);
			 
			 adView = (AdView)findViewById(R.id.adView);
			 adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                	ADMOB_onReceiveAd();
                }
                @Override
                public void onAdLeftApplication() {
                }
            });
			 
			 // An ad is requested only when the decimal digits of the MOSTRAR_PUBLI value contain
			 // a 3: for 13 a request is made, for 12 the area stays hidden.
			 if ( (new Integer(IConstants.getMOSTRAR_PUBLI(mContext)).toString().indexOf("3")>=0) ) {
				 
				 AdRequest ad_request = new AdRequest.Builder()
				                        .build();
				 adView.loadAd(ad_request);
			 }
			 
			 else {
				 if (areaAdmob.getVisibility()==View.VISIBLE) areaAdmob.setVisibility(View.GONE);
			 }
			 
		 } catch (Exception e1) {
		 }
    }
    
	/**
	 * Shows the ad area when an ad arrives; the visibility check avoids setting it again.
	 */
	public void ADMOB_onReceiveAd() {
			 try {
                  if (areaAdmob.getVisibility()!=View.VISIBLE) areaAdmob.setVisibility(View.VISIBLE);
	         }
			 catch (Exception e1) {}
	}

    public void onFailedToReceiveAd() {
		
    }
    
    /**
     * Assigned in IniciaPublicidadAdmob and read in ADMOB_onReceiveAd.
     */
    public static LinearLayout areaAdmob;
    public static AdView adView;
    
    /**
     * Shows the server's no-permission notice, parsed as HTML, in a dialog. A tap outside or the
     * close button dismisses it, and failures are ignored.
     */
    public void MUESTRA_USUARIO_NO_PERMISO_CONTACTAR(String mensaje) {
		try {
		    LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        View layout = inflater.inflate(R.layout.show_app_rating_market,new LinearLayout(mContext), false);

	        ContextThemeWrapper themedContext;
			// Holo light dialog theme from API 11 onward, and the older light theme below that.
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
  				themedContext= new ContextThemeWrapper( this , android.R.style.Theme_Holo_Light_Dialog_NoActionBar) ;
			}
			else {
  			    themedContext= new ContextThemeWrapper( this , android.R.style.Theme_Light_NoTitleBar) ;
			}

	        AlertDialog.Builder builder = new AlertDialog.Builder(themedContext);
	        builder.setView(layout);
	        

	        TextView descripcion = (TextView)layout.findViewById(R.id.descripcion);
	        descripcion.setText(Html.fromHtml(mensaje));
	        
	
	        builder.setNegativeButton(getResources().getString(R.string.contactar_cerrar).toUpperCase(), new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int id) {
		        }
	        });
	
		    AlertDialog alertDialog = builder.create();
		    alertDialog.setCanceledOnTouchOutside(true);
		    alertDialog.show();
		} catch (Exception e1) {}
	}
              
  
     /**
      * Builds each row from Conversacion_Actual's message list. A new view is inflated for every
      * row, so the layout can vary with direction, length and whether the row is an info message.
      */
     private class miAdapterChat extends BaseAdapter {

	    private LayoutInflater mInflater;

	    @Override
        public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		public miAdapterChat(Context context) {
	        mInflater = LayoutInflater.from(context); 
	    }
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	
	    	String texto_filtrado;
            TextView mensaje;
            int longitud_message_short;
            int TYPE_OF_MESSAGE;
	    	try {
	    		
	    		Message mesage = null;
	    		
	    		Notification Notification_item = Conversacion_Actual;
	    		
	    		// The position maps straight onto the message list, which holds getCount items.
	    		mesage = Notification_item.getMensajes().get(position);
	    		
	    		texto_filtrado = mesage.getTexto();
	    		TYPE_OF_MESSAGE = ChatService.getTYPE_OF_MESSAGE(texto_filtrado);
	    		boolean message_is_infoapp = false;
	    		
	    		// A message containing "Info app:" is shown as an info row, with its text first
	    		// passed through ReplaceINFO_APP.
	    		if (texto_filtrado.indexOf("Info app:")>-1) {
	    			message_is_infoapp = true;
	    			try {
                     texto_filtrado = ChatService.ReplaceINFO_APP(texto_filtrado,mContext);
	    			}
	    			catch (Exception ef) {
	    			}
	    		}
                
	    		// Cut-off for the short bubble layouts: 49 characters gives the short layout, 50
	    		// the normal one.
	    		longitud_message_short=50;
	    			
	    		//1 y 10 entrantes, el resto salientes
	    			if (!message_is_infoapp) {
	    					
	    		      //OUT
	    		      if (mesage.getInOut()==2) {
	    		    	  
	    		    	  //SHORT MESSAGES
	    		    	  if (texto_filtrado.length()<longitud_message_short) {
	    		    		  convertView = mInflater.inflate(R.layout.chat_messagechatout_short, null);
	    		    	  }
	    		    	  //LARGER MESSAGES
	    		    	  else {	    		    	  
	    		    		  convertView = mInflater.inflate(R.layout.chat_messagechatout, null);
	    			      }
	    			     
				      }
	    		      //IN
	    		      else if (mesage.getInOut()==1 || mesage.getInOut()==10) {
	    				      
	    		    		//SHORT MESSAGES
	    		    		if (texto_filtrado.length()<longitud_message_short) {
	    		    			convertView = mInflater.inflate(R.layout.chat_messagechatin_short, null);
	    		    		}
	    		    		//LARGER MESSAGES
	    		    		else {	    		    	  
	    		    			convertView = mInflater.inflate(R.layout.chat_messagechatin, null);
	    		    		}
				      }
	    		      //OUT
	    		      else {
	    		    	  if (texto_filtrado.length()<longitud_message_short) {
	    		    		  convertView = mInflater.inflate(R.layout.chat_messagechatout_short, null);
	    		    	  }
	    		    	  else {
	    		    		  convertView = mInflater.inflate(R.layout.chat_messagechatout, null);
	    		    	  }
	    		      }
	  	    		  
		  	    		// Normal bubbles pick their layout by length before filtering; info rows
		  	    		// filter first and then test the length.
		  	    		texto_filtrado = ChatService.getFILTERED_TEXT_IN_MESSAGE(texto_filtrado, TYPE_OF_MESSAGE);
		 	    		
	    			}
	    			else {
		  	    		texto_filtrado = ChatService.getFILTERED_TEXT_IN_MESSAGE(texto_filtrado, TYPE_OF_MESSAGE);
		  	    		
	    			    convertView = mInflater.inflate(R.layout.chat_messagechat_info, null);
	    			    // Short info text, under 50 characters after filtering, is centered.
	    			    if (texto_filtrado.length()<50) {
	                       //Ponemos el mensaje centrado
	    			       TextView mensaje2 = (TextView)convertView.findViewById(R.id.mensaje);
	                       mensaje2.setGravity(Gravity.CENTER);
	    			    }
					  
	    			}
	    			    
	    		    //CLOCK
	    			String _fecha = "";			
					// Every row gets a time label from the message's date-and-time string.
					_fecha = ChatService.mostrar_fecha_mensaje(mesage.getDateAndTime(),getApplicationContext(),true);
										
					TextView fecha = (TextView) convertView.findViewById(R.id.fecha);
					fecha.setText(_fecha);
					
					//MOSTRAR EL DIA DEL MENSAJE CON FECHA
					if (mesage.getFlagMostrarCambioDeDia()==1 && position!=0) {
						
						// The day separator appears only when the message's flag is 1 and it is
						// not the first row.
						LinearLayout capanuevodia = (LinearLayout) convertView.findViewById(R.id.nuevodia);
						capanuevodia.setVisibility(View.VISIBLE);
						
						TextView texto_nuevo_dia = (TextView) convertView.findViewById(R.id.nuevodia_text);
						try {
							// If parsing with Inbox.dateFormatIn fails, the separator stays
							// visible with the layout's own text.
							Date fechaMensajeActual = Inbox.dateFormatIn.parse(mesage.getDateAndTime());
							int ANIO_ACTUAL;
							int MES_ACTUAL;
							int DIA_ACTUAL;
							Calendar cal = Calendar.getInstance();
							cal.setTime(fechaMensajeActual);
							ANIO_ACTUAL = cal.get(Calendar.YEAR);
	    					// Calendar.MONTH is zero-based and is passed as is to getNOMBRE_MES;
	    					// the label is day, space, upper-cased month name, comma and year.
	    					MES_ACTUAL = (cal.get(Calendar.MONTH));
	    					DIA_ACTUAL = cal.get(Calendar.DATE);
							
	    					//Seteamos el HOY
	    					String extra_hoy = "";
	    					Calendar calhoy = Calendar.getInstance();
	    					// Matching day, month and year against now adds the upper-cased
	    					// "today" word in front.
	    					if (calhoy.get(Calendar.DATE)==cal.get(Calendar.DATE) && calhoy.get(Calendar.MONTH)==cal.get(Calendar.MONTH) && calhoy.get(Calendar.YEAR)==cal.get(Calendar.YEAR))  {
	    						extra_hoy = mContext.getResources().getString(R.string.chat_general_title_hoy).toUpperCase() + " ";
	    					}
	    					
							texto_nuevo_dia.setText(extra_hoy + DIA_ACTUAL + " " + ChatService.getNOMBRE_MES(MES_ACTUAL,mContext).toUpperCase() + ", " + ANIO_ACTUAL);
						 } catch (Exception e1) {}
					}
					
					mensaje = (TextView) convertView.findViewById(R.id.mensaje);
					
					//IMAGEN SENT
		    		if (!message_is_infoapp && (mesage.getInOut()==0 || mesage.getInOut()==2 )) {

		    		    //Queremos conocer el estado de la entrega
						ImageView imgstatus = (ImageView) convertView.findViewById(R.id.status_sent);
					    if (mesage.getEstadoEntrega()==1) {
					    	imgstatus.setImageResource(R.drawable.chat_check1);
					    }
					    else if (mesage.getEstadoEntrega()==2) {
					    	imgstatus.setImageResource(R.drawable.chat_check1);
					    }
					    else if (mesage.getEstadoEntrega()==3) {
					    	imgstatus.setImageResource(R.drawable.chat_check3);
					    }
					    
					    //COLOR ERROR
					    else if (mesage.getEstadoEntrega()<=-1) {
					    	imgstatus.setImageResource(R.drawable.chat_check10);
					    }
					    
					    else {
					    	imgstatus.setImageResource(R.drawable.chat_check0);
					    }
					    
		    		    
		    		}
					
                }
				catch (Exception e) {
					// On any failure above, the row returns whatever convertView holds at that
					// point, and the message text is not set.
					System.out.println("Pasa exception e="+e.getMessage());
					return convertView;
				}

	    		try {
			    		// Empty filtered text leaves the layout's default text in place.
			    		if (texto_filtrado!=null && !"".equalsIgnoreCase(texto_filtrado)) {
                            mensaje.setText(Html.fromHtml(texto_filtrado,null,null));
			    		}
	    		} 
	    		catch (Exception ee) {}
	    		
	    	return convertView;
	    }

	    @Override
	    public int getCount() {
	    	int numero_chat = 0;
	    	// A missing message list counts as zero rows.
	    	if (Conversacion_Actual.getMensajes()!=null) numero_chat = Conversacion_Actual.getMensajes().size();
	        return numero_chat;
	    }

	    @Override
	    public Object getItem(int position) {
	        // Returns the position instead of the message; rows are built from Conversacion_Actual
	        // in getView.
	        return position;
	    }

	    @Override
	    public long getItemId(int position) {
	        return position;
	    }	
	}
	 
}
