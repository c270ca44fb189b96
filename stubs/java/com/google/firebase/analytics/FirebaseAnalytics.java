package com.google.firebase.analytics;

import android.content.Context;

/**
 * Stands in for Firebase Analytics, whose hosted service cannot be reached here: it records
 * nothing.
 */
public class FirebaseAnalytics {

    private FirebaseAnalytics() {
    }

    /**
     * Returns a new object on each call, unlike Firebase, which hands out one shared instance.
     */
    public static FirebaseAnalytics getInstance(Context context) {
        return new FirebaseAnalytics();
    }
}
