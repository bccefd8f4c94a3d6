/*
 * Drives a screen that either signs a user in or registers one, with a static mode flag deciding
 * which fields are shown, checked and sent. Every keystroke re-runs the validators, which tint the
 * submit button. A press validates again, requires the terms checkbox, disables the button and
 * starts a worker thread that calls the server and stores the parsed user in a static field. The
 * worker posts a message with arg1 = 1 to a Handler on the main thread, which saves the session
 * through updateUser, opens the next screen or shows an error, and on success starts a second
 * thread for storage set-up and message syncing. The static validators return the input itself
 * when it is valid, or "[ERROR]" followed by a localized message when it is not.
 */
package com.elrara;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zallatia.BatchService;
import com.zallatia.TdgDB;

import java.io.File;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Login extends AppCompatActivity {

    /**
     * Static, so the chosen mode carries over to the next instance of this screen. updateCapas and
     * the click handler treat any value but 1 as registration, while compruebaValores checks the
     * name only when the value is exactly 2.
     */
    private static int flag_option_selected = 2; // 1 = Entrar, 2 = Registrarse
    /**
     * Set to null when each request starts, filled by the worker thread from the server reply, and
     * read by the Handler on the main thread after the message arrives.
     */
    public static UserVo user = null;
    private CheckBox opcion_aceptar_condiciones_generales;
    /**
     * Blocks double submits. It is cleared when a request starts and set back to true only when
     * the reply has no positive user id. While it is false, updateCapas leaves the button label
     * alone, so the progress text stays visible.
     */
    private boolean buton_entrar_enabled = true;

    RelativeLayout capa_nombre;
    private TextView info_datos;
    private TextView selector_entrar;
    private TextView selector_registrarse;
    private ImageView selector_entrar_image;
    private ImageView selector_registrarse_image;

    private EditText nombre, mail, password;
    private TextView texto_boton_entrar;
    private CardView boton_entrar;

    /**
     * Application context set in onCreate. The worker threads and the Handler use it for
     * resources, network calls and broadcasts.
     */
    private static Context mycontext;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        mycontext = getApplication();

        // Keeps the soft keyboard hidden when the screen opens, even though focus may land in a
        // field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        selector_entrar = (TextView) findViewById(R.id.selector_entrar);
        selector_entrar.setTypeface(null, Typeface.BOLD);
        selector_registrarse = (TextView) findViewById(R.id.selector_registrarse);
        selector_registrarse.setTypeface(null, Typeface.NORMAL);

        selector_entrar_image = (ImageView) findViewById(R.id.selector_entrar_image);
        selector_registrarse_image = (ImageView) findViewById(R.id.selector_registrarse_image);

        capa_nombre = (RelativeLayout) findViewById(R.id.capa_nombre);

        nombre = (EditText) findViewById(R.id.nombre);
        nombre.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Called with false, so typing only updates the button tint and never writes a
                // message into info_datos.
                compruebaValores(false);
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mail = (EditText) findViewById(R.id.mail);
        mail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                compruebaValores(false);
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        password = (EditText) findViewById(R.id.password);
        password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                compruebaValores(false);
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        opcion_aceptar_condiciones_generales = (CheckBox) findViewById(R.id.opcion_aceptar_condiciones_generales);
        info_datos = (TextView) findViewById(R.id.info_datos);

        texto_boton_entrar = (TextView) findViewById(R.id.texto_boton_entrar);
        boton_entrar = (CardView) findViewById(R.id.boton_entrar);
        boton_entrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Presses are ignored while a request is in flight.
                if (buton_entrar_enabled) {
                    // Called with true, so the first failing field's message is shown under the
                    // form.
                    boolean resultado_comprobar = compruebaValores(true);
                    if (resultado_comprobar) {
                        if (opcion_aceptar_condiciones_generales.isChecked()) {
                            // Disabled before the thread starts. Only the Handler's failure branch
                            // turns it back on.
                            buton_entrar_enabled = false;
                            if (flag_option_selected == 1) {
                                texto_boton_entrar.setText(mycontext.getResources().getString(R.string.login_boton_obteniendo_info));
                                login_usuario();
                            } else {
                                texto_boton_entrar.setText(mycontext.getResources().getString(R.string.login_boton_registrando_usuario));
                                register_usuario();
                            }
                        } else {
                            Toast.makeText(mycontext, R.string.login_linkcondiciones_de_uso_aceptar, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });


        selector_entrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flag_option_selected = 1;
                updateCapas();
            }
        });

        selector_registrarse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flag_option_selected = 2;
                updateCapas();
            }
        });


        // If this view is absent, the null dereference is caught and the rest of onCreate still
        // runs.
        try {
            TextView link_condiciones_uso = (TextView) findViewById(R.id.link_condiciones_uso_aceptar);
            link_condiciones_uso.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String url = mycontext.getResources().getString(R.string.help_politica_y_privacidad_link);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                    // Opening the terms page also ticks the acceptance box.
                    opcion_aceptar_condiciones_generales.setChecked(true);
                }
            });
        } catch (Exception ignore) {}

        // Paints the tabs and the initial button tint before the stored mail and password are
        // filled in. The fills then trigger the watchers and re-validate.
        updateCapas();
        compruebaValores(false);

        // Poner el mail de acceso si me conozco
        if (mail.getText() != null) {
            // Fills the mail only when the field is empty, so text already in it is kept.
            if ("".equalsIgnoreCase(mail.getText().toString())) {
                UserVo current_user = IConstants.getCurrentUser(mycontext);
                mail.setText(current_user.getMail());
            }
        }

        // Poner el password si me conozco
        UserVo current_user = IConstants.getCurrentUser(mycontext);
        // A stored user with a positive id and stuser 0 gets the password prefilled, the terms
        // ticked and the sign-in mode selected. stuser 0 is the same status that updateUser routes
        // to LoginActivacion.
        if (current_user != null) {
            if (current_user.getIduser() > 0) {
                if (current_user.getStuser() == 0) {
                    password.setText(current_user.getPassword());
                    opcion_aceptar_condiciones_generales.setChecked(true);
                    flag_option_selected = 1;
                    updateCapas();
                }
            }
        }

        TextView recordar_password = (TextView) findViewById(R.id.recordar_password);
        recordar_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent recordar_intent = new Intent(v.getContext(), Recordarpass.class);
                    startActivity(recordar_intent);
                } catch (Exception ignore) {}
            }
        });
    }

    /**
     * Clears the message area only when it holds text. Every validation pass and mode switch
     * therefore starts without a stale error.
     */
    private void resetear_errores_acceso() {
        String info_actual = info_datos.getText().toString();
        if (info_actual == null) {
            info_actual = "";
        }
        if (info_actual.length() > 0) {
            info_datos.setText("");
        }
    }

    /**
     * Checks the name (registration only), then the mail, then the password, and stops at the
     * first failure, so texto_capa_info holds only that field's message. For example, in sign-in
     * mode a mail of "ab" fails the length check and the password is not checked. The button stays
     * clickable either way; only its tint changes.
     */
    private boolean compruebaValores(boolean actualizar_capa_info) {
        String texto_capa_info = "";

        boolean todo_correcto;
        resetear_errores_acceso();

        String s_nombre = nombre.getText().toString();
        String s_mail = mail.getText().toString();
        String s_password = password.getText().toString();

        // Comprobar Nombre
        if (flag_option_selected == 2) {
            String comprobar_nombre_usuario = CompruebaNombreUsuarioCorrecto(s_nombre, mycontext);
            if (comprobar_nombre_usuario.indexOf("[ERROR]") >= 0) {
                todo_correcto = false;
                // substring(7) drops the seven-character "[ERROR]" prefix and leaves the localized
                // text.
                texto_capa_info = comprobar_nombre_usuario.substring(7);
            } else {
                todo_correcto = true;
            }
        } else {
            todo_correcto = true;
        }

        // Comprobar mail
        if (todo_correcto) {
            String comprobar_mail_usuario = CompruebaMailUsuarioCorrecto(s_mail, mycontext);
            if (comprobar_mail_usuario.indexOf("[ERROR]") >= 0) {
                todo_correcto = false;
                texto_capa_info = comprobar_mail_usuario.substring(7);
            } else {
                todo_correcto = true;
            }
        }

        // Comprobar password
        if (todo_correcto) {
            String comprobar_password_usuario = CompruebaPasswordUsuarioCorrecto(s_password, mycontext);
            if (comprobar_password_usuario.indexOf("[ERROR]") >= 0) {
                todo_correcto = false;
                texto_capa_info = comprobar_password_usuario.substring(7);
            } else {
                todo_correcto = true;
            }
        }

        // Actualizar botón entrar
        if (todo_correcto) {
            // The tint is the only visible feedback while typing. One color marks a form that
            // passes every check, the other a form that fails one.
            boton_entrar.setCardBackgroundColor(Color.parseColor("#C07CAD47"));
        } else {
            boton_entrar.setCardBackgroundColor(Color.parseColor("#C0AFCF8B"));
        }

        if (actualizar_capa_info) {
            // Because resetear_errores_acceso already cleared the area, a valid form leaves it
            // empty.
            if (texto_capa_info.length() > 0) {
                info_datos.setText(texto_capa_info);
            }
        }

        return todo_correcto;
    }

    /**
     * Applies flag_option_selected to the two tabs and to the name block, and clears any shown
     * error. In registration mode it also moves focus to the name block.
     */
    private void updateCapas() {
        resetear_errores_acceso();

        if (flag_option_selected == 1) {
            selector_entrar.setTypeface(null, Typeface.BOLD);
            selector_registrarse.setTypeface(null, Typeface.NORMAL);
            selector_entrar_image.setVisibility(View.VISIBLE);
            selector_registrarse_image.setVisibility(View.GONE);

            capa_nombre.setVisibility(View.GONE);
        } else { // 2
            selector_registrarse.setTypeface(null, Typeface.BOLD);
            selector_entrar.setTypeface(null, Typeface.NORMAL);
            selector_entrar_image.setVisibility(View.GONE);
            selector_registrarse_image.setVisibility(View.VISIBLE);

            capa_nombre.setVisibility(View.VISIBLE);
            capa_nombre.requestFocus();
        }

        // Skipped while a request runs, so the progress text set by the click handler is not
        // overwritten.
        if (buton_entrar_enabled) {
            updateBotonEntrar();
        }
    }

    private void updateBotonEntrar() {
        if (flag_option_selected == 1) {
            texto_boton_entrar.setText(R.string.login_boton_entrar);
        } else {
            texto_boton_entrar.setText(R.string.login_boton_registrarse);
        }
    }

    /**
     * Accepts 3 to 50 characters. After lowercasing with the default locale, each character must
     * appear in origin: Latin letters, the listed accented vowels, ç, ñ, digits and space. For
     * example, "Ana Ñ" becomes "ana ñ" and passes, while "ana-1" fails on '-'. On success the name
     * is returned as typed, not lowercased.
     */
    public static String CompruebaNombreUsuarioCorrecto(String nombreusuario, Context context) {
        String returned;
        String origin = "a\u00e1bc\u00e7de\u00e9fghi\u00edjklmn\u00f1o\u00f3pqrstu\u00favwxyz0123456789 ";
        if (nombreusuario == null) {
            nombreusuario = "";
        }
        if ((nombreusuario.length() >= 3) && (nombreusuario.length() <= 50)) {
            String aux = nombreusuario.toLowerCase(Locale.getDefault());
            try {
                boolean cadena_correcta = true;
                // The 1-based index with charAt(i - 1) visits every character. There is no early
                // exit, so the whole string is scanned.
                for (int i = 1; i <= aux.length(); i++) {
                    char car = aux.charAt(i - 1);
                    int aux_resultado = origin.indexOf(car);
                    if (aux_resultado < 0) {
                        cadena_correcta = false;
                    }
                }

                if (!cadena_correcta) {
                    returned = "[ERROR]" + context.getResources().getString(R.string.login_error_nombre_usuario_caracteres);
                } else {
                    returned = nombreusuario;
                }
            } catch (Exception e) {
                returned = "[ERROR]" + context.getResources().getString(R.string.login_error_nombre_usuario_longitud);
            }
        } else {
            returned = "[ERROR]" + context.getResources().getString(R.string.login_error_nombre_usuario_longitud);
        }

        return returned;
    }

    public static String CompruebaMailUsuarioCorrecto(String mail_usuario, Context context) {
        String returned;
        if (mail_usuario == null) {
            mail_usuario = "";
        }
        mail_usuario = mail_usuario.trim();
        if (mail_usuario.length() >= 5) {
            if ((mail_usuario.indexOf(".") >= 0) && (mail_usuario.indexOf("@") >= 0)) {
                boolean cadena_correcta = combrobarSintaxisCorrecta(mail_usuario);
                if (!cadena_correcta) {
                    returned = "[ERROR]" + context.getResources().getString(R.string.login_error_mail_caracteres);
                } else {
                    boolean dominio_correcto = combrobarDominiosCorrectos(mail_usuario);
                    if (!dominio_correcto) {
                        returned = "[ERROR]" + context.getResources().getString(R.string.login_error_mail_caracteres);
                    } else {
                        returned = mail_usuario;
                    }
                }
            } else {
                returned = "[ERROR]" + context.getResources().getString(R.string.login_error_mail_caracteres);
            }
        } else {
            returned = "[ERROR]" + context.getResources().getString(R.string.login_error_mail_longitud);
        }

        return returned;
    }

    public static boolean combrobarSintaxisCorrecta(String email) {
        boolean todo_correcto;
        Pattern pattern;
        Matcher mather;
        pattern = Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
        mather = pattern.matcher(email);
        if (mather.find()) {
            todo_correcto = true;
        } else {
            todo_correcto = false;
        }
        return todo_correcto;
    }

    public static boolean combrobarDominiosCorrectos(String email) {
        boolean todo_correcto = true;
        email = email.substring(email.indexOf("@") + 1);
        if (
                (email.endsWith(".con")) ||
                (email.endsWith(".cin")) ||
                (email.endsWith(".cim")) ||
                (email.endsWith(".ed")) ||
                (email.endsWith(".om")) ||
                (email.indexOf("..") >= 0) ||
                (email.indexOf("gnail") >= 0) ||
                (email.indexOf("gmil") >= 0) ||
                (email.indexOf("gamil") >= 0) ||
                (email.indexOf("hotmil") >= 0) ||
                (email.indexOf("hotmaile") >= 0) ||
                (email.endsWith(".ciom")) ||
                (email.endsWith(".como")) ||
                (email.indexOf("gmail.es") >= 0) ||
                (email.indexOf("gmsil.") >= 0) ||
                (email.indexOf("htmial.") >= 0) ||
                (email.indexOf("gemail") >= 0) ||
                (email.indexOf(".con.") >= 0) ||
                (email.indexOf("hotmail.ed") >= 0) ||
                (email.indexOf("gmaik.com") >= 0) ||
                (email.indexOf("gmail.vom") >= 0) ||
                (email.indexOf("gmail.cim") >= 0) ||
                (email.indexOf("hotmail.es.es") >= 0) ||
                (email.indexOf("gmal.com") >= 0) ||
                (email.indexOf("hotmailcom") >= 0) ||
                (email.indexOf(".com.com") >= 0)
            ) {
            todo_correcto = false;
        }
        return todo_correcto;
    }

    /**
     * Accepts 6 to 20 characters from the same set as names, with '_' in place of space. For
     * example, "abc_12" passes and "abc 12" fails. On success the password is returned as typed.
     */
    public static String CompruebaPasswordUsuarioCorrecto(String password_usuario, Context context) {
        String returned;
        String origin = "a\u00e1bc\u00e7de\u00e9fghi\u00edjklmn\u00f1o\u00f3pqrstu\u00favwxyz0123456789_";
        if (password_usuario == null) {
            password_usuario = "";
        }
        if ((password_usuario.length() >= 6) && (password_usuario.length() <= 20)) {
            String aux = password_usuario.toLowerCase(Locale.getDefault());
            try {
                boolean cadena_correcta = true;
                for (int i = 1; i <= aux.length(); i++) {
                    char car = aux.charAt(i - 1);
                    int aux_resultado = origin.indexOf(car);
                    if (aux_resultado < 0) {
                        cadena_correcta = false;
                    }
                }

                if (!cadena_correcta) {
                    returned = "[ERROR]" + context.getResources().getString(R.string.login_error_password_usuario_caracteres);
                } else {
                    returned = password_usuario;
                }
            } catch (Exception e) {
                returned = "[ERROR]" + context.getResources().getString(R.string.login_error_password_usuario_caracteres);
            }
        } else {
            returned = "[ERROR]" + context.getResources().getString(R.string.login_error_password_usuario_longitud);
        }

        return returned;
    }

    /**
     * Strips all whitespace from the mail and password before sending. Both already passed
     * validation when this runs from the click handler.
     */
    private void login_usuario() {
        String s_mail = mail.getText().toString();
        String s_password = password.getText().toString();

        if (s_mail != null && s_password != null) {
            if (!"".equalsIgnoreCase(s_mail) && !"".equalsIgnoreCase(s_password)) {
                s_mail = s_mail.replaceAll("\\s+", "");
                s_password = s_password.replaceAll("\\s+", "");
                getUserFromServer(s_mail, s_password);
            }
        }
    }

    /**
     * The name is sent as typed, spaces included. Only the mail and password lose their
     * whitespace.
     */
    private void register_usuario() {
        String s_name = nombre.getText().toString();
        String s_mail = mail.getText().toString();
        String s_password = password.getText().toString();

        if (s_mail != null && s_password != null && s_name != null) {
            if (!"".equalsIgnoreCase(s_mail) && !"".equalsIgnoreCase(s_password) && !"".equalsIgnoreCase(s_name)) {
                s_mail = s_mail.replaceAll("\\s+", "");
                s_password = s_password.replaceAll("\\s+", "");
                registerUserInServer(s_name, s_mail, s_password);
            }
        }
    }




    /**
     * Encodes with ISO-8859-1 URL encoding, so 'ñ' becomes "%F1" and a space becomes '+'. Then it
     * issues the login request and parses the reply into user. If encoding, the request or parsing
     * throws, no message is posted.
     */
    public void getUserFromServer(final String mail, final String password) {
        user = null;
        final Handler handler = this.handler;
        Thread accionThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String s_mail = URLEncoder.encode(mail, "iso-8859-1");
                    String s_password = URLEncoder.encode(password, "iso-8859-1");

                    String response = CommunicationService.ObtainResponseFromURL(mycontext,"http://www.freestuff-app.example/tdg/servlet/appconnectiontwin?cmd=login&user=" + s_mail +"&password=" + s_password,false);
                    // Written on the worker thread. The Handler reads it only after sendMessage,
                    // on the main thread.
                    user = CommunicationService.obtainInfoUser(response,mycontext);
                    Message msg = new Message();
                    msg.arg1 = 1;
                    handler.sendMessage(msg);
                } catch (Exception e) {
                }
            }
        });
        accionThread.start();
    }

    /**
     * Same flow as getUserFromServer, but with cmd=register and an added name parameter. A name
     * like "Ana Ñ" is sent as "Ana+%D1".
     */
    public void registerUserInServer(final String name, final String mail, final String password) {
        user = null;
        final Handler handler = this.handler;
        Thread accionThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String s_name = URLEncoder.encode(name, "iso-8859-1");
                    String s_mail = URLEncoder.encode(mail, "iso-8859-1");
                    String s_password = URLEncoder.encode(password, "iso-8859-1");

                    String response = CommunicationService.ObtainResponseFromURL(mycontext,"http://www.freestuff-app.example/tdg/servlet/appconnectiontwin?cmd=register&name=" + s_name + "&user=" + s_mail + "&password=" + s_password,false);
                    user = CommunicationService.obtainInfoUser(response,mycontext);
                    Message msg = new Message();
                    msg.arg1 = 1;
                    handler.sendMessage(msg);

                } catch (Exception e) {
                    System.out.println("registerUserInServer exception=" + e.getMessage());
                }
            }
        });
        accionThread.start();
    }


    /**
     * Created without a Looper while the activity is being built, so it binds to the main thread.
     * The UI work in updateUser and updateCapas therefore runs there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Respuesta del servidor a la petición de login o registro
            try {
                int action = msg.arg1;
                // 1 is the only action the workers send. Any other value is ignored.
                if (action == 1) {
                    // the session is stored before the thread below reads it
                    updateUser();
                    // A positive id means success. The button stays disabled because updateUser
                    // has already called finish. Any other reply re-enables it for another try.
                    if (user != null && user.getIduser() > 0) {
                        buton_entrar_enabled = false;
                        try {
                            Intent intent_dosearch = new Intent("com.elrara.DOSEARCH");
                            mycontext.sendBroadcast(intent_dosearch);
                        } catch (Exception ignore) {
                        }
                        try {
                            // Disk and network work run off the main thread. They happen in order:
                            // ensure the app directory exists, open the database, send pending
                            // messages, then fetch new ones.
                            Thread accionThread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Comprobar Directorio
                                    File externo = getApplicationContext().getExternalFilesDir(null);
                                    // getExternalFilesDir can return null when shared storage is
                                    // unavailable. In that case directory creation is skipped.
                                    File directoriotwin = externo == null ? null : new File(externo.getAbsolutePath(), IConstants.PATH_APP_DB);
                                    if (directoriotwin != null) {
                                        if (!directoriotwin.exists()) {
                                            directoriotwin.mkdirs();
                                        }
                                    }

                                    // Inicializar base de datos
                                    new TdgDB(getApplicationContext());

                                    // Enviar mensajes al servidor
                                    BatchService.ENVIAR_MENSAJES(mycontext);

                                    // Comprobar y recibir nuevos mensajes
                                    BatchService.COMPROBAR_Y_RECIBIR_NUEVOS_MENSAJES(mycontext);
                                }
                            });
                            accionThread.start();
                        } catch (Exception e) {
                        }
                    } else {
                        buton_entrar_enabled = true;
                    }

                    // After a failure, this puts the mode label back in place of the progress
                    // text. After a success, the button is still disabled, so the label is left
                    // alone.
                    updateCapas();
                }

            } catch (Exception ignore) {}
        }
    };

    /**
     * For a positive id: clears latitude and longitude to -1, saves the user as current and
     * broadcasts a drawer update. It then opens Profile with a welcome flag when stuser is 1, or
     * otherwise sets the static mode to sign-in and opens LoginActivacion. finish runs in both
     * cases. For any other id, it maps the server's error code to a message; for a null user, it
     * shows the generic error.
     */
    public void updateUser() {
        if (user != null) {
            if (user.getIduser() > 0) {
                user.setLatitud(-1);
                user.setLongitud(-1);
                IConstants.setCurrentUser(mycontext, user);

                try {
                    Intent intent_update_drawer = new Intent("com.elrara.DOUPDATE_DRAWER");
                    mycontext.sendBroadcast(intent_update_drawer);
                } catch (Exception ignore) {
                }

                if (user.getStuser() == 1) {
                    Intent ver_usuario = new Intent(mycontext, Profile.class);
                    Bundle b = new Bundle();
                    b.putLong("iduser", user.getIduser());
                    b.putLong("welcome", 1L);
                    ver_usuario.putExtras(b);
                    startActivity(ver_usuario);
                } else {
                    // The flag is static, so the next time this screen opens it starts in sign-in
                    // mode.
                    flag_option_selected = 1;
                    updateCapas();
                    Intent i = new Intent(mycontext, LoginActivacion.class);
                    startActivity(i);
                }
                finish();
            } else {
                // Trimmed and compared case-insensitively. A null or unknown code matches none of
                // the checks and keeps the generic message.
                String error_login = user.getErrorMessage();
                if (error_login != null) {
                    error_login = error_login.trim();
                }
                String error_mostrar = mycontext.getResources().getString(R.string.error_snackbar_obteniendo_datos);
                if ("ERROR_USER_NOT_FOUND".equalsIgnoreCase(error_login)) {
                    error_mostrar = mycontext.getResources().getString(R.string.login_error_user_not_found);
                }
                if ("ERROR_USER_PASSWORD".equalsIgnoreCase(error_login)) {
                    error_mostrar = mycontext.getResources().getString(R.string.login_error_user_password);
                }
                if ("ERROR_PROBLEM_CREATING_USER".equalsIgnoreCase(error_login)) {
                    error_mostrar =  mycontext.getResources().getString(R.string.register_error_creating_user);
                }
                if ("ERROR_USER_YET_EXISTS".equalsIgnoreCase(error_login)) {
                    error_mostrar = mycontext.getResources().getString(R.string.register_error_user_yet_exists);
                }

                // The red snackbar is attached to the first child of the content view, which is
                // the root of this layout.
                UtilsService.showMessageSnackRed(((ViewGroup) findViewById(android.R.id.content)).getChildAt(0), error_mostrar);
            }
        } else {
            UtilsService.showMessageSnackRed(((ViewGroup) findViewById(android.R.id.content)).getChildAt(0), mycontext.getResources().getString(R.string.error_snackbar_obteniendo_datos));
        }
    }
}
