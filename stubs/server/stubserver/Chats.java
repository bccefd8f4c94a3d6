package stubserver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import stubserver.Datos.Producto;
import stubserver.Datos.Usuario;
import stubserver.StubServer.Comando;
import stubserver.StubServer.Peticion;

/**
 * STAND-IN, not the app's real server: the chat commands of StubServer, written from
 * com.zallatia.BatchService. The messages between users are kept in Datos.mensajes until they are
 * confirmed. The push the real server would send to the receiver ("1" and the message id, as
 * MyGcmListenerService reads it) is written to StubServer.log, since nothing here can push.
 */
public class Chats {

	static class Mensaje {
		long id, de, para, iditem;
		String texto, fecha;
		boolean entregado;              // confirmado con acuserecibo
	}

	static void registra(Map<String, Comando> c) {
		c.put("sendchat", Chats::sendchat);
		c.put("compruebanuevos", Chats::compruebanuevos);
		c.put("acuserecibo", Chats::acuserecibo);
	}

	// BatchService.ENVIAR_MENSAJES: los parámetros de permisosendchat y texto; "OK" o el rechazo
	static String sendchat(Peticion p) {
		String permiso = Comandos.permisosendchat(p);
		if (!"OK".equals(permiso)) {
			return permiso;
		}
		if (p.primero("texto").trim().length() == 0) {
			return "ERROR_NO_TEXT";
		}
		Mensaje m = new Mensaje();
		m.id = Datos.mensajes.size() + 1;
		m.de = p.quien.id;
		m.para = p.numero("iduserto");
		m.iditem = p.numero("iditem");
		m.texto = p.primero("texto").trim();
		m.fecha = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
		Datos.mensajes.add(m);
		StubServer.log.add("Push to: " + m.para + "\n\n1" + m.id);
		return "OK";
	}

	// BatchService: los mensajes sin confirmar de quien pregunta, o con idmensaje solo ese (push)
	static String compruebanuevos(Peticion p) {
		Usuario yo = p.quien;
		if (yo == null) {
			return "ERROR_USER_NOT_FOUND";
		}
		StringBuilder sb = new StringBuilder("<mensajes>");
		for (Mensaje m : Datos.mensajes) {
			if (m.para == yo.id && (p.tiene("idmensaje") ? m.id == p.numero("idmensaje") : !m.entregado)) {
				Usuario de = Datos.usuarios.get(m.de);
				Producto x = Datos.productos.get(m.iditem);
				sb.append("<mensaje>").append(Comandos.tag("idmensaje", m.id)).append(Comandos.tag("iduser", de.id))
						.append(Comandos.tag("nombre", de.nombre)).append(Comandos.tag("ptimagenuser", de.avatar != null ? de.id + ".jpg" : ""))
						.append(Comandos.tag("iditem", x.id)).append(Comandos.tag("rfitem", x.titulo))
						.append(Comandos.tag("ptimagenitem", x.imagenes.isEmpty() ? "" : x.imagenes.get(0)))
						.append(Comandos.tag("texto", m.texto)).append(Comandos.tag("fecha", m.fecha)).append("</mensaje>");
			}
		}
		return sb.append("</mensajes>").toString();
	}

	// BatchService: idmensaje recibido por quien pregunta
	static String acuserecibo(Peticion p) {
		for (Mensaje m : Datos.mensajes) {
			if (p.quien != null && m.para == p.quien.id && m.id == p.numero("idmensaje")) {
				m.entregado = true;
				return "OK";
			}
		}
		return "ERROR_NO_MESSAGE";
	}
}
