// Stand-in for Firebase's FirebaseMessaging (push service, not reachable here): a subscription is logged.
package com.google.firebase.messaging;

import android.util.Log;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * This only logs, while Firebase really subscribes this install to the topic.
     */
    public void subscribeToTopic(String topic) {
        Log.i("FirebaseMessaging", "subscribed to topic " + topic);
    }
}
