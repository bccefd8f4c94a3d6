/*
 * Robolectric tests of the sign-up, activation, login, field validation, server error and password
 * reminder flows. They drive real activities by clicks and build each next screen from the intent
 * its predecessor started. They rely on the ServidorTest base for esperar and seLibera, and on
 * StubServer, whose answers decide each case and whose log is searched for the activation link.
 * The static helpers build a Login in a chosen mode, check which activity was launched, and read
 * the drawer header text.
 */
package com.elrara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.zallatia.TdgDB;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer;

public class LoginTest extends ServidorTest {

    /**
     * Resolves string resources through the Robolectric application, so expectations follow the
     * app's own texts rather than copies of them.
     */
    static String texto(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The activity a started last, checked to be of class c. */
    static Intent lanzada(Activity a, Class<?> c) {
        // getNextStartedActivity takes the intent off the shadow's queue, so successive calls see
        // successive launches. If no activity was started, i is null and the next line throws
        // instead of failing an assertion.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return i;
    }

    /** Login in mode 1 (Entrar) or 2 (Registrarse) with the fields filled in and the conditions accepted or not. */
    static Login login(int modo, String nombre, String mail, String password, boolean acepta) {
        // setup runs create, start and resume, so the views exist before the fields are filled.
        Login l = Robolectric.buildActivity(Login.class).setup().get();
        // Any mode other than 1 selects the Registrarse tab.
        l.findViewById(modo == 1 ? R.id.selector_entrar : R.id.selector_registrarse).performClick();
        ((EditText) l.findViewById(R.id.nombre)).setText(nombre);
        ((EditText) l.findViewById(R.id.mail)).setText(mail);
        ((EditText) l.findViewById(R.id.password)).setText(password);
        ((CheckBox) l.findViewById(R.id.opcion_aceptar_condiciones_generales)).setChecked(acepta);
        // This one click validates the fields and, when they pass and the conditions are accepted,
        // sends the request. Callers therefore either read info_datos or wait for the outcome.
        l.findViewById(R.id.boton_entrar).performClick();
        return l;
    }

    static String cabecera(MainActivity m) {
        // The greeting or the login prompt lives in the first header view of the drawer.
        NavigationView nav = (NavigationView) m.findViewById(R.id.nav_view);
        return ((TextView) nav.getHeaderView(0).findViewById(R.id.text_entrar_o_registrarse)).getText().toString();
    }

    @Test
    public void registroActivacionYEntrada() throws Exception {
        // The main screen stays alive through the whole test, so its header can be checked after
        // the stored user changes.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.layout_menu_header).performClick();
        // Each screen is built from the intent the previous one started, so extras pass along as
        // they would on a device.
        Activity pre = Robolectric.buildActivity(LoginPre.class, lanzada(main, LoginPre.class)).setup().get();
        Login l = Robolectric.buildActivity(Login.class, lanzada(pre, Login.class)).setup().get();
        l.findViewById(R.id.selector_registrarse).performClick();
        ((EditText) l.findViewById(R.id.nombre)).setText("John Connor");
        ((EditText) l.findViewById(R.id.mail)).setText("john.connor@gmail.com");
        ((EditText) l.findViewById(R.id.password)).setText("skynet29");
        ((CheckBox) l.findViewById(R.id.opcion_aceptar_condiciones_generales)).setChecked(true);
        l.findViewById(R.id.boton_entrar).performClick();
        // Successful registration finishes Login and launches the activation screen.
        esperar(l::isFinishing);
        Activity activacion = Robolectric.buildActivity(LoginActivacion.class, lanzada(l, LoginActivacion.class)).setup().get();
        // stuser 0: stored, but not logged in
        assertEquals(0, IConstants.getCurrentUser(main).getStuser());
        assertTrue(!IConstants.getIfUserIsLogged(main));
        esperar(() -> cabecera(main).equals("Entra o regístrate"));

        // The regex accepts any http URL ending in activar?code= followed by word characters,
        // found in the first log entry.
        Matcher enlace = Pattern.compile("http://\\S+activar\\?code=\\w+").matcher(StubServer.log.get(0));
        assertTrue(enlace.find());
        // The link is opened as a browser would open it; a 200 response is required before the
        // login is retried.
        assertEquals(200, ((HttpURLConnection) new URL(enlace.group()).openConnection()).getResponseCode());

        activacion.findViewById(R.id.boton_entrar).performClick();
        assertTrue(activacion.isFinishing());
        Login l2 = Robolectric.buildActivity(Login.class, lanzada(activacion, Login.class)).setup().get();
        // The activation screen hands the password on to the new Login, so only the button needs
        // pressing.
        assertEquals("skynet29", ((EditText) l2.findViewById(R.id.password)).getText().toString());
        l2.findViewById(R.id.boton_entrar).performClick();
        esperar(l2::isFinishing);
        Intent perfil = lanzada(l2, Profile.class);
        // Profile is expected to receive welcome set to 1; that screen then shows the welcome
        // toast checked below.
        assertEquals(1L, perfil.getLongExtra("welcome", 0));
        final Profile p = Robolectric.buildActivity(Profile.class, perfil).setup().get();
        assertEquals(texto(R.string.profile_bienvenida), ShadowToast.getTextOfLatestToast());
        // Both the title and the drawer header update asynchronously, so they are polled together
        // in one condition.
        esperar(() -> "John Connor".equals(p.getSupportActionBar().getTitle()) && cabecera(main).equals("Hola, John Connor"));
        assertTrue(IConstants.getIfUserIsLogged(main));
    }

    // what Luis wrote to Ana while nobody was logged in on her phone arrives right after her login
    @Test
    public void losMensajesEsperandoLleganAlEntrar() throws Exception {
        // The message is sent straight to the stub as user 2, before anyone is logged in here, so
        // it is already waiting when the login happens.
        new URL("http://www.service.example/tdg/servlet/appconnectiontwin?cmd=sendchat&iduser=2&password=luis1234"
                + "&iduserfrom=2&iduserto=1&iditem=1&texto=Hola").openStream().close();
        final Login l = login(1, "", "ana@mail.example", "ana1234", true);
        // The conversation is looked up by owner 1, other user 2 and item 1, the same ids as in
        // the request. It appears only after the login has fetched the pending messages.
        esperar(() -> new TdgDB(l).CHAT_recuperaNotificacion(1, 2, 1) != null);
        assertEquals("Hola", new TdgDB(l).CHAT_recuperaNotificacion(1, 2, 1).getMensaje());
    }

    @Test
    public void compruebaNombreMailYClave() {
        // Each row holds name, mail, password, and the resource name of the expected info_datos
        // text, where null means no error. The name is checked first: the row with every field bad
        // gives the name length error. Both 2 and 51 characters fail the length check.
        String[][] casos = {
                {"Jo", "ana@mail.example", "clave123", "login_error_nombre_usuario_longitud"},
                {"012345678901234567890123456789012345678901234567890", "ana@mail.example", "clave123", "login_error_nombre_usuario_longitud"},
                {"Ana!", "ana@mail.example", "clave123", "login_error_nombre_usuario_caracteres"},
                {"Ana", "a@b", "clave123", "login_error_mail_longitud"},
                {"Ana", "anamail.example", "clave123", "login_error_mail_caracteres"},
                {"Ana", "ana@@mail.example", "clave123", "login_error_mail_caracteres"},
                {"Ana", "ana@gmail.con", "clave123", "login_error_mail_caracteres"},
                {"Ana", "ana@hotmail.es.es", "clave123", "login_error_mail_caracteres"},
                {"Ana", "ana@mail.example", "clave", "login_error_password_usuario_longitud"},
                {"Ana", "ana@mail.example", "clave12345678901234567", "login_error_password_usuario_longitud"},
                {"Ana", "ana@mail.example", "clave 123", "login_error_password_usuario_caracteres"},
                {"Jo", "a@b", "x", "login_error_nombre_usuario_longitud"},
                {"José Ñúñez 3", "ana.edwards@gmail.com", "Clave_123", null},
                {"Ana", "john.connor@gmail.com", "clave123", null},
                {"Ana", "ana@alumnos.upm.edu", "clave123", null},
                {"Ana", "ana@falcon.es", "clave123", null},
                {"Ana", "ana@hotmail.con.ar", "clave123", "login_error_mail_caracteres"},
        };
        for (String[] c : casos) {
            // Mode 2 with the conditions unticked, so only the local checks run on each fresh
            // Login.
            Login l = login(2, c[0], c[1], c[2], false);
            // Resource names are resolved to ids at run time with getIdentifier; a null
            // expectation compares against an empty string.
            String esperado = c[3] == null ? "" : texto(l.getResources().getIdentifier(c[3], "string", l.getPackageName()));
            assertEquals(c[0] + " " + c[1] + " " + c[2], esperado, ((TextView) l.findViewById(R.id.info_datos)).getText().toString());
        }
        // sin aceptar las condiciones no se envía nada
        assertEquals(texto(R.string.login_linkcondiciones_de_uso_aceptar), ShadowToast.getTextOfLatestToast());
        // al entrar no se comprueba el nombre
        Login l = login(1, "", "ana@mail.example", "clave123", false);
        assertEquals("", ((TextView) l.findViewById(R.id.info_datos)).getText().toString());
    }

    @Test
    public void erroresDelServidor() {
        // Each row holds the mode, name, mail and the string the stub's answer must produce; every
        // row uses the same password.
        Object[][] casos = {
                {1, "", "nadie@mail.example", R.string.login_error_user_not_found},
                {1, "", "ana@mail.example", R.string.login_error_user_password},
                {2, "Otra Ana", "ana@mail.example", R.string.register_error_user_yet_exists},
                {2, "   ", "nueva@mail.example", R.string.register_error_creating_user},
        };
        for (final Object[] c : casos) {
            final Login l = login((Integer) c[0], (String) c[1], (String) c[2], "clave123", true);
            // ProfileTest.aviso reads the on-screen notice. The loop waits for it to match and
            // then requires Login to stay open.
            esperar(() -> texto((Integer) c[3]).equals(ProfileTest.aviso(l)));
            assertTrue(!l.isFinishing());
        }
        // Failed attempts must not leave a user stored, so the current user id is still 0.
        assertEquals(0, IConstants.getCurrentUser(RuntimeEnvironment.getApplication()).getIduser());
    }

    @Test
    public void activacionPideReenviarElCorreo() {
        // Built without extras, since the resend button needs none.
        Activity a = Robolectric.buildActivity(LoginActivacion.class).setup().get();
        a.findViewById(R.id.volver_a_enviar_alta).performClick();
        lanzada(a, Recordarpass.class);
        assertTrue(a.isFinishing());
        assertTrue(seLibera(LoginActivacion.class, () -> true));
    }

    @Test
    public void recordarClave() {
        // Each row holds the mail and the expected notice resource, with null for success.
        Object[][] casos = {
                {"marta@mail.example", null},
                {"nadie@mail.example", R.string.login_error_user_not_found},
                {"marta@gmail.con", R.string.login_error_mail_caracteres},
        };
        for (final Object[] c : casos) {
            final Recordarpass r = Robolectric.buildActivity(Recordarpass.class).setup().get();
            ((EditText) r.findViewById(R.id.consulta)).setText((String) c[0]);
            r.findViewById(R.id.boton_accion_producto).performClick();
            // A success finishes the screen and shows a toast; a failure keeps it open with the
            // notice.
            if (c[1] == null) {
                esperar(r::isFinishing);
                assertEquals(texto(R.string.recordarpass_ok), ShadowToast.getTextOfLatestToast());
            } else {
                esperar(() -> texto((Integer) c[1]).equals(ProfileTest.aviso(r)));
            }
        }
        // the reminder for an account not yet active carries the activation link again
        assertEquals(1, StubServer.log.size());
        assertTrue(StubServer.log.get(0).contains("marta1234") && StubServer.log.get(0).contains("activar?code="));
    }
}
