package com.google.firebase.installations;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import unnamed.ComponentContainer;

/**
 * Stand-in for Firebase Installations as this app's build saw it (the served library has other
 * members). a(container) gives this installation's id: made at random the first time, kept in the
 * app's private preferences of the container's Context and given again after that.
 */
public final class FirebaseInstallationsRegistrar {
    private FirebaseInstallationsRegistrar() {
    }

    public static synchronized String a(ComponentContainer container) {
        SharedPreferences installation = ((Context) container.get(Context.class)).getSharedPreferences("installation", Context.MODE_PRIVATE);
        String id = installation.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            installation.edit().putString("id", id).commit();
        }
        return id;
    }
}
