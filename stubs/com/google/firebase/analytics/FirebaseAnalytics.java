// Stand-in for Firebase Analytics (stubs/): no analytics backend here, so events go to logcat only.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        StringBuilder sb = new StringBuilder(String.valueOf(name));
        if (params != null) for (String k : params.keySet()) sb.append(' ').append(k).append('=').append(params.get(k));
        // Only writes to logcat here, whereas the SDK sends the event on to Firebase.
        Log.i("FirebaseAnalytics", sb.toString());
    }
}
