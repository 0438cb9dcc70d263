// Stands in for Firebase Instance ID (com.google.firebase:firebase-iid), the push service's device
// registration: it needs Google Play services and Firebase's servers, which can't run here, and
// only Google's own repository serves it. Like the real one once the device is registered, it
// answers with a task completed with this install's registration token (made up once per run).
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString().replace("-", "").substring(0, 11) + ":APA91b"
            + UUID.randomUUID().toString().replace("-", "");

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult(() -> token);
    }
}
