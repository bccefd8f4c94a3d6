/*
 * Stand-in for Google Play services' class com.google.android.gms.iid.InstanceID
 * (not the real library). Gives a token made once for this install (a random UUID kept
 * in the app's SharedPreferences file "gms_iid") and the same one afterwards.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    static final String PREFS = "gms_iid";
    private static final String KEY_TOKEN = "token";

    private final Context context;

    private InstanceID(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    /** The install's token, made and stored on first use. */
    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        // authorizedEntity and scope are ignored, so one token serves all, unlike the real
        // per-pair tokens.
        synchronized (InstanceID.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String token = prefs.getString(KEY_TOKEN, null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                if (!prefs.edit().putString(KEY_TOKEN, token).commit()) {
                    throw new IOException("could not store the instance token");
                }
            }
            return token;
        }
    }
}
