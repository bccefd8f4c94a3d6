/*
 * Stand-in for Google Play services' class com.google.android.gms.gcm.GcmPubSub
 * (not the real library). subscribe keeps the topic in the string set "gms_topics" of
 * the app's SharedPreferences file "gms_gcm".
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class GcmPubSub {

    static final String PREFS = "gms_gcm";
    static final String KEY_TOPICS = "gms_topics";

    private final Context context;

    private GcmPubSub(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub(context);
    }

    /** Records the subscription of this install to topic. */
    public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        if (registrationToken == null || registrationToken.length() == 0) {
            throw new IllegalArgumentException("missing registration token");
        }
        // Any non-empty topic is kept; the real subscribe rejects names not of the form
        // /topics/name.
        if (topic == null || topic.length() == 0) {
            throw new IllegalArgumentException("missing topic");
        }
        synchronized (GcmPubSub.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            Set<String> topics = new HashSet<String>(prefs.getStringSet(KEY_TOPICS, new HashSet<String>()));
            topics.add(topic);
            if (!prefs.edit().putStringSet(KEY_TOPICS, topics).commit()) {
                throw new IOException("could not store the subscription");
            }
        }
    }
}
