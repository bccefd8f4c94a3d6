/*
 * Handles incoming GCM push messages in two ways. Messages from the global topic carry
 * per-language texts and an ID, and each ID is shown once, tracked in a dash-delimited list in
 * shared preferences. Other messages start with a one-character command and, for a logged-in user,
 * hand a notification or message ID to BatchService on a new thread.
 */
package com.welvolix;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.zallatia.BatchService;
import com.zallatia.ChatService;
import com.elrara.CommunicationService;
import com.elrara.IConstants;
import com.elrara.R;
import com.elrara.UtilsService;

import java.util.Locale;

/**
 * Servicio que recibe los mensajes push y los muestra o procesa
 */
public class MyGcmListenerService extends GcmListenerService
{
	@Override
	public void onMessageReceived(String from, Bundle data)
	{
		String message = data.getString("message");
		String titulo = "";
		
		/* SEGURO TOTAL ANTI FALLOS */
		if(message != null)
		{
			
			boolean avisar_con_sonidos = true;
			// This topic name matches the one RegistrationIntentService subscribes to.
			if(from.startsWith("/topics/global-tdg-v2"))
			{
				
				String idmensaje = ChatService.GET_TAG_ENVIO(message, "id");
				
				if(idmensaje != null && !"".equalsIgnoreCase(idmensaje) && !getIfIsMensajeProcesado(getApplicationContext(), idmensaje))
				{
					// Marked as processed before display, so a message that turns out to have no
					// usable text is still never shown again.
					setIdmensajeAsProcesado(getApplicationContext(), idmensaje);

					String mensaje_a_mostrar = "";
					String idlanguage = Locale.getDefault().getLanguage();
					
					// Picks the text tagged with the device language code, such as es, and falls
					// back to the df tag.
					mensaje_a_mostrar = ChatService.GET_TAG_ENVIO(message, idlanguage);
					if(mensaje_a_mostrar == null || "".equalsIgnoreCase(mensaje_a_mostrar))
					{
						mensaje_a_mostrar = ChatService.GET_TAG_ENVIO(message, "df"); // values default lenguaje
					}
					
					if(mensaje_a_mostrar != null && !"".equalsIgnoreCase(mensaje_a_mostrar))
					{
						String contenido = "";
						
						// Text before the first underscore is the title: Ofertas_Hoy gives title
						// Ofertas and body Hoy. A leading underscore leaves the title empty, so
						// the default title below is used.
						if(mensaje_a_mostrar.contains("_"))
						{
							titulo = mensaje_a_mostrar.substring(0,mensaje_a_mostrar.indexOf("_"));
							contenido = mensaje_a_mostrar.substring(mensaje_a_mostrar.indexOf("_")+1);
						}
						else
						{
							 contenido = mensaje_a_mostrar;
						}
					
						if("".equalsIgnoreCase(titulo))
						{
							titulo = getResources().getString(R.string.notificacion_title);
						}
						
						if(contenido != null && !"".equalsIgnoreCase(contenido))
						{
						    // The body is saved before showing; <br> tags become spaces only in
						    // the notification.
						    IConstants.setTOPIC_MESSAGE(this,contenido);
						    
				            CommunicationService.ShowNotification(this,titulo.replaceAll("<br>", " "), contenido.replaceAll("<br>", " "), avisar_con_sonidos);     		    
						}
					}
				}
				
			}
			else
			{
				if(message.contains("_"))
				{
					titulo = message.substring(0,message.indexOf("_"));
					message.substring(message.indexOf("_")+1);
				}

				if("".equalsIgnoreCase(titulo))
				{
					titulo = getResources().getString(R.string.notificacion_title);
				}

				/*
				 * ACCIONES PARA INTERACCION CON LA APP DESDE FUERA
				 */
				if(IConstants.getCURRENT_USER_ID(MyGcmListenerService.this) > 0)
				{
				    final String notificacion = message;

				    if(notificacion != null)
				    {
				    	try
				    	{
				    		if(!"".equalsIgnoreCase(notificacion))
				    		{
								   // Example: 25_9-42 gives command 2 and rest 5_9-42; command 1
								   // passes the whole rest as the ID.
								   final String cmd = notificacion.substring(0, 1);
								   final String uniqueUD    = notificacion.substring(1);
								   if("1".equalsIgnoreCase(cmd))
								   {
									    final Context service = MyGcmListenerService.this;
										Thread accionThread = new Thread(new Runnable()
										{
											@Override
											public void run()
											{
												BatchService.NEW_VERSION_writeNotificationIN_ToFile(service, uniqueUD, null);
											}
										}) ;  					
										accionThread.start();					
								   }
								   else if("2".equalsIgnoreCase(cmd))
								   {
										// The rest splits as user_notification-message: 5_9-42
										// yields 5, 9 and 42, and only 42 is written. A missing _
										// or - makes substring throw, and the catch drops the
										// message.
										int posicion_guion  = uniqueUD.indexOf("_");
										final String iduseruser = uniqueUD.substring(0, posicion_guion);
										final String aux_notificacion    = uniqueUD.substring(posicion_guion+1);

										posicion_guion  = aux_notificacion.indexOf("-");
										final String id_notificacion  = aux_notificacion.substring(0, posicion_guion);
										final String id_mensaje    = aux_notificacion.substring(posicion_guion+1);
										
										if(id_notificacion != null && id_mensaje != null)
								   		{
											   final Context service = MyGcmListenerService.this;
											   Thread accionThread = new Thread(new Runnable()
											   {
												   @Override
												   public void run()
												   {
													   BatchService.NEW_VERSION_writeNotificationIN_ToFile(service, id_mensaje, null);
												   }
											   }) ;
											   accionThread.start();
										}
								   }
				    		}
				    	}
				    	catch(Exception e)
				    	{ }
				    }
				}
			}
		}
	}

	public static boolean getIfIsMensajeProcesado(Context context,String idmensaje)
	{
		boolean returned = false;
		String procesados_actuales = getMensajesProcesados(context);
		// IDs are wrapped in dashes so that 7 matches -7- but not -17- or -72-.
		if(procesados_actuales.contains("-"+idmensaje+"-"))
		{
			returned = true;
		}
		return returned;
	}
	
	public static void setIdmensajeAsProcesado(Context context,String idmensaje)
	{
		String procesados_actuales = getMensajesProcesados(context);
		
		if(!procesados_actuales.contains("-"+idmensaje+"-"))
		{
			// commit writes synchronously before returning, so a check made right after sees the
			// new ID.
			procesados_actuales += "-"+idmensaje+"-";
			setMensajesProcesados(context,procesados_actuales);
		}
	}	
	
	
	public static String getMensajesProcesados(Context context)
	{
		String procesados = "";
		try
		{
			 SharedPreferences prefs = context.getSharedPreferences("tdgsetting", Context.MODE_PRIVATE);
			 // Returns an empty list when nothing is stored or reading fails, so every ID then
			 // counts as new.
			 procesados = prefs.getString("FLAG_MSG_GLOBAL_CONTACTADOS","");
		}
		catch(Exception e)
		{ 
		
		}
		return procesados;
	}
	
	public static void setMensajesProcesados(Context context, String newvalue)
	{
		SharedPreferences prefs = context.getSharedPreferences("tdgsetting", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("FLAG_MSG_GLOBAL_CONTACTADOS", newvalue);
		editor.commit();
	}
}
