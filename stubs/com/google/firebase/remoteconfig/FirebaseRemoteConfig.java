// Stand-in for Firebase Remote Config (stubs/): values come from publish() instead of the Firebase console.
package com.google.firebase.remoteconfig;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final Map<String, String> published = new HashMap<>();
    private Map<String, String> fetched;
    private final Map<String, String> active = new HashMap<>();

    public static void publish(String key, String value) {
        synchronized (published) { published.put(key, value); }
    }

    /**
     * Returns a new object on each call, unlike the SDK's single shared instance.
     */
    public static FirebaseRemoteConfig getInstance() { return new FirebaseRemoteConfig(); }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {}

    /**
     * Ignores cacheExpirationSeconds here and always copies the published values.
     */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        synchronized (published) { synchronized (this) { fetched = new HashMap<>(published); } }
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() { source.setResult(null); }
        });
        return source.getTask();
    }

    public synchronized boolean activateFetched() {
        if (fetched == null || fetched.isEmpty()) return false;
        active.putAll(fetched);
        fetched = null;
        return true;
    }

    public synchronized String getString(String key) {
        String v = active.get(key);
        return v == null ? "" : v;
    }
}
