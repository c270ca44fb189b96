package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stands in for Firebase Cloud Messaging, whose hosted service cannot be reached here: the token
 * is a plain local value.
 */
public class FirebaseMessaging {

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging();
    }

    public Task<String> getToken() {
        // Returns an already completed task with a fixed token, unlike Firebase, which gets a
        // registration token from its service.
        return Tasks.forResult("local-token");
    }
}
