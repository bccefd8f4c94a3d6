/*
 * Tests push registration and push delivery by starting the GCM services directly, the way Google
 * Play services would. registro runs MainActivity, picks out the RegistrationIntentService it
 * started and handles that intent, then checks the stored token, the appkey parameter and the
 * topic subscription. It runs the service again with the process marked as cached to check its
 * foreground notification. pushDeTemaYDeChat takes the push body that Ana's send left in
 * StubServer.log and delivers it as Luis, then delivers a topic message.
 */
package com.zallatia;

import static com.zallatia.MensajesTest.app;
import static com.zallatia.MensajesTest.avisos;
import static com.zallatia.MensajesTest.conversacion;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.elrara.IConstants;
import com.elrara.MainActivity;
import com.elrara.ServidorTest;
import com.elrara.Topics;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.welvolix.MyGcmListenerService;
import com.welvolix.RegistrationIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;

import stubserver.StubServer;

/** Push registration and the two kinds of push, started as Google Play services would. */
public class PushTest extends ServidorTest {

    static Intent iniciado(MainActivity main, Class<?> clase, boolean servicio) {
        Intent i;
        // Drains the started-services or started-activities queue until an intent for the class
        // turns up. Intents skipped on the way are consumed, and null means none matched.
        while ((i = servicio ? shadowOf(main).getNextStartedService() : shadowOf(main).getNextStartedActivity()) != null) {
            if (clase.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        return null;
    }

    static void push(String from, String message) {
        // startCommand delivers the from and message extras to the listener as if a push had
        // arrived.
        Robolectric.buildService(MyGcmListenerService.class, new Intent(app(), MyGcmListenerService.class)
                .putExtra("from", from).putExtra("message", message)).create().startCommand(0, 1);
    }

    // MainActivity starts the registration; the token is kept as APP_KEY, sent as appkey, and the topic subscribed
    @Test
    public void registro() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Robolectric.buildIntentService(RegistrationIntentService.class, iniciado(main, RegistrationIntentService.class, true)).create().handleIntent();
        // Asks InstanceID again for the token with the same sender and scope, to compare it with
        // what the service stored.
        String token = InstanceID.getInstance(app()).getToken(IConstants.getSENDER_ID(app()), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
        assertEquals(token, IConstants.getAPP_KEY(app()));
        // The surrounding "&" makes the match cover the whole appkey parameter.
        assertTrue(IConstants.getParametersOfAppToSend(app()).contains("&appkey=" + token + "&"));
        assertTrue(app().getSharedPreferences("gms_gcm", 0).getStringSet("gms_topics", null).contains("/topics/global-tdg-v2"));

        // with the app in the background it runs in the foreground, with a notification of the app's channel
        ActivityManager.RunningAppProcessInfo fondo = new ActivityManager.RunningAppProcessInfo(app().getPackageName(), 1, new String[] {app().getPackageName()});
        // IMPORTANCE_CACHED marks the app as not in the foreground.
        fondo.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(fondo));
        RegistrationIntentService servicio = Robolectric.buildIntentService(RegistrationIntentService.class, new Intent(app(), RegistrationIntentService.class)).create().handleIntent().get();
        android.app.Notification aviso = shadowOf(servicio).getLastForegroundNotification();
        assertEquals("com.elrara.pushnotifications.Channel", aviso.getChannelId());
        assertTrue(aviso.getSmallIcon() != null);
    }

    // a chat push fetches its message; a topic message is notified and shown as Topics on the next start
    @Test
    public void pushDeTemaYDeChat() {
        MensajesTest.ana();
        MensajesTest.escribe(2, 2, "Hola");
        String aviso = StubServer.log.get(0);
        MensajesTest.luis();
        // The push body is the part of the log entry after the blank line. Sending it from the
        // sender id makes it a chat push, which fetches the message.
        push(IConstants.getSENDER_ID(app()), aviso.substring(aviso.indexOf("\n\n") + 2));
        esperar(() -> conversacion(1, 2) != null && conversacion(1, 2).getEstadoLeido() == 1);
        assertEquals("Hola", conversacion(1, 2).getMensaje());

        // A push from the topic, whose df field holds the title and text separated by "_".
        push("/topics/global-tdg-v2", "<id>7</id><df>Novedades_Hay regalos nuevos cerca de ti</df>");
        assertEquals("Novedades", avisos().get(0).extras.getString(android.app.Notification.EXTRA_TITLE));
        assertEquals("Hay regalos nuevos cerca de ti", IConstants.getTOPIC_MESSAGE(app()));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The next start of MainActivity opens Topics to show the stored topic message.
        assertTrue(iniciado(main, Topics.class, false) != null);
    }
}
