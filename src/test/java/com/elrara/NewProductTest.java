/*
 * Drives the product editor under Robolectric against the server prepared by ServidorTest, using
 * taps, activity results and files rather than direct calls. The helpers log in as user 1, route a
 * slot tap through the image-options activity, build JPEG bytes, read images back from the server,
 * submit the form and open the product page. The tests read their results from static fields that
 * the activities fill (NewProduct.producto, ViewProducto.producto,
 * IConstants.listado_items_disponibles). The first test publishes a new item with a gallery photo
 * and a camera photo, the second edits item 1, and the third checks that an empty title stops
 * sending.
 */
package com.elrara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

public class NewProductTest extends ServidorTest {

    /**
     * The current user must be stored before the activity is built because setup runs its
     * lifecycle straight away. The tests pass 0 here for a new item, and 1 to edit the existing
     * item with that id.
     */
    private NewProduct abre(long iditem) {
        UserVo ana = new UserVo();
        ana.setIduser(1);
        ana.setPassword("ana1234");
        ana.setStuser(1);
        IConstants.setCurrentUser(RuntimeEnvironment.getApplication(), ana);
        return Robolectric.buildActivity(NewProduct.class, new Intent().putExtra("iditem", iditem)).setup().get();
    }

    /** Taps a photo slot and, on OpcionesSeleccionarImagen, one of its options. */
    private OpcionesSeleccionarImagen opcion(NewProduct np, int hueco, int opcion) {
        // hueco counts from 1, so 1 to 4 select the four slot views and any other value throws
        // ArrayIndexOutOfBoundsException.
        np.findViewById(new int[] {R.id.imagen1, R.id.imagen2, R.id.imagen3, R.id.imagen4}[hueco - 1]).performClick();
        // Robolectric records the intent for the options screen instead of starting it, so the
        // test builds that activity itself from the same intent and taps the chosen option there.
        Intent intent = shadowOf(np).getNextStartedActivity();
        OpcionesSeleccionarImagen opciones = Robolectric.buildActivity(OpcionesSeleccionarImagen.class, intent).setup().get();
        opciones.findViewById(opcion).performClick();
        esperar(() -> true);
        return opciones;
    }

    /**
     * Gives a solid blue image at JPEG quality 90. Width and height differ so that a quarter turn
     * can be seen later: 40x20 becomes 20x40.
     */
    private static byte[] jpeg(int ancho, int alto) {
        Bitmap bitmap = Bitmap.createBitmap(ancho, alto, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static Bitmap servida(String nombre) throws Exception {
        // Tests read only the width or height of the decoded image to tell which upload the server
        // kept and whether it had been turned.
        return BitmapFactory.decodeStream(new URL("http://www.app.example/tdg/imagenes/productos/" + nombre).openStream());
    }

    /**
     * The wait ends only when the editor finishes, which it does after a successful publish; with
     * no title it stays open, as the last test checks.
     */
    private static void publica(NewProduct np, String titulo) {
        ((EditText) np.findViewById(R.id.rfitem)).setText(titulo);
        np.findViewById(R.id.boton_publicar).performClick();
        esperar(np::isFinishing);
    }

    private static ViewProducto pagina(long iditem) {
        ViewProducto vp = Robolectric.buildActivity(ViewProducto.class, new Intent().putExtra("iditem", iditem)).setup().get();
        // ViewProducto loads its item into a static field, so the page is ready once that field is
        // set.
        esperar(() -> ViewProducto.producto != null);
        return vp;
    }

    @Test
    public void publicaConFotoDeGaleriaYDeCamaraYSaleEnLaRejillaYEnSuPagina() throws Exception {
        SearchVo lugar = new SearchVo();
        lugar.setLatitud(39.4851);
        lugar.setLongitud(-0.3590);
        lugar.setAddress("Benimaclet, Valencia");
        lugar.setDistancia(Search.VALOR_PREDETERMINADO_DISTANCIA);
        // The new item takes its place from the current search: the page later shows this address.
        IConstants.setCurrentSearch(RuntimeEnvironment.getApplication(), lugar);
        NewProduct np = abre(0);

        // galería: ACTION_GET_CONTENT de imágenes, devuelve un content Uri
        opcion(np, 1, R.id.seleccionar_galeria);
        Intent galeria = shadowOf(np).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, galeria.getAction());
        assertEquals("image/*", galeria.getType());
        Uri elegida = Uri.parse("content://media/external/images/media/7");
        byte[] foto = jpeg(60, 30);
        // Lets the editor's ContentResolver open the chosen Uri and receive these 60x30 bytes, as
        // a media provider would.
        shadowOf(np.getContentResolver()).registerInputStreamSupplier(elegida, () -> new ByteArrayInputStream(foto));
        shadowOf(np).receiveResult(galeria, Activity.RESULT_OK, new Intent().setData(elegida));

        // cámara (tocando el 4º hueco, vacío, la foto va al 2º): escribe en EXTRA_OUTPUT
        opcion(np, 4, R.id.selecionar_camara);
        Intent camara = shadowOf(np).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camara.getAction());
        // The editor picks the output Uri itself; the test writes a 40x20 JPEG to the file under
        // external files named by its last segment, as the camera app would. It then returns
        // RESULT_OK with no data, because the photo arrives through EXTRA_OUTPUT.
        Uri salida = camara.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(np.getExternalFilesDir(null), salida.getLastPathSegment()).toPath(), jpeg(40, 20));
        shadowOf(np).receiveResult(camara, Activity.RESULT_OK, null);
        String local = NewProduct.producto.getImagen2();
        assertTrue(new File(np.getExternalFilesDir(null), local).isFile());
        // An empty slot holds an empty string, not null.
        assertEquals("", NewProduct.producto.getImagen3());

        // girar una foto local: conserva su nombre
        opcion(np, 2, R.id.girar_imagen);
        assertEquals(local, NewProduct.producto.getImagen2());
        // The 40x20 photo turned a quarter turn is 40 high, so the file was rewritten under the
        // same name.
        assertEquals(40, BitmapFactory.decodeFile(new File(np.getExternalFilesDir(null), local).getPath()).getHeight());

        ((EditText) np.findViewById(R.id.dsitem)).setText("Mesa plegable con red y palas");
        publica(np, "Mesa de ping-pong");
        // A successful publish broadcasts REFRESHUSERPROFILE so that profile screens reload.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.elrara.REFRESHUSERPROFILE".equals(i.getAction())));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The wait holds once the first entry of the listing carries the new title.
        esperar(() -> !IConstants.listado_items_disponibles.isEmpty()
                && "Mesa de ping-pong".equals(IConstants.listado_items_disponibles.get(0).getRfItem()));

        ViewProducto vp = pagina(IConstants.listado_items_disponibles.get(0).getIdItem());
        assertEquals("Mesa de ping-pong", ((TextView) vp.findViewById(R.id.referencia)).getText().toString());
        assertEquals("Benimaclet, Valencia", ((TextView) vp.findViewById(R.id.address)).getText().toString());
        assertEquals("", ViewProducto.producto.getImagen3());
        // The gallery photo keeps its width of 60. The camera photo was turned before upload, so
        // 40x20 now has a width of 20.
        assertEquals(60, servida(ViewProducto.producto.getImagen1()).getWidth());
        assertEquals(20, servida(ViewProducto.producto.getImagen2()).getWidth());
    }

    @Test
    public void editaGirandoUnaFotoDelServidorYBorrandoOtra() throws Exception {
        NewProduct np = abre(1);
        esperar(() -> NewProduct.producto != null);
        assertEquals("Sofá de tres plazas", ((EditText) np.findViewById(R.id.rfitem)).getText().toString());
        // The editor's copy names the images stored on the server with the web_ prefix.
        assertEquals("web_1b.jpg", NewProduct.producto.getImagen2());

        // si la girada no se puede guardar, el hueco conserva la suya y se avisa
        File estorbo = new File(np.getExternalFilesDir(null), "1a0.jpg");
        // A directory with the name the turned image would be saved under makes that save fail.
        assertTrue(estorbo.mkdirs());
        opcion(np, 1, R.id.girar_imagen);
        esperar(() -> {
            // Picasso delivers the download only after a delay on the Robolectric clock, so each
            // check first moves the clock on by 250 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return np.getString(R.string.newproduct_error_problema_imagen).equals(ProfileTest.aviso(np));
        });
        assertEquals("web_1a.jpg", NewProduct.producto.getImagen1());
        assertTrue(estorbo.delete());

        // girar la del servidor: se descarga y queda como fichero local con otro nombre
        opcion(np, 1, R.id.girar_imagen);
        // Picasso entrega sus resultados con un retraso del reloj de Robolectric: se adelanta
        esperar(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return "1a0.jpg".equals(NewProduct.producto.getImagen1());
        });
        // borrar la 2ª: las siguientes bajan un hueco
        opcion(np, 2, R.id.eliminar_imagen);
        // Deleting slot 2 moves 1c down from slot 3, and slot 3 becomes empty.
        assertEquals("web_1c.jpg", NewProduct.producto.getImagen2());
        assertEquals("", NewProduct.producto.getImagen3());

        publica(np, "Sofá azul de tres plazas");
        pagina(1);
        assertEquals("Sofá azul de tres plazas", ViewProducto.producto.getRfItem());
        // After upload, the server stores the turned local file under a name that starts with
        // "1_", while an unchanged image goes back to its plain name 1c.jpg.
        assertTrue(ViewProducto.producto.getImagen1().startsWith("1_"));
        assertEquals("1c.jpg", ViewProducto.producto.getImagen2());
        assertEquals("", ViewProducto.producto.getImagen3());
        // Editing keeps the original owner, user 1.
        assertEquals(1, ViewProducto.producto.getIduser());
    }

    @Test
    public void sinTituloNoSeEnviaYAlSalirPregunta() {
        NewProduct np = abre(0);
        ((EditText) np.findViewById(R.id.dsitem)).setText("Sin título");
        np.findViewById(R.id.boton_publicar).performClick();
        // The title check shows its message in a snackbar instead of sending.
        esperar(() -> np.findViewById(android.support.design.R.id.snackbar_text) != null);
        assertEquals(np.getString(R.string.newproduct_error_titulo),
                ((TextView) np.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
        assertFalse(np.isFinishing());
        // No DOSEARCH broadcast confirms that nothing was published.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.elrara.DOSEARCH".equals(i.getAction())));

        // Back with unsaved input opens a confirmation dialog, and the activity keeps running
        // until the dialog is answered.
        np.onBackPressed();
        Dialog pregunta = ShadowDialog.getLatestDialog();
        assertEquals(np.getString(R.string.newproduct_info_abandonar),
                ((TextView) pregunta.findViewById(android.R.id.message)).getText().toString());
        assertFalse(np.isFinishing());
    }
}
