/*
 * Runs the app from the command line and prints what its main screen shows. main stores the API
 * base URL in a system property, runs this class's only test through JUnit and exits with 0 on
 * success and 1 otherwise. The test launches through Host, waits until the server button is hidden
 * or a default country code is stored, lets three more seconds of main-looper time pass and prints
 * four lines.
 */
package com.soldelin.appvpn;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.soldelin.appvpn.pref.Prefs;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, its host here: creates VPNApplication and MainActivity as
 * Android would, against the API at the given base URL, and prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    public static void main(String[] args) {
        // A system property carries the URL because JUnit constructs the test class itself and
        // passes it no arguments. Without an argument the default local URL is used.
        System.setProperty("api.base", args.length > 0 ? args[0] : "http://127.0.0.1:8765/api/v2/");
        System.exit(JUnitCore.runClasses(Launcher.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        final MainActivity main = Host.launch(System.getProperty("api.base")).get();
        // Either outcome ends the wait: a hidden button follows a failed server fetch, and a
        // stored country code follows a successful one. The boolean from await is ignored, so
        // after 10 s the lines are printed whatever the state.
        Host.await(() -> main.chooseServerImageView.getVisibility() == View.GONE
                || !Prefs.instance().getString("DEFAULT_SERVER_COUNTRY_CODE", "").isEmpty());
        // idleFor moves the looper clock 3 s ahead, so delayed posts such as the flag update run
        // before anything is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // This is read even when the button is hidden, but it is printed only on the visible
        // branch.
        int flag = shadowOf(main.chooseServerImageView.getDrawable()).getCreatedFromResId();
        System.out.println("balance: " + main.trafficRestTextView.getText());
        System.out.println("connect button: " + main.connectAction.getText());
        // getResourceEntryName turns the id into its resource name, e.g. flag_de for the German
        // flag. A missing DEFAULT_SERVER_ID prints -1.
        System.out.println("server button: " + (main.chooseServerImageView.getVisibility() == View.VISIBLE
                ? "flag " + main.getResources().getResourceEntryName(flag)
                + " (default server " + Prefs.instance().getInt("DEFAULT_SERVER_ID", -1) + ")"
                : "hidden"));
        System.out.println("network buttons: " + (main.networkConnectionLayout.getVisibility() == View.VISIBLE
                ? "shown" : "hidden"));
    }
}
