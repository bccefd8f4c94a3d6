package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * STAND-IN for the app's HTTP server, whose code is not in this repository. Written from the
 * app's callers: it answers GET /.../servlet/appconnectiontwin?cmd=... (and the multipart POSTs)
 * in the forms the app parses, computing the answers from the data in memory (Datos), serves the
 * seed photos and the uploaded images under .../imagenes/..., and activates accounts through
 * /tdg/activar?code=... . The mails the real server would send are written to log.
 *
 * Tests: StubServer.start() once (port 80, idempotent), StubServer.reset() before each test.
 * By hand: java -cp <classes> stubserver.StubServer (run from the project's root).
 */
public class StubServer {

	/** Los correos que enviaría el servidor (activación, recordatorio de clave). */
	public static final List<String> log = Collections.synchronizedList(new ArrayList<String>());

	/** Las consultas (cmd=...) recibidas desde el último reset, en orden de llegada. */
	public static final List<String> peticiones = Collections.synchronizedList(new ArrayList<String>());

	public interface Comando {
		String ejecuta(Peticion p) throws Exception;
	}

	/** Con true no atiende: toda petición recibe 503, como un servidor caído (reset() lo vuelve a false). */
	public static volatile boolean caido = false;

	static final Map<String, Comando> comandos = new HashMap<String, Comando>();
	private static HttpServer server;
	private static boolean arrancado = false;
	private static boolean eco = false;     // main: los correos también salen por la consola

	public static synchronized void start() {
		if (arrancado) {
			return;
		}
		try {
			synchronized (Datos.LOCK) {
				if (!Datos.cargado) {
					Datos.carga();
				}
			}
			Comandos.registra(comandos);
			// the address the hosts file gives the app's hosts (127.0.0.1 in stubs/hosts)
			InetAddress ip = InetAddress.getByName("www.app.example");
			server = HttpServer.create(new InetSocketAddress(ip, Integer.getInteger("stubserver.port", 80)), 50);
			server.createContext("/", StubServer::atiende);
			server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "stubserver");
					t.setDaemon(true);
					return t;
				}
			}));
			// el hilo que atiende hereda "daemon" de quien lo crea: así no retiene la JVM de los tests
			Thread arranque = new Thread(server::start);
			arranque.setDaemon(true);
			arranque.start();
			arranque.join();
		} catch (BindException e) {
			// otro StubServer (p. ej. de otro class loader de la misma JVM) ya atiende el puerto
			System.err.println("StubServer: port in use, not started here: " + e.getMessage());
		} catch (Exception e) {
			throw new RuntimeException("StubServer: cannot start", e);
		}
		arrancado = true;
	}

	/** Vuelve a los datos de arranque y vacía el log y las peticiones. */
	public static void reset() {
		try {
			synchronized (Datos.LOCK) {
				Datos.carga();
			}
		} catch (Exception e) {
			throw new RuntimeException("StubServer: cannot load the seed data", e);
		}
		log.clear();
		peticiones.clear();
		caido = false;
	}

	public static void main(String[] args) throws Exception {
		if (args.length > 0) {
			System.setProperty("stubserver.dir", args[0]);
		}
		eco = true;
		start();
		System.out.println("StubServer listening on port " + Integer.getInteger("stubserver.port", 80));
		Thread.currentThread().join();
	}

	static void correo(String para, String asunto, String texto) {
		String correo = "To: " + para + "\nSubject: " + asunto + "\n\n" + texto;
		log.add(correo);
		if (eco) {
			System.out.println(correo + "\n");
		}
	}

	private static void atiende(HttpExchange ex) {
		try {
			String ruta = ex.getRequestURI().getPath();
			if (caido) {
				responde(ex, 503, "text/plain", new byte[0]);
				return;
			}
			byte[] cuerpo = lee(ex.getRequestBody());
			if (ruta.endsWith("/servlet/appconnectiontwin")) {
				peticiones.add(ex.getRequestURI().getRawQuery());
				Peticion p;
				String respuesta = null;
				synchronized (Datos.LOCK) {
					p = new Peticion(ex.getRequestURI().getRawQuery(), ex.getRequestHeaders().getFirst("Content-Type"), cuerpo);
					Comando c = comandos.get(p.primero("cmd"));
					if (c != null) {
						respuesta = c.ejecuta(p);
					}
				}
				if (respuesta == null) {
					responde(ex, 404, "text/plain", "ERROR_UNKNOWN_COMMAND".getBytes(StandardCharsets.ISO_8859_1));
				} else {
					String tipo = respuesta.startsWith("<") ? "text/xml" : "text/plain";
					responde(ex, 200, tipo + "; charset=ISO-8859-1", respuesta.getBytes(StandardCharsets.ISO_8859_1));
				}
			} else if (ruta.contains("/imagenes/")) {
				byte[] imagen;
				synchronized (Datos.LOCK) {
					imagen = Datos.imagen(ruta);
				}
				if (imagen == null) {
					responde(ex, 404, "text/plain", new byte[0]);
				} else {
					responde(ex, 200, "image/jpeg", imagen);
				}
			} else if (ruta.endsWith("/activar")) {
				String texto;
				synchronized (Datos.LOCK) {
					texto = Comandos.activar(new Peticion(ex.getRequestURI().getRawQuery(), null, cuerpo));
				}
				responde(ex, texto == null ? 404 : 200, "text/html; charset=ISO-8859-1",
						(texto == null ? "C\u00f3digo de activaci\u00f3n no v\u00e1lido" : texto).getBytes(StandardCharsets.ISO_8859_1));
			} else {
				responde(ex, 404, "text/plain", new byte[0]);
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				responde(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.ISO_8859_1));
			} catch (Exception ignorada) {}
		} finally {
			ex.close();
		}
	}

	private static void responde(HttpExchange ex, int estado, String tipo, byte[] datos) throws Exception {
		ex.getResponseHeaders().set("Content-Type", tipo);
		ex.sendResponseHeaders(estado, datos.length == 0 ? -1 : datos.length);
		if (datos.length > 0) {
			OutputStream os = ex.getResponseBody();
			os.write(datos);
			os.close();
		}
	}

	static byte[] lee(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	/**
	 * Los parámetros de una petición, con todos sus valores en orden: en login y register el
	 * primer password es el tecleado y el último el guardado que la app añade a cada petición
	 * (IConstants.getParametersOfAppToSend). quien es el usuario de esos iduser y password.
	 */
	public static class Peticion {
		final Map<String, List<String>> parametros = new LinkedHashMap<String, List<String>>();
		final Map<String, byte[]> partes = new HashMap<String, byte[]>();
		final Datos.Usuario quien;

		Peticion(String query, String tipo, byte[] cuerpo) {
			if (query != null) {
				for (String par : query.split("&")) {
					int igual = par.indexOf('=');
					String clave = igual < 0 ? par : par.substring(0, igual);
					String valor = igual < 0 ? "" : par.substring(igual + 1);
					List<String> valores = parametros.get(decodifica(clave));
					if (valores == null) {
						valores = new ArrayList<String>();
						parametros.put(decodifica(clave), valores);
					}
					valores.add(decodifica(valor));
				}
			}
			if (tipo != null && tipo.toLowerCase().startsWith("multipart/form-data") && tipo.contains("boundary=")) {
				String limite = tipo.substring(tipo.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
				multipart(cuerpo, ("--" + limite).getBytes(StandardCharsets.ISO_8859_1));
			}
			Datos.Usuario u = null;
			try {
				u = Datos.usuarios.get(Long.parseLong(ultimo("iduser")));
			} catch (NumberFormatException e) {}
			quien = u != null && u.password.equals(ultimo("password")) ? u : null;
		}

		private static String decodifica(String s) {
			try {
				return URLDecoder.decode(s, "ISO-8859-1");
			} catch (Exception e) {
				return s;
			}
		}

		// multipart/form-data: cada parte empieza tras "--limite\r\n", cabeceras hasta "\r\n\r\n"
		// y los datos llegan hasta "\r\n--limite"
		private void multipart(byte[] cuerpo, byte[] limite) {
			int pos = busca(cuerpo, limite, 0);
			while (pos >= 0) {
				int inicio = pos + limite.length + 2;
				int fin = busca(cuerpo, limite, inicio);
				int datos = busca(cuerpo, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), inicio);
				if (fin < 0 || datos < 0 || datos > fin) {
					break;
				}
				String cabeceras = new String(cuerpo, inicio, datos - inicio, StandardCharsets.ISO_8859_1);
				int n = cabeceras.indexOf("name=\"");
				if (n >= 0) {
					String nombre = cabeceras.substring(n + 6, cabeceras.indexOf('"', n + 6));
					byte[] valor = new byte[Math.max(0, fin - 2 - (datos + 4))];
					System.arraycopy(cuerpo, datos + 4, valor, 0, valor.length);
					partes.put(nombre, valor);
				}
				pos = fin;
			}
		}

		private static int busca(byte[] datos, byte[] que, int desde) {
			for (int i = Math.max(0, desde); i <= datos.length - que.length; i++) {
				int j = 0;
				while (j < que.length && datos[i + j] == que[j]) {
					j++;
				}
				if (j == que.length) {
					return i;
				}
			}
			return -1;
		}

		boolean tiene(String clave) {
			return parametros.containsKey(clave) && !"".equals(primero(clave));
		}

		String primero(String clave) {
			List<String> v = parametros.get(clave);
			return v == null || v.isEmpty() ? "" : v.get(0);
		}

		String ultimo(String clave) {
			List<String> v = parametros.get(clave);
			return v == null || v.isEmpty() ? "" : v.get(v.size() - 1);
		}

		long numero(String clave) {
			try {
				return Long.parseLong(primero(clave).trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		double real(String clave) {
			try {
				return Double.parseDouble(primero(clave).trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		/** El usuario de la petición si ha iniciado sesión y su cuenta está activa. */
		Datos.Usuario activo() {
			return quien != null && quien.stuser == 1 ? quien : null;
		}
	}
}
