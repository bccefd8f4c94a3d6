/*
 * Tests the messaging flow end to end under Robolectric, switching users on one emulated device by
 * rewriting the stored current user. The helpers build state in order: entra, ana and luis pick
 * the user; escribe queues an outgoing message and runs the batch upload; luisRecibe chains Ana's
 * send with Luis's receive check; conversacion reads the stored conversation back through TdgDB.
 * Each test then opens Chat, Inbox, OpcionesConversacion or MainActivity and polls with esperar
 * until the screen or the database reaches the expected state. A message is only fetched once the
 * recipient is the current user, and StubServer.log only holds what ENVIAR_MENSAJES has already
 * uploaded.
 */
package com.zallatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elrara.IConstants;
import com.elrara.MainActivity;
import com.elrara.ProfileProductos;
import com.elrara.R;
import com.elrara.ServidorTest;
import com.elrara.UserVo;
import com.elrara.ViewProducto;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import stubserver.StubServer;

/** The inbox, the chat, sending, receiving and the conversation options, and the rules they rest on. */
public class MensajesTest extends ServidorTest {

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The current user, stored as Login stores it after a successful login. */
    static void entra(long iduser, String nombre, String password) {
        // Each call replaces the stored user, which is how the tests move between Ana (id 1) and
        // Luis (id 2) on the same device and preferences.
        UserVo u = new UserVo();
        u.setIduser(iduser);
        u.setNombre(nombre);
        u.setPassword(password);
        u.setStuser(1);
        u.setStatusmail(1);
        u.setLatitud(-1);
        u.setLongitud(-1);
        IConstants.setCurrentUser(app(), u);
    }

    static void ana() {
        entra(1, "Ana", "ana1234");
    }

    static void luis() {
        entra(2, "Luis", "luis1234");
    }

    /** The current user writes about iditem to iduserto, as Chat does, and the batch sends it. */
    static String escribe(long iduserto, long iditem, String texto) {
        // The trailing XML carries the retry count and the recipient and item ids. The returned id
        // is split at its first "-" to get the conversation id in estadosYTicks.
        String id = BatchService.writeNotificationOUTToFile(app(), iduserto, "", "", iditem, "", "", texto, -1,
                "<num_intentos>1</num_intentos><iduserto>" + iduserto + "</iduserto><iditem>" + iditem + "</iditem>");
        // Uploads at once rather than waiting for the batch, so a message the server accepts adds
        // an entry to StubServer.log before escribe returns.
        BatchService.ENVIAR_MENSAJES(app());
        return id;
    }

    /** Ana writes to Luis about his Libros de cocina (2); Luis's app checks. */
    static Notification luisRecibe(String texto) {
        ana();
        escribe(2, 2, texto);
        luis();
        // Runs after luis() because the check fetches for the current user. conversacion(1, 2)
        // then finds Luis's conversation with Ana about item 2.
        BatchService.COMPROBAR_Y_RECIBIR_NUEVOS_MENSAJES(app());
        return conversacion(1, 2);
    }

    static Notification conversacion(long iduser, long iditem) {
        // Keyed by the current user, the other party and the item, so the same call gives
        // different rows for different users: conversacion(2, 2) as Ana is her side of the item-2
        // chat.
        return new TdgDB(app()).CHAT_recuperaNotificacion(IConstants.getCURRENT_USER_ID(app()), iduser, iditem);
    }

    static List<android.app.Notification> avisos() {
        // Lists every notification posted and not cancelled, through Robolectric's
        // NotificationManager shadow. silenciaAvisos clears them so that a later count starts at
        // zero.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    static void silenciaAvisos() {
        ((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    static Chat abreChat(Intent intent) {
        // Robolectric's setup() drives the activity through create, start, postCreate, resume and
        // visible, so the views are laid out when it returns.
        return Robolectric.buildActivity(Chat.class, intent).setup().get();
    }

    static Chat abreChat(long idconversation) {
        return abreChat(new Intent(app(), Chat.class).putExtra("idconversation", idconversation));
    }

    static View fila(Chat chat, int posicion) {
        ListView lista = (ListView) chat.findViewById(R.id.conversacionlist);
        // Asks the adapter for a new view of the row rather than a child of the list, so a row can
        // be checked even when it is not on screen.
        return lista.getAdapter().getView(posicion, null, lista);
    }

    static int filas(Chat chat) {
        return ((ListView) chat.findViewById(R.id.conversacionlist)).getAdapter().getCount();
    }

    static String texto(View vista, int id) {
        return ((TextView) vista.findViewById(id)).getText().toString();
    }

    static int tick(View fila) {
        // Tells the ticks apart by the drawable resource they were created from: chat_check10
        // while pending and chat_check1 once sent, as estadosYTicks expects.
        return shadowOf(((ImageView) fila.findViewById(R.id.status_sent)).getDrawable()).getCreatedFromResId();
    }

    /** Writes in the chat and taps send (the button ignores taps within 2 s of the clock's start). */
    static void responde(Chat chat, String texto) {
        ((EditText) chat.findViewById(R.id.textochat)).setText(texto);
        // Advancing the main looper's clock by 3 s first gets past the 2 s in which the send
        // button ignores taps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        chat.findViewById(R.id.Button_responder).performClick();
    }

    /** Stores a received message of Ana about item 2 for the current user, dated fecha. */
    static long guardaRecibido(long idmensaje, String fecha, String texto) {
        // Builds an incoming message (inOut 1) from Ana about item 2 together with its
        // conversation summary. The tests rely on repeated calls adding to one conversation, whose
        // id is returned.
        Message m = new Message();
        m.setIdmensaje(idmensaje);
        m.setIduser(1);
        m.setNombre("Ana");
        m.setIditem(2);
        m.setRfitem("Libros de cocina");
        m.setTexto(texto);
        m.setDateAndTime(fecha);
        m.setInOut(1);
        Notification n = new Notification();
        n.setIduser(1);
        n.setIditem(2);
        n.setMensaje(texto);
        return new TdgDB(app()).CHAT_insert_update_CONVERSACION(n, m);
    }

    // from Luis's product, Ana writes; the message is sent to the stand-in and ticked
    @Test
    public void anaEscribeDesdeElProductoDeLuis() {
        ana();
        final ViewProducto producto = Robolectric.buildActivity(ViewProducto.class,
                new Intent(app(), ViewProducto.class).putExtra("iditem", 2L)).setup().get();
        // Waits for ViewProducto's static producto to load before tapping the action button, which
        // depends on it.
        esperar(() -> ViewProducto.producto != null);
        producto.findViewById(R.id.boton_accion_producto).performClick();
        final Intent[] abre = new Intent[1];
        // The assignment inside the lambda keeps the intent of the next started activity. The poll
        // ends once the product screen has started one, and that intent opens Chat.
        esperar(() -> (abre[0] = shadowOf(producto).getNextStartedActivity()) != null);
        final Chat chat = abreChat(abre[0]);
        assertEquals("Libros de cocina", texto(chat.getWindow().getDecorView(), R.id.rfitem));

        responde(chat, "Hola, ¿sigue disponible?");
        // One row carrying the sent tick means the upload has finished.
        esperar(() -> filas(chat) == 1 && tick(fila(chat, 0)) == R.drawable.chat_check1);
        assertEquals("Hola, ¿sigue disponible?", texto(fila(chat, 0), R.id.mensaje));
        assertEquals("", ((EditText) chat.findViewById(R.id.textochat)).getText().toString());
        // The first upload is logged as a push addressed to user 2.
        assertEquals("Push to: 2\n\n11", StubServer.log.get(0));
    }

    // Luis's app checks on start: unread conversation and drawer count; he answers and Ana gets it
    @Test
    public void luisRecibeYContesta() {
        ana();
        escribe(2, 2, "Hola, ¿sigue disponible?");
        luis();
        // Starting MainActivity checks for new messages, so the drawer's "Mis mensajes" title
        // gains the unread count.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final NavigationView menu = (NavigationView) main.findViewById(R.id.nav_view);
        esperar(() -> "Mis mensajes (1)".equals(menu.getMenu().findItem(R.id.nav_mismensajes).getTitle().toString()));
        Notification conversacion = conversacion(1, 2);
        assertEquals(1, conversacion.getEstadoLeido());
        assertEquals("Libros de cocina", conversacion.getRfitem());

        final Chat chat = abreChat(conversacion.getID());
        responde(chat, "Sí, pásate mañana");
        // The list now shows two rows: Ana's message and Luis's reply, which must have been sent.
        esperar(() -> filas(chat) == 2 && tick(fila(chat, 1)) == R.drawable.chat_check1);

        ana();
        BatchService.COMPROBAR_Y_RECIBIR_NUEVOS_MENSAJES(app());
        Notification deAna = conversacion(2, 2);
        assertEquals(1, deAna.getEstadoLeido());
        // The stored text is HTML, so it goes through Html.fromHtml before the comparison.
        assertEquals("Sí, pásate mañana", Html.fromHtml(deAna.getMensaje()).toString());
        // Ana's side holds both her own message and the reply.
        assertEquals(2, new TdgDB(app()).CHAT_recuperaMensajesDeConversacion(deAna.getID()).size());
        // A second check with nothing new leaves the conversation unread.
        BatchService.COMPROBAR_Y_RECIBIR_NUEVOS_MENSAJES(app());
        assertEquals(1, conversacion(2, 2).getEstadoLeido());
    }

    // the notification, the list with its unread badge; long press opens only the options; tap opens the chat; mute all
    @Test
    public void inbox() {
        // Leaves Luis logged in with one notification, for Ana's "Hola".
        final long id = luisRecibe("Hola").getID();
        assertEquals("Ana", avisos().get(0).extras.getString(android.app.Notification.EXTRA_TITLE));
        assertEquals("Hola", avisos().get(0).extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
        Inbox inbox = Robolectric.buildActivity(Inbox.class).setup().get();
        final RecyclerView lista = (RecyclerView) inbox.findViewById(R.id.listado_conversaciones);
        // The RecyclerView binds rows only after layout, so the test waits for the first holder.
        esperar(() -> lista.findViewHolderForAdapterPosition(0) != null);
        View fila = lista.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Ana", texto(fila, R.id.title));
        assertEquals("Libros de cocina", texto(fila, R.id.titleitem));
        assertEquals("Hola", texto(fila, R.id.texto_mensaje));
        assertEquals("1", texto(fila, R.id.num_mensajes_nuevos));

        assertTrue(fila.performLongClick());
        Intent opciones = shadowOf(inbox).getNextStartedActivity();
        assertEquals(OpcionesConversacion.class.getName(), opciones.getComponent().getClassName());
        assertEquals(id, opciones.getLongExtra("idconversation", 0));
        // No second started activity shows that the long press did not also open the chat.
        assertNull(shadowOf(inbox).getNextStartedActivity());

        fila.performClick();
        Intent chat = shadowOf(inbox).getNextStartedActivity();
        assertEquals(Chat.class.getName(), chat.getComponent().getClassName());
        assertEquals(id, chat.getLongExtra("idconversation", 0));
        // Tapping the row marks the conversation read (0).
        assertEquals(0, conversacion(1, 2).getEstadoLeido());

        // Muting every conversation sets the flag to 1 and shows the mute icon on each row.
        shadowOf(inbox).clickMenuItem(R.id.action_inbox_silenciar);
        assertEquals(1, IConstants.getFLAG_SILENCIAR_CONVERSACIONES(app()));
        esperar(() -> lista.findViewHolderForAdapterPosition(0) != null
                && lista.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imagen_silenciar).getVisibility() == View.VISIBLE);
        silenciaAvisos();
        // While all conversations are muted, a new message still leaves its conversation unread,
        // but nothing is notified.
        luisRecibe("¿Sigue?");
        assertEquals(1, conversacion(1, 2).getEstadoLeido());
        assertEquals(0, avisos().size());
    }

    /** Luis's phone with a conversation of n messages from Ana, "Mensaje 1" to "Mensaje n"; answers its id. */
    static long conversacionLarga(int n) {
        // Messages 1 to n share one date, user and item, so they land in one conversation. The id
        // from the last insert is returned.
        luis();
        long id = 0;
        for (int i = 1; i <= n; i++) {
            id = guardaRecibido(i, "2026/01/01 10:00:00", "Mensaje " + i);
        }
        return id;
    }

    /** The text of the last row the chat's list draws. */
    static String ultimaDibujada(Chat chat) {
        // Idling 200 ms lets pending scrolls and layout finish before the drawn rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        ListView lista = (ListView) chat.findViewById(R.id.conversacionlist);
        // Only drawn rows are children, so the last child is the lowest row on screen. When
        // nothing is drawn the answer is "".
        return lista.getChildCount() == 0 ? "" : texto(lista.getChildAt(lista.getChildCount() - 1), R.id.mensaje);
    }

    // a message for the chat open on screen is shown there, neither notified nor counted; another conversation's is
    @Test
    public void mensajeParaElChatAbierto() {
        luis();
        // Luis writes to Ana about item 1. Ana then receives it and opens that chat from the
        // inbox, so it is the chat on screen.
        escribe(1, 1, "¿Sigue el sofá?");
        ana();
        BatchService.COMPROBAR_Y_RECIBIR_NUEVOS_MENSAJES(app());
        Inbox inbox = Robolectric.buildActivity(Inbox.class).setup().get();
        final RecyclerView lista = (RecyclerView) inbox.findViewById(R.id.listado_conversaciones);
        esperar(() -> lista.findViewHolderForAdapterPosition(0) != null);
        lista.findViewHolderForAdapterPosition(0).itemView.performClick();
        final Chat chat = abreChat(shadowOf(inbox).getNextStartedActivity());
        silenciaAvisos();
        // Keeps the drawer count from before the new messages, to check later that it rises by
        // exactly one.
        int menu = IConstants.getFLAG_MOSTRAR_MENU_MENSAJES(app());

        luis();
        escribe(1, 1, "Puedo pasar a las cinco");
        // A message about item 3 goes to a separate conversation with the same user.
        escribe(1, 3, "¿Y la bici?");
        ana();
        BatchService.COMPROBAR_Y_RECIBIR_NUEVOS_MENSAJES(app());
        // The chat on screen shows the new message, making two rows. Its conversation stays read,
        // while only the item-3 conversation is unread and notified.
        esperar(() -> filas(chat) == 2);
        assertEquals(0, conversacion(2, 1).getEstadoLeido());
        assertEquals(1, conversacion(2, 3).getEstadoLeido());
        assertEquals(1, avisos().size());
        assertEquals("¿Y la bici?", avisos().get(0).extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
        assertEquals(menu + 1, IConstants.getFLAG_MOSTRAR_MENU_MENSAJES(app()));
    }

    // a long conversation opens at its newest message, drawn; a reply is drawn too
    @Test
    public void chatLargoAbreAlFinal() {
        // With 53 messages, the chat first loads the newest 50 and opens scrolled to the last of
        // them.
        final Chat chat = abreChat(conversacionLarga(53));
        assertEquals("Mensaje 53", ultimaDibujada(chat));
        assertEquals(50, filas(chat));
        responde(chat, "Vale, mañana");
        esperar(() -> "Vale, mañana".equals(ultimaDibujada(chat)));
    }

    // older messages load at the top; mute and block from the menu; the draft is kept
    @Test
    public void chat() {
        // One more than the first page of 50, so exactly one older message is left to load.
        long id = conversacionLarga(51);
        final Chat chat = abreChat(id);
        final ListView lista = (ListView) chat.findViewById(R.id.conversacionlist);
        // Each poll scrolls up by one screen height until scrolling to the top has loaded the
        // older message, giving 51 rows.
        esperar(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            lista.scrollListBy(-lista.getHeight());
            return filas(chat) == 51;
        });
        assertEquals("Mensaje 1", texto(fila(chat, 0), R.id.mensaje));

        // Mute and block write to the stored conversation. Blocking hides the reply bar, and
        // tapping block again undoes it.
        shadowOf(chat).clickMenuItem(R.id.action_chat_silenciar);
        assertEquals(1, conversacion(1, 2).getSilenciado());
        shadowOf(chat).clickMenuItem(R.id.action_chat_bloquear);
        assertEquals(1, conversacion(1, 2).getBloqueado());
        assertEquals(View.GONE, chat.findViewById(R.id.layout_responder).getVisibility());
        shadowOf(chat).clickMenuItem(R.id.action_chat_bloquear);
        assertEquals(0, conversacion(1, 2).getBloqueado());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.layout_responder).getVisibility());

        ((EditText) chat.findViewById(R.id.textochat)).setText("Te escribo luego");
        // Going back keeps the unsent text in Inbox.CURRENT_MENSAJE_CHAT. Reopening the same
        // conversation puts it back in the input, compared trimmed.
        chat.onBackPressed();
        assertEquals("Te escribo luego", Inbox.CURRENT_MENSAJE_CHAT.trim());
        Chat otra = abreChat(id);
        assertEquals("Te escribo luego", ((EditText) otra.findViewById(R.id.textochat)).getText().toString().trim());
    }

    // mute stops the notifications, block stops the messages, delete removes the conversation
    @Test
    public void opcionesConversacion() {
        // One intent is reused for each new options screen on the same conversation.
        Intent opciones = new Intent(app(), OpcionesConversacion.class).putExtra("idconversation", luisRecibe("Hola").getID());
        OpcionesConversacion op = Robolectric.buildActivity(OpcionesConversacion.class, opciones).setup().get();
        // Muting closes the screen. The next message gives estadoLeido 2 and posts no
        // notification.
        op.findViewById(R.id.silenciar_conversacion).performClick();
        assertTrue(op.isFinishing());
        silenciaAvisos();
        assertEquals(2, luisRecibe("¿Sigue?").getEstadoLeido());
        assertEquals(0, avisos().size());

        op = Robolectric.buildActivity(OpcionesConversacion.class, opciones).setup().get();
        // A muted conversation offers "Quitar el silencio" instead of mute.
        assertEquals("Quitar el silencio", texto(op.getWindow().getDecorView(), R.id.texto_silenciar_conversacion));
        // Once blocked, a new message is not stored: the conversation keeps its two messages,
        // "Hola" and "¿Sigue?".
        op.findViewById(R.id.bloquear_conversacion).performClick();
        assertEquals(1, conversacion(1, 2).getBloqueado());
        assertEquals(2, luisRecibe("¿Hola?").getEstadoLeido());
        assertEquals(2, new TdgDB(app()).CHAT_recuperaMensajesDeConversacion(conversacion(1, 2).getID()).size());

        op = Robolectric.buildActivity(OpcionesConversacion.class, opciones).setup().get();
        assertEquals("Desbloquear", texto(op.getWindow().getDecorView(), R.id.texto_bloquear_conversacion));
        // Delete asks for confirmation. The positive button and an idle main looper let it finish,
        // after which the conversation is gone and the screen closes.
        op.findViewById(R.id.eliminar_conversacion).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(op.isFinishing());
        assertNull(conversacion(1, 2));
    }

    // rules: the time labels of the messages and the day separators of the chat
    @Test
    public void etiquetasDeFecha() {
        // The same pattern as the stored message dates.
        SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        long ahora = System.currentTimeMillis();
        // Labels by age: "Ahora" for now, "Hace 5 min" for five minutes, "Ayer" plus the time for
        // 24 h earlier, and day/month plus the time for 40 h earlier.
        assertEquals("Ahora", ChatService.mostrar_fecha_mensaje(f.format(new Date(ahora)), app(), true));
        assertEquals("Hace 5 min", ChatService.mostrar_fecha_mensaje(f.format(new Date(ahora - 5 * 60000L)), app(), true));
        Date ayer = new Date(ahora - 24 * 3600000L);
        assertEquals("Ayer " + new SimpleDateFormat("HH:mm").format(ayer), ChatService.mostrar_fecha_mensaje(f.format(ayer), app(), false));
        Date antes = new Date(ahora - 40 * 3600000L);
        assertEquals(new SimpleDateFormat("dd/MM HH:mm").format(antes), ChatService.mostrar_fecha_mensaje(f.format(antes), app(), true));

        luis();
        Calendar hoy = Calendar.getInstance();
        Calendar haceUnAnio = Calendar.getInstance();
        haceUnAnio.add(Calendar.YEAR, -1);
        // Two messages in 2019 a month apart, one a year ago and one today, so rows 1 to 3 each
        // start a new day and carry a separator.
        guardaRecibido(1, "2019/03/05 10:00:00", "Uno");
        guardaRecibido(2, "2019/04/05 10:00:00", "Dos");
        guardaRecibido(3, f.format(haceUnAnio.getTime()), "Tres");
        final Chat chat = abreChat(guardaRecibido(4, f.format(hoy.getTime()), "Cuatro"));
        esperar(() -> filas(chat) == 4);
        // Separators read as day, upper-case month name and year, as in "5 ABRIL, 2019".
        assertEquals("5 ABRIL, 2019", texto(fila(chat, 1), R.id.nuevodia_text));
        // The message from a year ago shares today's day and month, so its separator differs from
        // today's only by the year and the "HOY " prefix.
        String dia = hoy.get(Calendar.DATE) + " " + ChatService.getNOMBRE_MES(hoy.get(Calendar.MONTH), app()).toUpperCase() + ", ";
        assertEquals(dia + haceUnAnio.get(Calendar.YEAR), texto(fila(chat, 2), R.id.nuevodia_text));
        assertEquals("HOY " + dia + hoy.get(Calendar.YEAR), texto(fila(chat, 3), R.id.nuevodia_text));
    }

    // rules: what the chat removes from the text it sends, keeps as a draft and shows
    @Test
    public void filtrosDeTexto() {
        // Paragraph and underline tags are stripped from the outgoing text.
        assertEquals("Hola tú", ChatService.FilterQuitarParrafosHTMLTextOUT("<p dir=\"ltr\">Hola <u>tú</u></p>"));
        assertEquals("Luego", ChatService.QuitarCodigosEstiloPropioTelefono("<p dir=ltr>Luego<br></p>"));
        // A tagged message of TYPE 2 shows only its COMMENT. With type 0, the text comes back
        // untouched.
        String foto = "[TYPE]2[/TYPE][NAME]a.jpg[/NAME][COMMENT]Mira[/COMMENT]";
        assertEquals(2, ChatService.getTYPE_OF_MESSAGE(foto));
        assertEquals("Mira", ChatService.getFILTERED_TEXT_IN_MESSAGE(foto, 2));
        assertEquals("[NAME]x[/NAME]", ChatService.getFILTERED_TEXT_IN_MESSAGE("[NAME]x[/NAME]", 0));
        // The "Info app:" prefix is replaced, leaving the leading space of the rest.
        assertEquals(" Bienvenido", ChatService.ReplaceINFO_APP("Info app: Bienvenido", app()));
    }

    // rules: pending (-1) and sent (1) ticks; a message the server refuses stays in error (-2) and is not resent;
    // the chat shows the refusal of permisosendchat in the phone's language
    @Test
    @Config(qualifiers = "es")
    public void estadosYTicks() {
        ana();
        // The message is written but not yet uploaded. The part of the id before the first "-" is
        // the conversation id.
        String id = BatchService.writeNotificationOUTToFile(app(), 2, "Luis", "", 2, "Libros de cocina", "", "Hola", -1,
                "<num_intentos>1</num_intentos><iduserto>2</iduserto><iditem>2</iditem>");
        final Chat chat = abreChat(Long.parseLong(id.substring(0, id.indexOf("-"))));
        // A written, unsent message shows the pending tick.
        assertEquals(R.drawable.chat_check10, tick(fila(chat, 0)));
        BatchService.ENVIAR_MENSAJES(app());
        esperar(() -> tick(fila(chat, 0)) == R.drawable.chat_check1);
        assertEquals(1, conversacion(2, 2).getEstadoEntrega());

        // Ana writing to herself (user 1) is refused by the server. The message stays at -2, is
        // not queued again, and adds no log entry.
        escribe(1, 1, "A mí misma");
        assertEquals(-2, conversacion(1, 1).getEstadoEntrega());
        assertEquals(0, new TdgDB(app()).CHAT_recuperaMensajesPendienteSubirServer().size());
        assertEquals(1, StubServer.log.size());

        // Opens the chat by recipient and item rather than by conversation id.
        Chat propio = abreChat(new Intent(app(), Chat.class).putExtra("iduserto", 1L).putExtra("iditem", 1L));
        responde(propio, "Otra vez");
        esperar(() -> ShadowAlertDialog.getLatestDialog() != null);
        // The qualifier "es" picks the Spanish text of the refusal.
        assertEquals("No puedes enviarte mensajes a ti mismo.", texto(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView(), R.id.descripcion));
        // The refused reply is not added; the conversation still holds one message.
        assertEquals(1, new TdgDB(app()).CHAT_recuperaMensajesDeConversacion(conversacion(1, 1).getID()).size());
    }

    // the inbox, the chat and my products receive their refresh once, and no more once closed
    @Test
    public void cadaPantallaRecibeUnaVez() {
        luisRecibe("Hola");
        // Each screen is paired with the broadcast action it listens to.
        recibeUnaVez(Robolectric.buildActivity(Inbox.class).setup(), "com.elrara.INBOX_UPDATE_CONVERSATION");
        recibeUnaVez(Robolectric.buildActivity(Chat.class, new Intent(app(), Chat.class).putExtra("idconversation", conversacion(1, 2).getID())).setup(),
                "com.elrara.CHAT_REFRESH_ADAPTER");
        recibeUnaVez(Robolectric.buildActivity(ProfileProductos.class).setup(), "com.elrara.REFRESHUSERPROFILE");
    }

    // with no external storage: MainActivity still fetches the waiting message, and the inbox opens
    @Test
    public void sinAlmacenamientoExterno() {
        ana();
        escribe(2, 2, "Hola");
        luis();
        // MEDIA_UNKNOWN makes external storage unavailable before MainActivity starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        Robolectric.buildActivity(MainActivity.class).setup();
        esperar(() -> conversacion(1, 2) != null);
        Inbox inbox = Robolectric.buildActivity(Inbox.class).setup().get();
        final RecyclerView lista = (RecyclerView) inbox.findViewById(R.id.listado_conversaciones);
        esperar(() -> lista.findViewHolderForAdapterPosition(0) != null);
        assertEquals("Hola", texto(lista.findViewHolderForAdapterPosition(0).itemView, R.id.texto_mensaje));
    }
}
