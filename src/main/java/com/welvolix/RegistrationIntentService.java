/*
 * Gets a GCM token for the configured sender ID, stores it through IConstants and subscribes it to
 * each topic in TOPICS. On Android O and later it also creates the shared notification channel
 * and, when the app is in the background, runs as a foreground service. On older versions it
 * starts foreground in every case. Any exception ends the work silently, so a token failure also
 * skips the channel and foreground steps.
 */
package com.welvolix;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.elrara.CommunicationService;
import com.elrara.IConstants;
import com.elrara.R;

import java.io.IOException;

public class RegistrationIntentService extends IntentService
{

	private static final String TAG = "RegIntentService";
	
	/**
	 * Subscribed as /topics/global-tdg-v2, which MyGcmListenerService treats as a global topic
	 * message.
	 */
	private static final String[] TOPICS = { "global-tdg-v2" };

	public RegistrationIntentService()
	{
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		try{
		
			InstanceID instanceID = InstanceID.getInstance(this);
			String token = instanceID.getToken(IConstants.getSENDER_ID(getApplicationContext()),
			GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

			// With no token, nothing is stored or subscribed, but the channel and foreground steps
			// still run.
			if(token != null && !"".equalsIgnoreCase(token))
			{
				IConstants.setAPP_KEY(getApplicationContext(), token);
				subscribeTopics(token);
			}
			
			 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 
			 {
			        NotificationChannel chan = new NotificationChannel(NotificationUtils.ANDROID_CHANNEL_ID, NotificationUtils.ANDROID_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
			        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			        assert manager != null;
			        manager.createNotificationChannel(chan);
			        
			        if(CommunicationService.isAppIsInBackground(this))
			        {
				        NotificationCompat.Builder notificationBuilder =  new NotificationCompat.Builder(this, NotificationUtils.ANDROID_CHANNEL_ID);
				        Notification notification = notificationBuilder.setOngoing(true)
				                .setSmallIcon(R.drawable.tdg_notification)
				                .setAutoCancel(true)
				                .build();
				        startForeground(2, notification);
			        }
			    } 
			 else 
			 {
		        Notification notification = new Notification();
		        startForeground(1, notification);
		    }
		}
		catch(Exception e)
		{
			
		}
	}
	
	private void subscribeTopics(String token) throws IOException
	{
		GcmPubSub pubSub = GcmPubSub.getInstance(this);
		for (String topic : TOPICS)
		{
			pubSub.subscribe(token, "/topics/" + topic, null);
		}
	}
}
