package com.google.firebase;

/**
 * Stand-in for Firebase's common registrar as this app's build saw it (the served library has
 * other members). safeValue(value) makes a value fit a user agent entry "name/version", whose parts are
 * split at spaces and slashes: both become underscores.
 */
public final class FirebaseCommonRegistrar {
    private FirebaseCommonRegistrar() {
    }

    public static String safeValue(String value) {
        return value.replace(' ', '_').replace('/', '_');
    }
}
