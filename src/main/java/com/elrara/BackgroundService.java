/*
 * Polls the server for new products while the app is in the background and new-product alerts are
 * enabled, then shows a notification and syncs chat messages. All the work runs on one new thread.
 * It builds a query from the saved search, reads the item count and highest item ID from the
 * reply, raises the stored highest ID and notifies. It then makes sure the database folder exists,
 * opens TdgDB, and sends and fetches messages through BatchService.
 */
package com.elrara;

import android.content.Context;

import com.zallatia.BatchService;
import com.zallatia.ChatService;
import com.zallatia.TdgDB;

import java.io.File;
import java.net.URLEncoder;
import java.util.Calendar;

/**
 * Servicio utilizado para gestionar las acciones de la aplicación en segundo plano
 */
public class BackgroundService
{
	public static void ejecutaTodasLasTareasEnBackground(final Context mycontext)
	{
		  if(CommunicationService.isAppIsInBackground(mycontext) && (IConstants.getAvisarNuevosProductos(mycontext) == 1))
		  {
			  final Context context = mycontext;
			  Thread accionThread = new Thread(new Runnable()
			  {
					public void run()
					{
						/* COMPROBAR SI EL USUARIO TIENE ALGUNA BUSQUEDA MARCADA */	
						if(IConstants.searchHasToBeReseted(context))
						{
							IConstants.setCurrentSearch(context, null);  
						}
						
						String FILTER = "";
						SearchVo search = IConstants.getCurrentSearch(context);
						if(search != null)
						{
							// maxiditem is always sent, and storing the highest returned ID below
							// makes later polls report only newer items. Example: lat 40.4, long
							// -3.7, text bici, category 5 and a stored max of 120 give
							// &maxiditem=120&latitud=40.4&longitud=-3.7&text=bici&idcategory=5.
							FILTER  += "&maxiditem="+IConstants.getMAX_IDITEM_SEARCH(context);
							
							if(search.getLatitud() != 0 || search.getLongitud() != 0)
							{
								FILTER += "&latitud="+search.getLatitud()+"&longitud="+search.getLongitud();
							}
							
							// A null text passes this test and is sent as an empty &text= value.
							if(!"".equalsIgnoreCase(search.getText()))
							{
								try
								{
									String text = search.getText();
									if(text == null)
									{
										text = "";
									}
									text = URLEncoder.encode(text.trim(), "iso-8859-1");
									FILTER += "&text="+text;
								}
								catch(Exception e)
								{
									
								}
							}
							
							if(search.getCategoria() > 0)
							{
								FILTER += "&idcategory="+search.getCategoria();
							}
						}
						else
						{
							FILTER += "&maxiditem="+IConstants.getMAX_IDITEM_SEARCH(context);
						}

						String response = CommunicationService.ObtainResponseFromURL(context,"http://www.appserver.example/tdg/servlet/appconnectiontwin?cmd=searchitemsv3"+FILTER, true);
					
						if(response != null && !"".equalsIgnoreCase(response))
						{
							try
							{
								// A missing or non-numeric tag throws here, and the catch then
								// skips both the ID update and the notification.
								int NUM_ITEMS_ENCONTRADO = Integer.valueOf(ChatService.GET_TAG_ENVIO(response, "nbitems"));
								long ID_MAX_RETURNED = Long.valueOf(ChatService.GET_TAG_ENVIO(response, "maxiditem"));
								
								if(NUM_ITEMS_ENCONTRADO > 0 && ID_MAX_RETURNED > 0)
								{
									if(ID_MAX_RETURNED > 0 && (ID_MAX_RETURNED > IConstants.getMAX_IDITEM_SEARCH(context)))
									{
										IConstants.setMAX_IDITEM_SEARCH(context, ID_MAX_RETURNED);
									}
									
									String MENSAJE_A_MOSTRAR = "";
									
									// With no saved or current search the generic new-products
									// text is used, otherwise the nearby text. In both, XXX is
									// replaced by the item count.
									if(IConstants.getUserSearch(context) == null && IConstants.getCurrentSearch(context) == null )
									{
										MENSAJE_A_MOSTRAR = context.getResources().getString(R.string.notificacion_tienes_productos_nuevos).replaceAll("XXX", Integer.valueOf(NUM_ITEMS_ENCONTRADO).toString());
									}
									else
									{
										MENSAJE_A_MOSTRAR = context.getResources().getString(R.string.notificacion_tienes_productos_cerca).replaceAll("XXX", Integer.valueOf(NUM_ITEMS_ENCONTRADO).toString());			
									}
								
									if(!"".equalsIgnoreCase(MENSAJE_A_MOSTRAR))
									{
										boolean avisar_con_sonidos = true;
										 Calendar c = Calendar.getInstance();
										int hora_del_dia = c.get(Calendar.HOUR_OF_DAY);
										// Sound is allowed only from 10:00 to 21:59 local time;
										// outside that window the notification is silent.
										if(hora_del_dia >= 10 && hora_del_dia < 22)
										{
											avisar_con_sonidos = true;
										}
										else
										{
											avisar_con_sonidos = false;
										}
										
							            CommunicationService.ShowNotification(context,context.getResources().getString(R.string.notificacion_title), MENSAJE_A_MOSTRAR, avisar_con_sonidos);
									}
								}
							}
							catch(Exception e)
							{ }
						}
						
						try
						{
						     // Runs whether or not the search returned anything. If external
						     // storage is unavailable the folder step is skipped, but the database
						     // and message sync still run.
						     File externo = context.getExternalFilesDir(null);
						     File directoriotwin = externo == null ? null : new File(externo.getAbsolutePath(), IConstants.PATH_APP_DB);
						     if(directoriotwin != null && !directoriotwin.exists())
						     {
						    	 directoriotwin.mkdirs();
						     }
						     
						     new TdgDB(context); // para la creacion de base de datos
						     BatchService.ENVIAR_MENSAJES(context);
						     BatchService.COMPROBAR_Y_RECIBIR_NUEVOS_MENSAJES(context);
						}
						catch(Exception e)
						{
							
						}
					}	
				}) ;  					
				accionThread.start();	
		  }
	}
}
