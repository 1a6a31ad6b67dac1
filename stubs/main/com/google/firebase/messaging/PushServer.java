package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;
import java.util.Base64;

/**
 * Stand-in for the push server (Firebase Cloud Messaging's registration through Google Play
 * services), which can't be had here. It issues this installation's token: a new random one on
 * the first request, kept in the app's private preferences and given again after that, until the
 * server issues a new one (record).
 */
public final class PushServer {
    private PushServer() {
    }

    public static synchronized String token(Context context) {
        SharedPreferences registration = context.getSharedPreferences("push_registration", Context.MODE_PRIVATE);
        String token = registration.getString("token", null);
        if (token == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
            record(context, token);
        }
        return token;
    }

    /** The server issued this installation a new token: it is the one given from now on. */
    public static synchronized void record(Context context, String token) {
        context.getSharedPreferences("push_registration", Context.MODE_PRIVATE).edit().putString("token", token).commit();
    }
}
