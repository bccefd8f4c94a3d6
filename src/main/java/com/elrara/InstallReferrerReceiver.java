/*
 * Reads the "referrer" extra of an incoming broadcast, stores it through IConstants and sends a
 * com.elrara.DOOPEN_REFERRER broadcast so that other components can react.
 */
package com.elrara;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InstallReferrerReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// se obtiene el referrer de la instalación
		String referrer = intent.getStringExtra("referrer");

		if (referrer == null || "".equalsIgnoreCase(referrer)) {
			return;
		}

		if (referrer != null) {
			try {
				// Only values that start with "0" or "1" are stored and announced; any other value
				// is dropped without notice.
				if (!"".equalsIgnoreCase(referrer) && (referrer.startsWith("0") || referrer.startsWith("1"))) {
					IConstants.setREFERRER_MARKET(context, referrer);
					Intent open_screen = new Intent("com.elrara.DOOPEN_REFERRER");
					context.sendBroadcast(open_screen);
				}
			} catch (Exception e) {
			}
		}
	}
}
