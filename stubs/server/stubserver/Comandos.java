package stubserver;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stubserver.Datos.Contacto;
import stubserver.Datos.Producto;
import stubserver.Datos.Usuario;
import stubserver.StubServer.Comando;
import stubserver.StubServer.Peticion;

/**
 * STAND-IN, not the app's real server: the commands of StubServer, one method each, answered in
 * the forms the app's callers parse (CommunicationService, ViewProducto, Login, Chat...). They run
 * holding Datos.LOCK. A command is added with one line in registra() and its method.
 */
public class Comandos {

	// página de searchitemsv3 (la app pide la siguiente con countfrom = items ya cargados)
	static final int PAGINA = 6;
	// índices 0..8 de IConstants.getDISTANCIA_BUSQUEDA_TEXTO; 9 y 10 (país, mundo) sin límite
	static final int[] KM = {1, 5, 10, 20, 50, 100, 200, 500, 1000};
	// Search.VALOR_PREDETERMINADO_DISTANCIA, cuando la petición no trae distancia
	static final int DISTANCIA_POR_DEFECTO = 5;
	static final String ENLACE_ACTIVAR = "http://www.app.example/tdg/activar?code=";

	static void registra(Map<String, Comando> c) {
		c.put("searchitemsv3", Comandos::searchitemsv3);
		c.put("getitem", Comandos::getitem);
		c.put("bajaitem", Comandos::bajaitem);
		c.put("deleteitem", Comandos::deleteitem);
		c.put("deleteitemnominimos", Comandos::deleteitemnominimos);
		c.put("bloquearusuario", Comandos::bloquearusuario);
		c.put("activaritem", Comandos::activaritem);
		c.put("itemfavorite", Comandos::itemfavorite);
		c.put("itemspam", Comandos::itemspam);
		c.put("getpermissionchat", Comandos::getpermissionchat);
		c.put("contactitem", Comandos::contactitem);
		c.put("adminsendmessage", Comandos::adminsendmessage);
		c.put("permisosendchat", Comandos::permisosendchat);
		c.put("login", Comandos::login);
		c.put("register", Comandos::register);
		c.put("recordarpass", Comandos::recordarpass);
		c.put("updateusernoaddress", Comandos::updateusernoaddress);
		c.put("uploadavatar", Comandos::uploadavatar);
		c.put("getuser", Comandos::getuser);
		c.put("getuser_currentuser", Comandos::getuser_currentuser);
		Publicacion.registra(c);
		Chats.registra(c);
	}

	/* ------------------------------------------------------------------ búsqueda */

	// MainActivity.doSearchItems y BackgroundService (con maxiditem)
	static String searchitemsv3(Peticion p) {
		final double lat = p.real("latitud"), lng = p.real("longitud");
		boolean hayLugar = lat != 0 || lng != 0;
		int indice = p.tiene("distancia") ? (int) p.numero("distancia") : DISTANCIA_POR_DEFECTO;
		int limite = indice >= 0 && indice < KM.length ? KM[indice] : -1;
		List<String> palabras = new ArrayList<String>();
		for (String palabra : normaliza(p.primero("text")).split("[\\s,.;:]+")) {
			if (palabra.length() > 0) {
				palabras.add(palabra);
			}
		}
		long categoria = p.numero("idcategory");

		final Map<Long, Integer> puntos = new HashMap<Long, Integer>();
		final Map<Long, Double> distancias = new HashMap<Long, Double>();
		List<Producto> lista = new ArrayList<Producto>();
		for (Producto x : Datos.productos.values()) {
			if (!Datos.visible(x) || (categoria > 0 && x.categoria != categoria)) {
				continue;
			}
			int aciertos = 0;
			boolean todas = true;
			for (String palabra : palabras) {
				int n = 2 * veces(normaliza(x.titulo), palabra) + veces(normaliza(x.descripcion), palabra);
				todas = todas && n > 0;
				aciertos += n;
			}
			double km = hayLugar ? km(lat, lng, x.latitud, x.longitud) : 0;
			if (!todas || (hayLugar && limite > 0 && km > limite)) {
				continue;
			}
			puntos.put(x.id, aciertos);
			distancias.put(x.id, km);
			lista.add(x);
		}

		if (p.tiene("maxiditem")) {
			long max = p.numero("maxiditem");
			int nuevos = 0;
			long maxNuevo = max;
			for (Producto x : lista) {
				if (x.id > max) {
					nuevos++;
					maxNuevo = Math.max(maxNuevo, x.id);
				}
			}
			return "<items>" + tag("nbitems", nuevos) + tag("maxiditem", maxNuevo) + "</items>";
		}

		final int orden = (int) p.numero("order");
		final boolean cercanos = orden == 1 && hayLugar;
		Collections.sort(lista, new Comparator<Producto>() {
			public int compare(Producto a, Producto b) {
				if (cercanos && !distancias.get(a.id).equals(distancias.get(b.id))) {
					return Double.compare(distancias.get(a.id), distancias.get(b.id));
				}
				if (orden == 2 && !puntos.get(a.id).equals(puntos.get(b.id))) {
					return puntos.get(b.id) - puntos.get(a.id);
				}
				if (orden == 2 && a.vistas != b.vistas) {
					return b.vistas - a.vistas;
				}
				return a.alta != b.alta ? Long.compare(b.alta, a.alta) : Long.compare(b.id, a.id);
			}
		});

		StringBuilder sb = new StringBuilder("<items>");
		int desde = (int) Math.max(0, p.numero("countfrom"));
		for (int i = desde; i < lista.size() && i < desde + PAGINA; i++) {
			Producto x = lista.get(i);
			sb.append("<item>").append(tag("iditem", x.id)).append(tag("rfitem", x.titulo))
					.append(tag("ptimagen", x.imagenes.isEmpty() ? "" : x.imagenes.get(0))).append(tag("caducado", x.caducado));
			if (hayLugar) {
				sb.append(tag("distancia", Math.max(1, Math.round(distancias.get(x.id)))));
			}
			sb.append("</item>");
		}
		Usuario yo = p.quien;
		sb.append("<user>")
				.append(tag("timeupdate", yo != null ? "" + yo.timeupdate : Datos.ajustes[0]))
				.append(tag("showadsnew", yo != null ? yo.showadsnew : Datos.ajustes[1]))
				.append(tag("countintersticial", yo != null ? "" + yo.countintersticial : Datos.ajustes[2]))
				.append("</user></items>");
		return sb.toString();
	}

	static String normaliza(String s) {
		return Normalizer.normalize(s.toLowerCase(Locale.ROOT), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
	}

	static int veces(String texto, String palabra) {
		int n = 0;
		for (int i = texto.indexOf(palabra); i >= 0; i = texto.indexOf(palabra, i + 1)) {
			n++;
		}
		return n;
	}

	// distancia en km sobre la esfera (haversine)
	static double km(double lat1, double lng1, double lat2, double lng2) {
		double dlat = Math.toRadians(lat2 - lat1), dlng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dlat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dlng / 2), 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/* ------------------------------------------------------------------ producto */

	// ViewProducto.getItemFromServer -> CommunicationService.obtainProductoDetails
	static String getitem(Peticion p) {
		Producto x = Datos.productos.get(p.numero("iditem"));
		Usuario yo = p.activo();
		if (!Datos.existe(x) || (x.caducado == -1 && !Datos.duenoOAdmin(yo, x))) {
			return "ERROR_NO_ITEM_FOUND";
		}
		if (yo == null || yo.id != x.iduser) {
			x.vistas++;
		}
		Usuario dueno = Datos.usuarios.get(x.iduser);
		StringBuilder sb = new StringBuilder("<items><item>");
		sb.append(tag("iditem", x.id)).append(tag("rfitem", x.titulo)).append(tag("descripcion", x.descripcion))
				.append(tag("otrosdatos", x.otrosdatos)).append(tag("idcategoria", x.categoria));
		for (int i = 0; i < x.imagenes.size() && i < 5; i++) {
			sb.append(tag("imagen" + (i + 1), x.imagenes.get(i)));
		}
		sb.append(tag("iduser", dueno.id)).append(tag("nmuser", dueno.nombre))
				.append(tag("imagenuser", dueno.avatar != null ? dueno.id + ".jpg" : ""))
				.append(tag("numactivosuser", Datos.cuenta(dueno.id, 0))).append(tag("numcaducadosuser", Datos.cuenta(dueno.id, 1)))
				.append(tag("latitud", x.latitud)).append(tag("longitud", x.longitud)).append(tag("address", x.address))
				.append(tag("nbvistas", x.vistas)).append(tag("nblike", Datos.likes(x.id))).append(tag("caducado", x.caducado))
				.append(tag("permisoopinar", yo != null && yo.id != x.iduser ? 1 : 0))
				.append("</item></items>");
		return sb.toString();
	}

	// dar de baja (entregado): el dueño o un administrador
	static String bajaitem(Peticion p) {
		Producto x = Datos.productos.get(p.numero("iditem"));
		if (!Datos.existe(x)) {
			return "ERROR_NO_ITEM_FOUND";
		}
		if (!Datos.duenoOAdmin(p.activo(), x)) {
			return "ERROR_NO_PERMISSION";
		}
		x.caducado = 1;
		return "OK";
	}

	static String deleteitem(Peticion p) {
		Producto x = Datos.productos.get(p.numero("iditem"));
		if (!Datos.existe(x)) {
			return "ERROR_NO_ITEM_FOUND";
		}
		if (!Datos.duenoOAdmin(p.activo(), x)) {
			return "ERROR_NO_PERMISSION";
		}
		x.borrado = true;
		x.motivo = "deleteitem";
		return "OK";
	}

	static String deleteitemnominimos(Peticion p) {
		Producto x = Datos.productos.get(p.numero("iditem"));
		if (!Datos.existe(x)) {
			return "ERROR_NO_ITEM_FOUND";
		}
		if (!Datos.esAdmin(p.activo())) {
			return "ERROR_NO_PERMISSION";
		}
		x.borrado = true;
		x.motivo = "nominimos";
		return "OK";
	}

	// un administrador bloquea al dueño del producto y borra el producto
	static String bloquearusuario(Peticion p) {
		Producto x = Datos.productos.get(p.numero("iditem"));
		if (!Datos.existe(x)) {
			return "ERROR_NO_ITEM_FOUND";
		}
		Usuario yo = p.activo();
		if (!Datos.esAdmin(yo) || yo.id == x.iduser) {
			return "ERROR_NO_PERMISSION";
		}
		Datos.usuarios.get(x.iduser).bloqueado = true;
		x.borrado = true;
		x.motivo = "bloquearusuario";
		return "OK";
	}

	static String activaritem(Peticion p) {
		Producto x = Datos.productos.get(p.numero("iditem"));
		if (!Datos.existe(x)) {
			return "ERROR_NO_ITEM_FOUND";
		}
		if (!Datos.esAdmin(p.activo())) {
			return "ERROR_NO_PERMISSION";
		}
		x.caducado = 0;
		return "OK";
	}

	// marca el favorito en el servidor (la app lo quita solo en local)
	static String itemfavorite(Peticion p) {
		Producto x = Datos.productos.get(p.numero("iditem"));
		if (!Datos.existe(x)) {
			return "ERROR_NO_ITEM_FOUND";
		}
		if (p.activo() == null) {
			return "ERROR_USER_NOT_FOUND";
		}
		Datos.favoritos.add(p.activo().id + ":" + x.id);
		return "OK";
	}

	static String itemspam(Peticion p) {
		Producto x = Datos.productos.get(p.numero("iditem"));
		if (!Datos.existe(x)) {
			return "ERROR_NO_ITEM_FOUND";
		}
		Datos.spam.add((p.activo() == null ? 0 : p.activo().id) + ":" + x.id);
		return "OK";
	}

	// ViewProducto: "OK" o el aviso MUESTRA_USUARIO_INFO_PROBLEMA_CONTACTAR
	static String getpermissionchat(Peticion p) {
		Producto x = Datos.productos.get(p.numero("iditem"));
		Usuario yo = p.quien;
		if (yo == null) {
			return aviso("Inicia sesi\u00f3n", "Para contactar con quien regala el producto tienes que iniciar sesi\u00f3n.", "", "");
		}
		if (yo.stuser != 1) {
			return aviso("Activa tu cuenta", "Antes de contactar tienes que activar tu cuenta con el enlace que te hemos enviado por correo. <u>\u00bfPor qu\u00e9?</u>",
					"Usuario acreditado", "Solo los usuarios con el correo comprobado pueden contactar con otros usuarios.");
		}
		if (yo.bloqueado) {
			return aviso("Cuenta bloqueada", "Tu cuenta est\u00e1 bloqueada y no puedes contactar con otros usuarios. <u>M\u00e1s informaci\u00f3n</u>",
					"Normas de uso", "Un administrador ha bloqueado tu cuenta por no cumplir las normas de uso.");
		}
		if (!Datos.visible(x)) {
			return aviso("Producto no disponible", "Este producto ya no est\u00e1 disponible.", "", "");
		}
		if (x.iduser == yo.id) {
			return aviso("Es tu producto", "No puedes contactar contigo mismo.", "", "");
		}
		return "OK";
	}

	static String aviso(String titulo, String texto, String tituloLink, String textoLink) {
		return "<TITULO>" + titulo + "</TITULO><TEXTO>" + texto + "</TEXTO><TITULO_LINK>" + tituloLink
				+ "</TITULO_LINK><TEXTO_LINK>" + textoLink + "</TEXTO_LINK>";
	}

	// Contactar: consulta sobre un producto, para su dueño
	static String contactitem(Peticion p) {
		Producto x = Datos.productos.get(p.numero("iditem"));
		Usuario yo = p.activo();
		if (yo == null) {
			return "ERROR_USER_NOT_FOUND";
		}
		if (!Datos.visible(x)) {
			return "ERROR_NO_ITEM_FOUND";
		}
		if (yo.bloqueado || x.iduser == yo.id) {
			return "ERROR_NO_PERMISSION";
		}
		if (p.primero("consulta").trim().length() == 0) {
			return "ERROR_NO_TEXT";
		}
		contacto(yo.id, x.iduser, x.id, p.primero("consulta").trim());
		return "OK";
	}

	// OpcionesAdmin: aviso de producto no válido (type 1..5) a su dueño
	static String adminsendmessage(Peticion p) {
		Producto x = Datos.productos.get(p.numero("iditem"));
		if (x == null) {
			return "ERROR_NO_ITEM_FOUND";
		}
		if (!Datos.esAdmin(p.activo())) {
			return "ERROR_NO_PERMISSION";
		}
		contacto(p.activo().id, x.iduser, x.id, "type=" + p.numero("type"));
		return "OK";
	}

	static void contacto(long de, long para, long iditem, String texto) {
		Contacto c = new Contacto();
		c.de = de;
		c.para = para;
		c.iditem = iditem;
		c.texto = texto;
		Datos.contactos.add(c);
	}

	// Chat: "OK" o un texto por idioma (<es>, <en>) y por defecto (<df>)
	static String permisosendchat(Peticion p) {
		Usuario yo = p.quien;
		Usuario otro = Datos.usuarios.get(p.numero("iduserto"));
		Producto x = Datos.productos.get(p.numero("iditem"));
		if (yo == null || yo.id != p.numero("iduserfrom")) {
			return rechazo("Inicia sesi\u00f3n para enviar mensajes.", "Log in to send messages.");
		}
		if (yo.stuser != 1) {
			return rechazo("Activa tu cuenta para enviar mensajes.", "Activate your account to send messages.");
		}
		if (otro == null) {
			return rechazo("Este usuario ya no existe.", "This user no longer exists.");
		}
		if (otro.id == yo.id) {
			return rechazo("No puedes enviarte mensajes a ti mismo.", "You cannot send messages to yourself.");
		}
		if (yo.bloqueado || otro.bloqueado) {
			return rechazo("No se pueden enviar mensajes a este usuario.", "Messages to this user are not allowed.");
		}
		if (x == null || x.borrado) {
			return rechazo("Este producto ya no existe.", "This product no longer exists.");
		}
		return "OK";
	}

	static String rechazo(String es, String en) {
		return "<es>" + es + "</es><en>" + en + "</en><df>" + es + "</df>";
	}

	/* ------------------------------------------------------------------ cuenta */

	// Login: user, password (el primero es el tecleado)
	static String login(Peticion p) {
		Usuario u = Datos.porMail(p.primero("user"));
		if (u == null) {
			return error("ERROR_USER_NOT_FOUND");
		}
		if (!u.password.equals(p.primero("password"))) {
			return error("ERROR_USER_PASSWORD");
		}
		return "<infouser>" + usuario(u, true) + "</infouser>";
	}

	// Login: name, user, password; la cuenta nueva queda sin activar (stuser 0)
	static String register(Peticion p) {
		String nombre = p.primero("name").trim(), mail = p.primero("user").trim(), password = p.primero("password");
		if (nombre.length() == 0 || password.length() == 0 || !mail.contains("@")) {
			return error("ERROR_PROBLEM_CREATING_USER");
		}
		if (Datos.porMail(mail) != null) {
			return error("ERROR_USER_YET_EXISTS");
		}
		Usuario u = new Usuario();
		u.id = Datos.siguienteId(Datos.usuarios);
		u.mail = mail;
		u.password = password;
		u.nombre = nombre;
		u.stuser = 0;
		u.timeupdate = Integer.parseInt(Datos.ajustes[0]);
		u.showadsnew = Datos.ajustes[1];
		u.countintersticial = Integer.parseInt(Datos.ajustes[2]);
		u.codigo = Long.toHexString(Datos.random.nextLong());
		Datos.usuarios.put(u.id, u);
		StubServer.correo(u.mail, "Activa tu cuenta", "Hola " + u.nombre + ", para activar tu cuenta abre este enlace: "
				+ ENLACE_ACTIVAR + u.codigo);
		return "<infouser>" + usuario(u, true) + "</infouser>";
	}

	// GET del enlace de activación; null si el código no existe
	static String activar(Peticion p) {
		for (Usuario u : Datos.usuarios.values()) {
			if (u.codigo.equals(p.primero("code"))) {
				u.stuser = 1;
				return "<html><body>Tu cuenta est\u00e1 activada. Ya puedes entrar en la app.</body></html>";
			}
		}
		return null;
	}

	// Recordarpass: mail
	static String recordarpass(Peticion p) {
		Usuario u = p.primero("mail").trim().length() == 0 ? null : Datos.porMail(p.primero("mail"));
		if (u == null) {
			return "ERROR_USER_NOT_FOUND";
		}
		String texto = "Hola " + u.nombre + ", tu clave es: " + u.password;
		if (u.stuser != 1) {
			texto += "\nPara activar tu cuenta abre este enlace: " + ENLACE_ACTIVAR + u.codigo;
		}
		StubServer.correo(u.mail, "Recordatorio de clave", texto);
		return "OK";
	}

	// Settings: newname, newmail
	static String updateusernoaddress(Peticion p) {
		Usuario yo = p.quien;
		String nombre = p.primero("newname").trim(), mail = p.primero("newmail").trim();
		if (yo == null) {
			return "ERROR_USER_NOT_FOUND";
		}
		if (nombre.length() == 0 || !mail.contains("@")) {
			return "ERROR_DATA";
		}
		Usuario otro = Datos.porMail(mail);
		if (otro != null && otro.id != yo.id) {
			return "ERROR_USER_YET_EXISTS";
		}
		yo.nombre = nombre;
		yo.mail = mail;
		return "OK";
	}

	// Settings: POST multipart con la parte "image"
	static String uploadavatar(Peticion p) {
		Usuario yo = p.activo();
		if (yo == null) {
			return "ERROR_USER_NOT_FOUND";
		}
		byte[] imagen = p.partes.get("image");
		if (imagen == null || imagen.length == 0) {
			return "ERROR_NO_IMAGE";
		}
		yo.avatar = imagen;
		return "OK";
	}

	// perfil público: idcurrentuser; el usuario y sus productos activos
	static String getuser(Peticion p) {
		Usuario u = Datos.usuarios.get(p.numero("idcurrentuser"));
		if (u == null) {
			return error("ERROR_USER_NOT_FOUND");
		}
		StringBuilder sb = new StringBuilder("<infouser>").append(usuario(u, p.quien == u));
		for (Producto x : Datos.productos.values()) {
			if (x.iduser == u.id && Datos.visible(x)) {
				sb.append(item(x, 0));
			}
		}
		return sb.append("</infouser>").toString();
	}

	// ProfileProductos: idcurrentuser, favorites ("-3--5-"); activos 0, entregados 1, favoritos 10
	static String getuser_currentuser(Peticion p) {
		Usuario u = Datos.usuarios.get(p.numero("idcurrentuser"));
		if (u == null) {
			return error("ERROR_USER_NOT_FOUND");
		}
		StringBuilder sb = new StringBuilder("<infouser>").append(usuario(u, p.quien == u));
		for (Producto x : Datos.productos.values()) {
			if (x.iduser == u.id && !x.borrado && (x.caducado == 0 || x.caducado == 1)) {
				sb.append(item(x, x.caducado));
			}
		}
		for (String id : p.primero("favorites").split("-")) {
			try {
				Producto x = Datos.productos.get(Long.parseLong(id));
				if (Datos.existe(x) && x.caducado != -1) {
					sb.append(item(x, 10));
				}
			} catch (NumberFormatException e) {}
		}
		return sb.append("</infouser>").toString();
	}

	static String usuario(Usuario u, boolean privado) {
		String sb = "<user>" + tag("iduser", u.id) + tag("nombre", u.nombre) + tag("apellido", "");
		if (privado) {
			sb += tag("mail", u.mail) + tag("password", u.password);
		}
		return sb + tag("statusmail", u.stuser) + tag("stuser", u.stuser) + "</user>";
	}

	static String item(Producto x, int caducado) {
		return "<item>" + tag("iditem", x.id) + tag("rfitem", x.titulo)
				+ tag("ptimagen", x.imagenes.isEmpty() ? "" : x.imagenes.get(0)) + tag("caducado", caducado) + "</item>";
	}

	static String error(String error) {
		return "<infouser><mensajes>" + tag("error", error) + "</mensajes></infouser>";
	}

	/* ------------------------------------------------------------------ xml */

	// texto escapado; lo que no cabe en ISO-8859-1 va como referencia numérica
	static String tag(String nombre, Object valor) {
		StringBuilder sb = new StringBuilder("<").append(nombre).append(">");
		String texto = String.valueOf(valor);
		for (int i = 0; i < texto.length(); i += Character.charCount(texto.codePointAt(i))) {
			int c = texto.codePointAt(i);
			if (c == '&') {
				sb.append("&amp;");
			} else if (c == '<') {
				sb.append("&lt;");
			} else if (c == '>') {
				sb.append("&gt;");
			} else if (c > 255) {
				sb.append("&#").append(c).append(';');
			} else {
				sb.append((char) c);
			}
		}
		return sb.append("</").append(nombre).append(">").toString();
	}
}
