// Stand-in for the Firebase Cloud Messaging SDK's FirebaseMessaging (not served by any registry
// here). Topics live on Google's servers, so subscribeToTopic answers an already completed Task
// (from the real play-services-tasks library) and subscribes to nothing.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<Void> subscribeToTopic(String topic) {
        return Tasks.forResult(null);
    }
}
