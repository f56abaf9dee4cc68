/*
 * Gives tests a fully set-up MainActivity whose service binding reaches a real OpenVPNService
 * object under Robolectric. launch stores the API base URL in Prefs, creates the service,
 * registers that service's binder with the shadow application for one bind intent, and only then
 * sets up the activity. await then acts as the device would: it hands every intent the app started
 * to the same service's onStartCommand, runs the main looper and polls a condition. The service
 * and the bind intent are static and shared, so launch must run before await, and each launch
 * replaces both.
 */
package com.soldelin.appvpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.soldelin.appvpn.pref.Prefs;
import com.soldelin.appvpn.vpn.model.VPNServerClient;

import de.blinkt.openvpn.core.OpenVPNService;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Does the host's part that Android does on a device and Robolectric does not: binds OpenVPNService
 * for the activity's bindService and hands started-service intents to that same service.
 */
public final class Host {

    public static OpenVPNService service;
    /**
     * Kept so await can pass over the bind request, which Robolectric also records among started
     * services.
     */
    private static Intent bind;

    private Host() {
    }

    /** Points the app's API setting at apiBaseUrl and starts MainActivity as the launcher would. */
    public static ActivityController<MainActivity> launch(String apiBaseUrl) {
        Application app = RuntimeEnvironment.getApplication();
        Prefs.instance().putString(VPNServerClient.BASE_URL_KEY, apiBaseUrl);
        // The service exists before the activity is built, so the binder is already registered
        // when MainActivity binds during setup.
        service = Robolectric.buildService(OpenVPNService.class).create().get();
        bind = new Intent(app, OpenVPNService.class).setAction(OpenVPNService.START_SERVICE);
        // Robolectric answers a bindService whose intent matches bind with this component and the
        // service's own binder, so the app's bind intent must carry the same component and
        // START_SERVICE action to reach it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, OpenVPNService.class), service.onBind(bind));
        // setup drives the activity through create, start, postCreate, resume and visible, so the
        // first bind and any start requests are already queued when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Runs the main looper and delivers started services until the condition holds (10 s at most). */
    public static boolean await(Callable<Boolean> condition) throws Exception {
        // The deadline is 10000 ms. The 20 ms sleep at the end of each pass gives work on other
        // threads time to progress, and results they post reach the main thread only when the
        // looper is idled on the next pass.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            Intent started;
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                // Robolectric lists bound intents among the started ones; Android starts only these.
                if (!started.filterEquals(bind)) {
                    // Every delivered start gets flags 0 and startId 1, whatever the number of
                    // earlier starts.
                    service.onStartCommand(started, 0, 1);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked after idling, so a change made by a task posted in this
            // pass is seen at once.
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        // A timeout only returns false and never throws, so a caller that ignores the result
        // carries on with whatever state was reached.
        return false;
    }
}
