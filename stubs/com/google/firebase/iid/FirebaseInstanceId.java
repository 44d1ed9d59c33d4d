// Stand-in for Firebase's FirebaseInstanceId (push service, not reachable here):
// this install's token is made once, at random, and kept.
package com.google.firebase.iid;

import java.util.UUID;

public final class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    /**
     * This is a random UUID, not a token the Firebase servers issue.
     */
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return token;
    }
}
