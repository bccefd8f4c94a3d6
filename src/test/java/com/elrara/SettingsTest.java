/*
 * Exercises the settings screen for a signed-in user. It covers editing the name and mail, the
 * notification switch, the show-searched checkbox, an account whose password has a non-ASCII
 * letter, and replacing the avatar with a picture picked from a gallery. Each case signs in,
 * builds a fresh Settings, triggers the update menu item, and then waits for the finishing flag, a
 * toast, or the server's stored user. The nested Galeria provider answers the gallery query with
 * one file-path row, while the picture's bytes come from a stream registered with the shadow
 * content resolver.
 */
package com.elrara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.SwitchCompat;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer;

public class SettingsTest extends ServidorTest {

    /** The gallery app's provider, asked for the picked picture's row (its bytes come from registerInputStreamSupplier). */
    public static class Galeria extends ContentProvider {
        public boolean onCreate() {
            return true;
        }

        /**
         * Returns the same single row in the DATA column whatever uri, projection or selection is
         * asked for, so the app reads one path for any query.
         */
        public Cursor query(Uri uri, String[] columnas, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            c.addRow(new Object[] {"/sdcard/DCIM/bici.jpg"});
            return c;
        }

        /**
         * Reports JPEG for every uri.
         */
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        /**
         * Writes are not supported: insert returns null, and delete and update report zero rows.
         */
        public Uri insert(Uri uri, ContentValues v) {
            return null;
        }

        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    /**
     * Builds and fully starts a new Settings on each call, so each case reads the settings saved
     * up to that point.
     */
    static Settings settings() {
        return Robolectric.buildActivity(Settings.class).setup().get();
    }

    @Test
    public void nombreMailInterruptorYCasilla() {
        Context c = RuntimeEnvironment.getApplication();
        // Signs in as user 1 through ProfileTest, so that Settings loads that user's name and
        // mail.
        ProfileTest.entra("ana@mail.example", "ana1234");
        final Settings s = settings();
        EditText nombre = (EditText) s.findViewById(R.id.nombre), mail = (EditText) s.findViewById(R.id.mail);
        assertEquals("Ana", nombre.getText().toString());
        assertEquals("ana@mail.example", mail.getText().toString());
        SwitchCompat avisar = (SwitchCompat) s.findViewById(R.id.notificar_nuevos_productos);
        assertTrue(avisar.isChecked());
        // Turning the switch off stores 0 for the notification setting at once, without using the
        // update menu item.
        avisar.performClick();
        assertEquals(0, IConstants.getAvisarNuevosProductos(c));

        nombre.setText("Ana María");
        mail.setText("ana.edwards@gmail.com");
        // The update item sends the name and mail to the server, and the screen finishes on
        // success; after that, both the local user and the server's getuser reply hold the new
        // values.
        shadowOf(s).clickMenuItem(R.id.action_actualizar_usuario);
        esperar(s::isFinishing);
        assertEquals(c.getString(R.string.setting_actualizando_usuario_ok), ShadowToast.getTextOfLatestToast());
        assertEquals("Ana María", IConstants.getCurrentUser(c).getNombre());
        assertEquals("ana.edwards@gmail.com", IConstants.getCurrentUser(c).getMail());
        // Asks the server directly for user 1, so the check does not depend on the app's cached
        // user.
        String servidor = CommunicationService.ObtainResponseFromURL(c, ProfileTest.SERVLET + "getuser&idcurrentuser=1", false);
        assertTrue(servidor.contains("<nombre>Ana María</nombre>") && servidor.contains("<mail>ana.edwards@gmail.com</mail>"));

        // a mail another user has, and a mail the app refuses
        String[][] casos = {{"luis@mail.example", "register_error_user_yet_exists"}, {"ana@gmail.con", "login_error_mail_caracteres"}};
        // Each case opens its own Settings and waits for the message whose resource name is given
        // in the case, looked up by name; the screen stays open because the update was refused.
        for (final String[] caso : casos) {
            final Settings otra = settings();
            ((EditText) otra.findViewById(R.id.mail)).setText(caso[0]);
            shadowOf(otra).clickMenuItem(R.id.action_actualizar_usuario);
            esperar(() -> otra.getString(otra.getResources().getIdentifier(caso[1], "string", otra.getPackageName())).equals(ProfileTest.aviso(otra)));
            assertTrue(!otra.isFinishing());
        }

        Settings casilla = settings();
        CheckBox buscados = (CheckBox) casilla.findViewById(R.id.mostrar_productos_buscados);
        assertTrue(!buscados.isChecked());
        // The checkbox starts unchecked; a single click stores type 2 and closes the screen.
        buscados.performClick();
        assertEquals(2, IConstants.getTipoProductosMostrar(c));
        assertTrue(casilla.isFinishing());
    }

    // for an account whose password has an ñ, as the app allows: every request carries it as the login did
    @Test
    public void claveConEnye() throws Exception {
        // Registers through the servlet with the ñ percent-encoded as one Latin-1 byte, then
        // follows the activation link that the server wrote as its first log entry.
        new URL(ProfileTest.SERVLET + "register&name=Nuria&user=nuria@mail.example&password=contrase%F1a1").openStream().close();
        Matcher enlace = Pattern.compile("http://\\S+activar\\?code=\\w+").matcher(StubServer.log.get(0));
        assertTrue(enlace.find());
        new URL(enlace.group()).openStream().close();
        // Logs in with the same password typed as plain text; the update finishing the screen
        // shows that the server accepted the session's credentials.
        Login l = LoginTest.login(1, "", "nuria@mail.example", "contraseña1", true);
        esperar(l::isFinishing);
        final Settings s = settings();
        ((EditText) s.findViewById(R.id.nombre)).setText("Nuria G");
        shadowOf(s).clickMenuItem(R.id.action_actualizar_usuario);
        esperar(s::isFinishing);
        assertEquals("Nuria G", IConstants.getCurrentUser(s).getNombre());
    }

    @Test
    public void avatarDeLaGaleria() throws Exception {
        ProfileTest.entra("luis@mail.example", "luis1234");
        final URL avatar = new URL("http://www.app.example/tdg/imagenes/avatars/2.jpg");
        // The avatar for user 2 must be missing before the pick, so the 200 afterwards proves that
        // the upload created it.
        assertEquals(404, ((HttpURLConnection) avatar.openConnection()).getResponseCode());
        // the picked picture: a seed photo; Robolectric cannot close a provider's ParcelFileDescriptor on JDK 17
        // without --add-opens, so the provider's stream is registered with the resolver
        final Uri foto = Uri.parse("content://com.android.providers.media.galeria/images/42");
        // Registers Galeria under the authority used in the foto uri, so the app's query on that
        // uri reaches it.
        Robolectric.setupContentProvider(Galeria.class, "com.android.providers.media.galeria");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(foto, () -> {
            try {
                return new FileInputStream("stubs/server/photos/3a.jpg");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });

        final Settings s = settings();
        // Tapping the image requests ACTION_GET_CONTENT for a result; the result is then delivered
        // with foto as its data, the way a gallery would return it.
        s.findViewById(R.id.imagen).performClick();
        ShadowActivity.IntentForResult pedida = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pedida.intent.getAction());
        shadowOf(s).receiveResult(pedida.intent, Activity.RESULT_OK,
                new Intent().setData(foto));
        // The upload is done once the update toast shows; then the server serves the avatar, and
        // the ImageView loads it.
        esperar(() -> s.getString(R.string.setting_actualizando_usuario_ok).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(200, ((HttpURLConnection) avatar.openConnection()).getResponseCode());
        esperar(() -> ProfileTest.cargada((ImageView) s.findViewById(R.id.imagen)));
    }
}
