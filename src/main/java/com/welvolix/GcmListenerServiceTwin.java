package com.welvolix;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Recibe cada push con que se arranca el servicio (extras "from" y los datos con "message")
 * y lo pasa a onMessageReceived.
 */
public abstract class GcmListenerServiceTwin extends Service {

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
