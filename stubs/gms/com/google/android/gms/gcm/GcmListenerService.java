/*
 * Stand-in for Google Play services' class com.google.android.gms.gcm.GcmListenerService
 * (not the real library). The stand-ins can't push: a push is played by starting the
 * service with the extras "from" and "message".
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/** Passes each push the service is started with to onMessageReceived. */
public abstract class GcmListenerService extends Service {

	public abstract void onMessageReceived(String from, Bundle data);

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.getExtras() != null) {
			Bundle data = intent.getExtras();
			onMessageReceived(data.getString("from", ""), data);
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
