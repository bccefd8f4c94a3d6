package com.zallatia;

import android.content.Context;

/**
 * Envío y recepción de los mensajes del chat con el servidor.
 */
public class BatchService {

	public static String writeNotificationOUTToFile(Context context, long iduserto, String nombre, String ptimagenuser, long iditem, String rfitem, String ptimagenitem, String texto, int estado_entrega, String parametros) {
		return "0-0";
	}

	public static void ENVIAR_MENSAJES(Context context) {
	}

	public static void COMPROBAR_Y_RECIBIR_NUEVOS_MENSAJES(Context context) {
	}

	public static void NEW_VERSION_writeNotificationIN_ToFile(Context context, String id, String parametros) {
	}
}
