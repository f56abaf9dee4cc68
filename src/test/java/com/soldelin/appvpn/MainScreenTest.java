/*
 * Checks the main screen under different start conditions with the helpers inherited from AppTest.
 * Each test first sets up state: a stored server, a VIP expiry preference, no active network, a
 * remote config value or a failing HTTP server. It then starts the activity and asserts the
 * balance text, connect label, flag drawable, stored default server and any dialog. The fixed
 * expectations, such as 800MB, three stored servers and Germany with id 1 as default, tie these
 * tests to the server data the app is started against.
 */
package com.soldelin.appvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.GravityCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.soldelin.appvpn.Realm.RealmHelper;
import com.soldelin.appvpn.pref.Prefs;
import com.soldelin.zenvpn.R;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MainScreenTest extends AppTest {

    @Test
    public void firstRunScansAndShowsBalanceConnectAndGrid() throws Exception {
        start();
        assertEquals("800MB", main.trafficRestTextView.getText().toString());
        assertEquals("CONNECT", label());
        // A normal scan picks server 1, and the button shows its flag_de drawable.
        assertEquals(R.drawable.flag_de, flag());
        assertEquals(1, Prefs.instance().getInt("DEFAULT_SERVER_ID", -1));
        assertEquals(3, RealmHelper.getServers(false).size());
        // The single item is the tile that leads to the app picker, as
        // ScreensTest.pickedAppGetsTileThatLaunchesIt shows. Stored apps add tiles in front of it.
        assertEquals(1, main.appSheetRecyclerView.getAdapter().getItemCount());
        // A normal start shows neither the forced-update dialog nor the exit prompt.
        assertNull(dialog());
    }

    @Test
    public void serverListErrorStatusKeepsStoredServersAndHidesServerButton() throws Exception {
        // Port 0 lets the system choose a free port. Every request gets status 503, and the length
        // -1 means the response has no body.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        failing.start();
        // One server is stored before the start. It is still the only one afterwards, so a failed
        // list fetch neither clears nor replaces what is stored.
        RealmHelper.createServer(1, "DE", "Germany", "Berlin", 10, false);
        try {
            start("http://127.0.0.1:" + failing.getAddress().getPort() + "/api/v2/");
        } finally {
            // The server is stopped in finally, so the port is freed even if start throws.
            // Everything asserted afterwards comes from what the app did while start ran.
            failing.stop(0);
        }
        // The button is hidden even though a stored server exists.
        assertEquals(View.GONE, main.chooseServerImageView.getVisibility());
        assertEquals("CONNECT", label());
        assertEquals(1, RealmHelper.getServers(false).size());
    }

    @Test
    public void vipUserGetsVipLabelAndPaidServer() throws Exception {
        // 86400000 ms is 24 h, so the expiry lies one day ahead. It is written before start so the
        // app sees an active VIP at startup.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("VIP_EXPIRATION_DATE", System.currentTimeMillis() + 86400000L).apply();
        start();
        assertEquals("VIP", main.trafficRestTextView.getText().toString());
        // A VIP user gets the US server as default instead of the German one a free user gets in
        // the first test.
        assertEquals(R.drawable.flag_us, flag());
    }

    @Test
    public void offlineOffersNetworkSettingsAndConnectScansAgain() throws Exception {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The original network info is kept so the test can come back online later.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // Null active network info is how the app is made to see no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        start();
        assertEquals("RETRY", label());
        assertEquals(View.VISIBLE, main.networkConnectionLayout.getVisibility());
        assertEquals(View.GONE, main.chooseServerImageView.getVisibility());
        // Each network button starts exactly one settings activity, so popping the next started
        // activity checks that button alone.
        click(main.openWiFiButton);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        click(main.openMobileButton);
        assertEquals(Settings.ACTION_NETWORK_OPERATOR_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        shadowOf(cm).setActiveNetworkInfo(online);
        // With the network restored, tapping the connect area scans again, and its label changes
        // from RETRY back to CONNECT.
        click(main.connectBackgroundLayout);
        await(() -> "CONNECT".equals(label()));
        assertEquals(View.GONE, main.networkConnectionLayout.getVisibility());
        assertEquals(R.drawable.flag_de, flag());
    }

    @Test
    public void backClosesDrawerThenExitDialogFinishes() throws Exception {
        start();
        // Opening without animation leaves the drawer fully open at once, so the first back press
        // meets an open drawer.
        main.drawer.openDrawer(GravityCompat.START, false);
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Without a drawn frame the drawer's close animation does not advance. Calling
        // computeScroll after idling lets it settle, so isDrawerOpen reports the final state.
        main.drawer.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.drawer.isDrawerOpen(GravityCompat.START));
        // The first back press only closes the drawer and must not bring up the exit prompt.
        assertNull(dialog());

        main.onBackPressed();
        AlertDialog exit = (AlertDialog) dialog();
        assertEquals("Leave the app?", ((TextView) exit.findViewById(R.id.message_dialog_exit)).getText().toString());
        // Confirming the exit prompt finishes the activity.
        click(exit.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(main.isFinishing());
    }

    @Test
    public void closeBroadcastFinishes() throws Exception {
        start();
        // The broadcast is delivered through the main looper, so the next idle is needed before
        // the activity can have finished.
        main.sendBroadcast(new Intent("fucking_close_me"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void forcedUpdateCannotBeDismissedAndOpensStorePage() throws Exception {
        // The published values live in a static map shared by every test in the JVM. finally
        // resets the key to empty, so later tests do not start in forced-update mode.
        FirebaseRemoteConfig.publish("force_update_app", "yes");
        try {
            start();
        } finally {
            FirebaseRemoteConfig.publish("force_update_app", "");
        }
        MaterialDialog update = (MaterialDialog) dialog();
        assertEquals("Update needed", update.getTitleView().getText().toString());
        // A forced update must not be dismissable with back or by tapping outside.
        assertFalse(shadowOf(update).isCancelable());
        update.getActionButton(DialogAction.POSITIVE).performClick();
        // The positive button opens the store page for this app's package and also finishes the
        // activity.
        assertEquals("https://play.google.com/store/apps/details?id=com.soldelin.zenvpn",
                shadowOf(main).getNextStartedActivity().getDataString());
        assertTrue(main.isFinishing());
    }
}
