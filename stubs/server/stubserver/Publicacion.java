package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.Datos.Producto;
import stubserver.Datos.Usuario;
import stubserver.StubServer.Comando;
import stubserver.StubServer.Peticion;

/**
 * STAND-IN, not the app's real server: the publishing commands of StubServer, sent by NewProduct.
 * newitem creates a product or updates it (its owner or an admin) and answers its id; uploadimage
 * stores a photo of the product in one slot, served under .../imagenes/productos/<name>.
 * Registered from Comandos.registra.
 */
public class Publicacion {

	static void registra(Map<String, Comando> c) {
		c.put("newitem", Publicacion::newitem);
		c.put("uploadimage", Publicacion::uploadimage);
	}

	// iditem (0: nuevo), rfitem, dsitem, otrosdatos, idcategoria, latitud, longitud, address e
	// imagen1..imagen4: las fotos que el producto ya tiene y conserva ("" en los huecos que se suben después)
	static String newitem(Peticion p) {
		Usuario yo = p.activo();
		if (yo == null) {
			return "ERROR_USER_NOT_FOUND";
		}
		if (p.primero("rfitem").trim().length() == 0) {
			return "ERROR_DATA";
		}
		Producto x = new Producto();
		if (p.numero("iditem") > 0) {
			x = Datos.productos.get(p.numero("iditem"));
			if (!Datos.existe(x)) {
				return "ERROR_NO_ITEM_FOUND";
			}
			if (!Datos.duenoOAdmin(yo, x)) {
				return "ERROR_NO_PERMISSION";
			}
		} else {
			x.id = Datos.siguienteId(Datos.productos);
			x.iduser = yo.id;
			x.alta = System.currentTimeMillis();
			Datos.productos.put(x.id, x);
		}
		x.titulo = p.primero("rfitem").trim();
		x.descripcion = p.primero("dsitem").trim();
		x.otrosdatos = p.primero("otrosdatos").trim();
		x.categoria = (int) p.numero("idcategoria");
		x.latitud = p.real("latitud");
		x.longitud = p.real("longitud");
		x.address = p.primero("address").trim();
		List<String> antes = x.imagenes;
		x.imagenes = new ArrayList<String>();
		for (int i = 1; i <= 4; i++) {
			String imagen = p.primero("imagen" + i);
			x.imagenes.add(imagen.length() > 0 && antes.contains(imagen) ? imagen : "");
		}
		recorta(x.imagenes);
		return "" + x.id;
	}

	// iditem, numimagen (1 a 4) y la parte multipart "image"
	static String uploadimage(Peticion p) {
		Usuario yo = p.activo();
		if (yo == null) {
			return "ERROR_USER_NOT_FOUND";
		}
		Producto x = Datos.productos.get(p.numero("iditem"));
		if (!Datos.existe(x)) {
			return "ERROR_NO_ITEM_FOUND";
		}
		if (!Datos.duenoOAdmin(yo, x)) {
			return "ERROR_NO_PERMISSION";
		}
		int hueco = (int) p.numero("numimagen");
		byte[] imagen = p.partes.get("image");
		if (hueco < 1 || hueco > 4 || imagen == null || imagen.length == 0) {
			return "ERROR_NO_IMAGE";
		}
		String nombre = x.id + "_" + Long.toHexString(Datos.random.nextLong()) + ".jpg";
		Datos.fotos.put(nombre, imagen);
		while (x.imagenes.size() < hueco) {
			x.imagenes.add("");
		}
		x.imagenes.set(hueco - 1, nombre);
		recorta(x.imagenes);
		return "OK";
	}

	// sin huecos vacíos al final
	static void recorta(List<String> imagenes) {
		while (!imagenes.isEmpty() && imagenes.get(imagenes.size() - 1).length() == 0) {
			imagenes.remove(imagenes.size() - 1);
		}
	}
}
