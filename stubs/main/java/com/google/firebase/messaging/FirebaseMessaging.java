// Stand-in for Firebase Cloud Messaging's client, which needs Google Play services and Google's
// servers: this install's token is made at random once and kept until deleteToken.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;
import java.util.Base64;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private String token;

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /** Nothing fetches a token at start here, so there is nothing for this switch to hold back. */
    public void setAutoInitEnabled(boolean enabled) {
    }

    public synchronized Task<String> getToken() {
        if (token == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        }
        return new Task<>(token, true);
    }

    public synchronized Task<Void> deleteToken() {
        token = null;
        return new Task<>(null, true);
    }
}
