package com.zallatia;

import android.content.Context;
import android.content.Intent;

import com.elrara.CommunicationService;
import com.elrara.IConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Envío y recepción de los mensajes del chat con el servidor. Se llama desde hilos de trabajo;
 * los métodos van sincronizados para que dos hilos no envíen ni guarden dos veces lo mismo.
 * Estados de entrega de un mensaje propio: -1 pendiente de subir, 1 enviado, -2 rechazado.
 */
public class BatchService {

	/**
	 * Each chat command is appended to this base as cmd=<name>, and its parameters follow with &.
	 */
	private static final String URL_CHAT = IConstants.TDG_HOST_SERVICE + IConstants.TDG_URL + "?cmd=";

	/**
	 * Guarda el mensaje saliente como pendiente y devuelve "idconversacion-idmensaje".
	 */
	public static synchronized String writeNotificationOUTToFile(Context context, long iduserto, String nombre, String ptimagenuser, long iditem, String rfitem, String ptimagenitem, String texto, int estado_entrega, String parametros) {
		// This stays 0 if storing throws, so the caller gets "0-<idmensaje>", for example "0-123".
		long idconversacion = 0;
		long idmensaje = ChatService.getUniqueIdentifier();
		try {
			Message mensaje = new Message();
			mensaje.setIdmensaje(idmensaje);
			mensaje.setIduser(iduserto);
			mensaje.setNombre(nombre);
			mensaje.setPtimagenuser(ptimagenuser);
			mensaje.setIditem(iditem);
			mensaje.setRfitem(rfitem);
			mensaje.setPtimagenitem(ptimagenitem);
			mensaje.setTexto(texto);
			// A new formatter on each call, because SimpleDateFormat is not thread-safe. The time
			// is the device's local time.
			mensaje.setDateAndTime(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()));
			// 2 marks an outgoing message; received ones use 1.
			mensaje.setInOut(2);
			mensaje.setEstadoEntrega(estado_entrega);
			mensaje.setParametrosEnvio(parametros);

			Notification conversacion = new Notification();
			conversacion.setIduser(iduserto);
			conversacion.setIditem(iditem);
			conversacion.setMensaje(texto);
			conversacion.setEstadoEntrega(estado_entrega);
			// One call stores the message and creates or updates its conversation. An exception
			// leaves idconversacion at 0 and is not reported.
			idconversacion = new TdgDB(context).CHAT_insert_update_CONVERSACION(conversacion, mensaje);
		} catch (Exception e) {}
		// Screens are told to refresh even when storing failed.
		avisarPantallas(context);
		return idconversacion + "-" + idmensaje;
	}

	/**
	 * Sube los mensajes pendientes (sendchat con los parámetros guardados en aux2). Sin respuesta
	 * siguen pendientes; un rechazo del servidor los deja en -2.
	 */
	public static synchronized void ENVIAR_MENSAJES(Context context) {
		TdgDB tdgdb = new TdgDB(context);
		// Only messages still waiting to be uploaded are read; each is sent by itself.
		ArrayList<Message> pendientes = tdgdb.CHAT_recuperaMensajesPendienteSubirServer();
		for (Message mensaje : pendientes) {
			// An exception for one message leaves it pending and does not stop the others.
			try {
				String parametros = mensaje.getParametrosEnvio();
				// The recipient and product come from the parameters saved when the message was
				// written. The text is encoded as ISO-8859-1, so the server must decode it with
				// that charset.
				String respuesta = CommunicationService.ObtainResponseFromURL(context, URL_CHAT + IConstants.CHAT_CMD_SENDCHAT
						+ "&iduserfrom=" + mensaje.getIdowner()
						+ "&iduserto=" + ChatService.GET_TAG_ENVIO(parametros, "iduserto")
						+ "&iditem=" + ChatService.GET_TAG_ENVIO(parametros, "iditem")
						+ "&texto=" + URLEncoder.encode(mensaje.getTexto(), "iso-8859-1"), false);
				// Only "OK", in any case, marks the message sent (1). Any other non-empty answer
				// marks it rejected (-2). An empty answer leaves it pending for the next call.
				if ("OK".equalsIgnoreCase(respuesta)) {
					tdgdb.CHAT_updateEstadoEntregaMensajeConversacion(mensaje.getIdmensaje(), 1, "");
				} else if (!"".equals(respuesta)) {
					tdgdb.CHAT_updateEstadoEntregaMensajeConversacion(mensaje.getIdmensaje(), -2, "");
				}
			} catch (Exception e) {}
		}
		// Screens are told whenever something was pending, even if no state changed.
		if (pendientes.size() > 0) {
			avisarPantallas(context);
		}
	}

	/**
	 * Recibe los mensajes que esperan al usuario actual en el servidor.
	 */
	public static synchronized void COMPROBAR_Y_RECIBIR_NUEVOS_MENSAJES(Context context) {
		// With no logged-in user (id 0 or less), the server is not asked.
		if (IConstants.getCURRENT_USER_ID(context) > 0) {
			recibirMensajes(context, CommunicationService.ObtainResponseFromURL(context, URL_CHAT + IConstants.CHAT_CMD_COMPRUEBA_NUEVOS, false));
		}
	}

	/**
	 * Push de chat: recibe el mensaje id que nombra el push.
	 */
	public static synchronized void NEW_VERSION_writeNotificationIN_ToFile(Context context, String id, String parametros) {
		// Unlike the periodic check, this asks for the single message named by id.
		recibirMensajes(context, CommunicationService.ObtainResponseFromURL(context, URL_CHAT + IConstants.CHAT_CMD_COMPRUEBA_NUEVOS + "&idmensaje=" + id, false));
	}

	/**
	 * Guarda cada mensaje de la respuesta como no leído en su conversación (por usuario y producto),
	 * salvo si está bloqueada, confirma su recepción y avisa con una notificación si no hay silencio.
	 * Los de la conversación abierta en el Chat se guardan ya leídos y sin notificación.
	 */
	private static void recibirMensajes(Context context, String respuesta) {
		TdgDB tdgdb = new TdgDB(context);
		long idowner = IConstants.getCURRENT_USER_ID(context);
		int nuevos = 0;
		int leidos = 0;
		// An empty or unparsable answer yields no messages, so nothing is stored or acknowledged.
		for (MessageIN entrante : leerMensajes(respuesta)) {
			try {
				// A conversation is looked up by owner, sender and product; if none exists, a new
				// Notification starts one.
				Notification conversacion = tdgdb.CHAT_recuperaNotificacion(idowner, entrante.getIduser(), entrante.getIditem());
				if (conversacion == null) {
					conversacion = new Notification();
				}
				// A message counts as read only while the chat screen is in front showing this
				// very conversation. A new conversation (ID 0) can never be the open one.
				boolean abierta = Inbox.isAppInForegroundMode_Chat && conversacion.getID() > 0 && conversacion.getID() == Inbox.ID_CURRENT_CONVERSATION_CHAT;
				// A blocked conversation stores nothing, but the message still reaches the receipt
				// below.
				if (conversacion.getBloqueado() == 0) {
					Message mensaje = new Message();
					// An empty or non-numeric id throws here, which skips the message without
					// acknowledging it.
					mensaje.setIdmensaje(Long.valueOf(entrante.getIdmensaje()));
					mensaje.setIduser(entrante.getIduser());
					mensaje.setNombre(entrante.getNombre());
					mensaje.setPtimagenuser(entrante.getPtimagenuser());
					mensaje.setIditem(entrante.getIditem());
					mensaje.setRfitem(entrante.getRfitem());
					mensaje.setPtimagenitem(entrante.getPtimagenitem());
					mensaje.setTexto(entrante.getMensaje());
					mensaje.setDateAndTime(entrante.getFecha());
					mensaje.setInOut(1);
					conversacion.setMensaje(entrante.getMensaje());
					// Each message outside the open conversation adds one to the unread count,
					// e.g. 2 becomes 3.
					conversacion.setEstadoLeido(conversacion.getEstadoLeido() + (abierta ? 0 : 1));
					// 0 is none of the outgoing states (-1, 1, -2).
					conversacion.setEstadoEntrega(0);
					// A result of 0 or less is not counted and shows no notification.
					if (tdgdb.CHAT_insert_update_CONVERSACION(conversacion, mensaje) > 0) {
						nuevos++;
						if (abierta) {
							leidos++;
						} else if (conversacion.getSilenciado() == 0 && IConstants.getFLAG_SILENCIAR_CONVERSACIONES(context) == 0) {
							CommunicationService.ShowNotification(context, entrante.getNombre(), entrante.getMensaje(), true);
						}
					}
				}
				// A receipt is sent for every parsed message, stored or blocked, as long as the
				// steps above did not throw.
				CommunicationService.ObtainResponseFromURL(context, URL_CHAT + IConstants.CHAT_CMD_ACUSE_RECIBO + "&idmensaje=" + entrante.getIdmensaje(), false);
			} catch (Exception e) {}
		}
		if (nuevos > 0) {
			// The badge grows only by messages not already read: 3 new with 1 in the open chat
			// raise it by 2.
			IConstants.setFLAG_MOSTRAR_MENU_MENSAJES(context, IConstants.getFLAG_MOSTRAR_MENU_MENSAJES(context) + nuevos - leidos);
			avisarPantallas(context);
		}
	}

	/**
	 * Lee con DOM la respuesta de compruebanuevos: mensajes/mensaje con idmensaje, iduser, nombre,
	 * ptimagenuser, iditem, rfitem, ptimagenitem, texto y fecha.
	 */
	private static ArrayList<MessageIN> leerMensajes(String respuesta) {
		ArrayList<MessageIN> mensajes = new ArrayList<MessageIN>();
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(respuesta));
			Document doc = db.parse(is);
			// getElementsByTagName searches the whole tree, so a mensaje element at any depth is
			// read.
			NodeList nodos = doc.getElementsByTagName("mensaje");
			for (int i = 0; i < nodos.getLength(); i++) {
				Element nodo = (Element) nodos.item(i);
				MessageIN mensaje = new MessageIN();
				mensaje.setIdmensaje(getValor(nodo, "idmensaje"));
				// A missing or non-numeric iduser or iditem throws, and the catch ends the whole
				// parse. Messages read before it are kept; this one and later ones are lost.
				mensaje.setIduser(Long.valueOf(getValor(nodo, "iduser")));
				mensaje.setNombre(getValor(nodo, "nombre"));
				mensaje.setPtimagenuser(getValor(nodo, "ptimagenuser"));
				mensaje.setIditem(Long.valueOf(getValor(nodo, "iditem")));
				mensaje.setRfitem(getValor(nodo, "rfitem"));
				mensaje.setPtimagenitem(getValor(nodo, "ptimagenitem"));
				mensaje.setMensaje(getValor(nodo, "texto"));
				mensaje.setFecha(getValor(nodo, "fecha"));
				mensajes.add(mensaje);
			}
		} catch (Exception e) {}
		return mensajes;
	}

	private static String getValor(Element nodo, String tag) {
		String returned = "";
		try {
			// A missing tag makes item(0) null, the call throws, and the value stays the empty
			// string.
			returned = nodo.getElementsByTagName(tag).item(0).getTextContent();
		} catch (Exception e) {}
		return returned;
	}

	private static void avisarPantallas(Context context) {
		try {
			// The chat, inbox and drawer are each told to refresh; a failure to send is ignored.
			context.sendBroadcast(new Intent("com.elrara.CHAT_REFRESH_ADAPTER"));
			context.sendBroadcast(new Intent("com.elrara.INBOX_UPDATE_CONVERSATION"));
			context.sendBroadcast(new Intent("com.elrara.DOUPDATE_DRAWER"));
		} catch (Exception e) {}
	}
}
