package placesstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * STAND-IN for the Google Places web API (maps.googleapis.com), not Google's service: answers
 * GET /maps/api/place/autocomplete/json?input=...&key=... (predictions: description, place_id)
 * and /maps/api/place/details/json?place_id=...&key=... (result: formatted_address, name,
 * geometry.location lat/lng) in the JSON form of that API, over HTTPS on port 443, computed
 * from the places in stubs/places/lugares.txt (every word of the input must begin a word of the
 * place's address). The key is accepted, not checked. Its certificate (CN and subjectAltName
 * maps.googleapis.com) is in stubs/places/maps.p12, which the test JVM also takes as its
 * trust store (-Djavax.net.ssl.trustStore, see pom.xml).
 *
 * Tests: Places.start() once (idempotent). By hand: java -cp <test-classes> placesstub.Places
 */
public class Places {

	static final String CLAVE_ALMACEN = "elrara";
	static final int MAX_PREDICCIONES = 5;

	static final List<String[]> lugares = new ArrayList<String[]>();   // nombre, dirección, lat, lng
	private static boolean arrancado = false;

	public static synchronized void start() {
		if (arrancado) {
			return;
		}
		try {
			File dir = new File(System.getProperty("places.dir", "stubs/places"));
			for (String linea : Files.readAllLines(new File(dir, "lugares.txt").toPath(), StandardCharsets.UTF_8)) {
				if (linea.trim().length() > 0 && !linea.startsWith("#")) {
					lugares.add(linea.split("\t"));
				}
			}
			KeyStore almacen = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(new File(dir, "maps.p12"))) {
				almacen.load(in, CLAVE_ALMACEN.toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(almacen, CLAVE_ALMACEN.toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			// the address the hosts file gives maps.googleapis.com (127.0.0.1 in stubs/hosts)
			InetAddress ip = InetAddress.getByName("maps.googleapis.com");
			HttpsServer server = HttpsServer.create(new InetSocketAddress(ip, Integer.getInteger("places.port", 443)), 50);
			server.setHttpsConfigurator(new HttpsConfigurator(ssl));
			server.createContext("/maps/api/place/", Places::atiende);
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "places");
				t.setDaemon(true);
				return t;
			}));
			// como en StubServer: el hilo que atiende hereda "daemon" de quien lo crea
			Thread arranque = new Thread(server::start);
			arranque.setDaemon(true);
			arranque.start();
			arranque.join();
		} catch (BindException e) {
			// otro Places (de otro class loader de la misma JVM) ya atiende el puerto
			System.err.println("Places: port in use, not started here: " + e.getMessage());
		} catch (Exception e) {
			throw new RuntimeException("Places: cannot start", e);
		}
		arrancado = true;
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Places stand-in listening on port " + Integer.getInteger("places.port", 443));
		Thread.currentThread().join();
	}

	private static void atiende(HttpExchange ex) {
		try {
			Map<String, String> p = parametros(ex.getRequestURI().getRawQuery());
			String ruta = ex.getRequestURI().getPath();
			String json;
			if (ruta.endsWith("/autocomplete/json")) {
				json = autocompletar(p.get("input"));
			} else if (ruta.endsWith("/details/json")) {
				json = detalles(p.get("place_id"));
			} else {
				responde(ex, 404, "");
				return;
			}
			responde(ex, 200, json);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				responde(ex, 500, "");
			} catch (Exception ignorada) {}
		} finally {
			ex.close();
		}
	}

	static String autocompletar(String entrada) {
		if (entrada == null || entrada.trim().length() == 0) {
			return "{\"predictions\":[],\"status\":\"INVALID_REQUEST\"}";
		}
		StringBuilder sb = new StringBuilder();
		int n = 0;
		for (int i = 0; i < lugares.size() && n < MAX_PREDICCIONES; i++) {
			if (coincide(entrada, lugares.get(i)[1])) {
				sb.append(n++ > 0 ? "," : "").append("{\"description\":").append(texto(lugares.get(i)[1]))
						.append(",\"place_id\":").append(texto(id(i))).append("}");
			}
		}
		return "{\"predictions\":[" + sb + "],\"status\":\"" + (n > 0 ? "OK" : "ZERO_RESULTS") + "\"}";
	}

	static String detalles(String placeId) {
		if (placeId == null || placeId.length() == 0) {
			return "{\"status\":\"INVALID_REQUEST\"}";
		}
		for (int i = 0; i < lugares.size(); i++) {
			if (id(i).equals(placeId)) {
				String[] l = lugares.get(i);
				// No html_attributions array here, which the Places API includes in every details
				// answer.
				return "{\"result\":{\"formatted_address\":" + texto(l[1]) + ",\"geometry\":{\"location\":{\"lat\":" + l[2]
						+ ",\"lng\":" + l[3] + "}},\"name\":" + texto(l[0]) + ",\"place_id\":" + texto(id(i)) + "},\"status\":\"OK\"}";
			}
		}
		return "{\"status\":\"NOT_FOUND\"}";
	}

	// cada palabra de la entrada empieza alguna palabra de la dirección (sin mayúsculas ni acentos)
	static boolean coincide(String entrada, String direccion) {
		String[] palabras = normaliza(direccion).split("[\\s,]+");
		for (String buscada : normaliza(entrada).split("[\\s,]+")) {
			boolean hay = buscada.length() == 0;
			for (String palabra : palabras) {
				hay = hay || palabra.startsWith(buscada);
			}
			if (!hay) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Ids come from a place's position in lugares.txt (first place lugar1), so reordering the file
	 * changes them; Google's place_id values are opaque.
	 */
	static String id(int i) {
		return "lugar" + (i + 1);
	}

	static String normaliza(String s) {
		return Normalizer.normalize(s.toLowerCase(Locale.ROOT), Normalizer.Form.NFD).replaceAll("\\p{M}", "").trim();
	}

	static String texto(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	static Map<String, String> parametros(String query) throws Exception {
		Map<String, String> p = new HashMap<String, String>();
		if (query != null) {
			for (String par : query.split("&")) {
				int igual = par.indexOf('=');
				if (igual > 0) {
					p.put(URLDecoder.decode(par.substring(0, igual), "UTF-8"), URLDecoder.decode(par.substring(igual + 1), "UTF-8"));
				}
			}
		}
		return p;
	}

	private static void responde(HttpExchange ex, int estado, String json) throws Exception {
		byte[] datos = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(estado, datos.length == 0 ? -1 : datos.length);
		if (datos.length > 0) {
			OutputStream os = ex.getResponseBody();
			os.write(datos);
			os.close();
		}
	}
}
