package stubserver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * STAND-IN, not the app's real server: the data of StubServer, kept in memory and loaded from
 * stubs/server/seed.txt and stubs/server/photos/. Every access holds LOCK.
 */
public class Datos {

	public static final Object LOCK = new Object();

	// correos que ViewProducto.updateIconsMenu trata como administrador
	static final String[] ADMINS = {"admin@mail.example", "adminapp@app.example"};

	static class Usuario {
		long id;
		String mail, password, nombre;
		int stuser;                     // 1 activo, 0 pendiente de activar
		int timeupdate, countintersticial;
		String showadsnew;
		byte[] avatar;
		String codigo;                  // código del enlace de activación
		boolean bloqueado;              // bloqueado por un administrador
	}

	static class Producto {
		long id, iduser, alta;
		int categoria, caducado, vistas;    // caducado: 0 activo, 1 entregado, -1 pendiente de activar
		double latitud, longitud;
		String address, titulo, descripcion, otrosdatos;
		List<String> imagenes = new ArrayList<String>();
		boolean borrado;
		String motivo = "";
	}

	// consultas (contactitem) y mensajes del administrador (adminsendmessage)
	static class Contacto {
		long de, para, iditem;
		String texto;
	}

	static Map<Long, Usuario> usuarios;
	static Map<Long, Producto> productos;
	static Map<String, byte[]> fotos;           // nombre de fichero -> jpeg
	static Set<String> favoritos;               // "iduser:iditem"
	static Set<String> spam;                    // "iduser:iditem" (0 anónimo)
	static List<Contacto> contactos;
	static List<Chats.Mensaje> mensajes;        // chat (Chats)
	static String[] ajustes;                    // timeupdate, showadsnew, countintersticial sin sesión
	static Random random;
	static boolean cargado = false;

	static File carpeta() {
		File dir = new File(System.getProperty("stubserver.dir", "stubs/server"));
		if (!new File(dir, "seed.txt").isFile() && new File("seed.txt").isFile()) {
			dir = new File(".");
		}
		return dir;
	}

	/** Vuelve a los datos de seed.txt. */
	static void carga() throws Exception {
		usuarios = new LinkedHashMap<Long, Usuario>();
		productos = new LinkedHashMap<Long, Producto>();
		fotos = new HashMap<String, byte[]>();
		favoritos = new LinkedHashSet<String>();
		spam = new LinkedHashSet<String>();
		contactos = new ArrayList<Contacto>();
		mensajes = new ArrayList<Chats.Mensaje>();
		ajustes = new String[] {"24", "123", "5"};
		random = new Random(7);
		File dir = carpeta();
		File[] ficheros = new File(dir, "photos").listFiles();
		if (ficheros != null) {
			for (File f : ficheros) {
				fotos.put(f.getName(), Files.readAllBytes(f.toPath()));
			}
		}
		SimpleDateFormat fecha = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		for (String linea : Files.readAllLines(new File(dir, "seed.txt").toPath(), StandardCharsets.UTF_8)) {
			if (linea.trim().length() == 0 || linea.startsWith("#")) {
				continue;
			}
			String[] c = linea.split("\t", -1);
			if ("config".equals(c[0])) {
				ajustes = new String[] {c[1], c[2], c[3]};
			}
			if ("user".equals(c[0])) {
				Usuario u = new Usuario();
				u.id = Long.parseLong(c[1]);
				u.mail = c[2];
				u.password = c[3];
				u.nombre = c[4];
				u.stuser = Integer.parseInt(c[5]);
				u.timeupdate = Integer.parseInt(c[6]);
				u.showadsnew = c[7];
				u.countintersticial = Integer.parseInt(c[8]);
				u.avatar = fotos.get(c[9]);
				u.codigo = Long.toHexString(random.nextLong());
				usuarios.put(u.id, u);
			}
			if ("item".equals(c[0])) {
				Producto p = new Producto();
				p.id = Long.parseLong(c[1]);
				p.iduser = Long.parseLong(c[2]);
				p.categoria = Integer.parseInt(c[3]);
				p.alta = fecha.parse(c[4]).getTime();
				p.caducado = Integer.parseInt(c[5]);
				p.latitud = Double.parseDouble(c[6]);
				p.longitud = Double.parseDouble(c[7]);
				p.address = c[8];
				p.vistas = Integer.parseInt(c[9]);
				for (String imagen : c[10].split(",")) {
					if (imagen.trim().length() > 0) {
						p.imagenes.add(imagen.trim());
					}
				}
				p.titulo = c[11];
				p.descripcion = c[12];
				p.otrosdatos = c[13];
				productos.put(p.id, p);
			}
		}
		cargado = true;
	}

	static long siguienteId(Map<Long, ?> mapa) {
		long max = 0;
		for (long id : mapa.keySet()) {
			max = Math.max(max, id);
		}
		return max + 1;
	}

	static Usuario porMail(String mail) {
		for (Usuario u : usuarios.values()) {
			if (u.mail.equalsIgnoreCase(mail.trim())) {
				return u;
			}
		}
		return null;
	}

	static boolean esAdmin(Usuario u) {
		if (u == null || u.stuser != 1) {
			return false;
		}
		for (String mail : ADMINS) {
			if (mail.equalsIgnoreCase(u.mail)) {
				return true;
			}
		}
		return false;
	}

	/** El producto existe, no está borrado y su dueño no está bloqueado. */
	static boolean existe(Producto p) {
		return p != null && !p.borrado && usuarios.containsKey(p.iduser) && !usuarios.get(p.iduser).bloqueado;
	}

	/** Sale en las búsquedas: existe y está activo. */
	static boolean visible(Producto p) {
		return existe(p) && p.caducado == 0;
	}

	static boolean duenoOAdmin(Usuario u, Producto p) {
		return u != null && u.stuser == 1 && (u.id == p.iduser || esAdmin(u));
	}

	static int cuenta(long iduser, int caducado) {
		int n = 0;
		for (Producto p : productos.values()) {
			if (p.iduser == iduser && existe(p) && p.caducado == caducado) {
				n++;
			}
		}
		return n;
	}

	static int likes(long iditem) {
		int n = 0;
		for (String f : favoritos) {
			if (f.endsWith(":" + iditem)) {
				n++;
			}
		}
		return n;
	}

	/** Imagen pedida por ruta: .../imagenes/avatars/<iduser>.jpg o .../imagenes/productos/<nombre>. */
	static byte[] imagen(String ruta) {
		String nombre = ruta.substring(ruta.lastIndexOf('/') + 1);
		if (ruta.contains("/imagenes/avatars/") && nombre.endsWith(".jpg")) {
			try {
				Usuario u = usuarios.get(Long.parseLong(nombre.substring(0, nombre.length() - 4)));
				return u == null ? null : u.avatar;
			} catch (NumberFormatException e) {
				return null;
			}
		}
		if (ruta.contains("/imagenes/productos/")) {
			return fotos.get(nombre);
		}
		return null;
	}
}
