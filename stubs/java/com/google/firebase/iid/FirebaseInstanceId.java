// Stand-in for the Firebase Instance ID SDK's FirebaseInstanceId (not served by any registry
// here). Push needs Google's servers, so getInstanceId answers an already completed Task
// (from the real play-services-tasks library) with an id and token made once per process.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private static final String ID = UUID.randomUUID().toString().replace("-", "").substring(0, 22);
    private static final String TOKEN = ID + ":local-" + UUID.randomUUID();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult(new InstanceIdResult(ID, TOKEN));
    }
}
