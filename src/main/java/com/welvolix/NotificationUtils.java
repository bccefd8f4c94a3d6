/*
 * Wraps a Context to create the app's notification channel and build notifications posted to it.
 * The constructor creates the channel at once, so the channel exists before
 * getAndroidChannelNotification is used. The manager is fetched lazily and cached in mManager.
 */
package com.welvolix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;

public class NotificationUtils extends ContextWrapper
{
        public static final String ANDROID_CHANNEL_ID = "com.elrara.pushnotifications.Channel";
        public static final String ANDROID_CHANNEL_NAME = "ELRARA CHANNEL";

        private NotificationManager mManager;

        public NotificationUtils(Context base,boolean avisar_con_sonidos)
        {
            super(base);
            createChannels(avisar_con_sonidos);
        }
        public void createChannels(boolean avisar_con_sonidos) 
        {
        	NotificationChannel androidChannel;
        	
        	// Both branches use high importance; the flag only decides whether sound is cleared
        	// and whether vibration is on. Android keeps the sound, vibration and importance of a
        	// channel that already exists, so the first creation of this ID on a device sets them.
        	// That includes the default-importance channel made in RegistrationIntentService.
        	if(avisar_con_sonidos)
        	{
				  androidChannel = new NotificationChannel(ANDROID_CHANNEL_ID,ANDROID_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
        	}
        	else
        	{
				  androidChannel = new NotificationChannel(ANDROID_CHANNEL_ID,ANDROID_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
				  androidChannel.setSound(null, null);
        	}
        	    androidChannel.enableVibration(avisar_con_sonidos);
                getManager().createNotificationChannel(androidChannel);
                
        }
        public NotificationManager getManager() 
        {
            if (mManager == null)
            {
                mManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            }
            return mManager;
        }

        public Notification.Builder getAndroidChannelNotification(String title, String body, int iconshow, Bitmap imagen_a_mostrar_in, PendingIntent mycontentIntent)
        {
            return new Notification.Builder(getApplicationContext(), ANDROID_CHANNEL_ID)
                    .setContentTitle(title)
                    .setContentIntent(mycontentIntent)
                    .setContentText(body)
                    .setLargeIcon(imagen_a_mostrar_in)
                    .setSmallIcon(iconshow);
        }
}
