package com.soldelin.appvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.soldelin.appvpn.pref.Prefs;
import com.soldelin.appvpn.vpn.VPNActivity;
import com.soldelin.zenvpn.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class ConnectTest extends AppTest {

    private void connect() throws Exception {
        click(main.connectBackgroundLayout);
        Dialog countdown = dialog();
        assertTrue(countdown.isShowing());
        allowVpn();
        await(() -> "CONNECTED".equals(label()));
        assertEquals(ConnectedActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(countdown.isShowing());
    }

    private TextView changeServerStatus() {
        Dialog last = dialog();
        return last.isShowing() ? (TextView) last.findViewById(R.id.connection_status) : null;
    }

    @Test
    public void connectThenDisconnectTakesUsedMbOffBalance() throws Exception {
        start();
        connect();
        main.onBackPressed();
        assertEquals("Leave the app? The VPN stays on.",
                ((TextView) dialog().findViewById(R.id.message_dialog_exit)).getText().toString());

        click(main.connectBackgroundLayout);
        AlertDialog disconnect = (AlertDialog) dialog();
        assertEquals("1MB", ((TextView) disconnect.findViewById(R.id.used_data_traffic)).getText().toString());
        click(disconnect.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(799f, Prefs.instance().getFloat("TRAFFIC_BALANCE", 0), 0f);
        assertEquals("CONNECT", label());
        assertFalse(Host.service.stopVPN(false));
    }

    @Test
    public void tunnelStoppedOutsideTheScreenIsBilledAndShownDisconnected() throws Exception {
        start();
        connect();
        assertTrue(Host.service.stopVPN(false));
        await(() -> "CONNECT".equals(label()));
        assertEquals(799f, Prefs.instance().getFloat("TRAFFIC_BALANCE", 0), 0f);
    }

    @Test
    public void recreatedScreenBillsUnbilledMbWhenVpnPermissionIsRefused() throws Exception {
        start();
        connect();
        click(main.connectBackgroundLayout);
        click(((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_NEGATIVE));

        controller.recreate();
        main = controller.get();
        await(() -> "CONNECT".equals(label()));
        click(main.connectBackgroundLayout);
        await(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent permission = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(permission, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(799f, Prefs.instance().getFloat("TRAFFIC_BALANCE", 0), 0f);
        assertEquals("CONNECT", label());
    }

    @Test
    public void refusedLoginOffersChangeServer() throws Exception {
        FirebaseRemoteConfig.publish("show_advertisement_change_server", "no");
        try {
            start();
        } finally {
            FirebaseRemoteConfig.publish("show_advertisement_change_server", "");
        }
        Prefs.instance().putInt("DEFAULT_SERVER_ID", 3);
        click(main.connectBackgroundLayout);
        allowVpn();
        await(() -> changeServerStatus() != null);
        assertEquals("Report & Change Server", changeServerStatus().getText().toString());
        assertEquals("CONNECT", label());
        click(dialog().findViewById(R.id.main_layout));
        assertEquals(VPNActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void vpnErrorIsOnlyLoggedAndCountdownEndOffersChangeServer() throws Exception {
        start();
        Prefs.instance().putInt("DEFAULT_SERVER_ID", 99);
        click(main.connectBackgroundLayout);
        await(() -> ShadowLog.getLogsForTag("jailbreakTAG").stream()
                .anyMatch(log -> log.msg.equals("unknown server 99")));
        assertEquals("CONNECTING", label());
        assertTrue(dialog().isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertTrue(changeServerStatus() != null);
        assertEquals("CONNECT", label());
    }

    @Test
    public void unreachableApiHidesServerButtonAndConnectOffersRetry() throws Exception {
        String down = api.baseUrl();
        api.stop();
        start(down);
        assertEquals(View.GONE, main.chooseServerImageView.getVisibility());
        assertEquals("CONNECT", label());

        click(main.connectBackgroundLayout);
        await(() -> dialog() instanceof MaterialDialog
                && "No internet".equals(((MaterialDialog) dialog()).getTitleView().getText().toString()));
        final Dialog noInternet = dialog();
        click(((MaterialDialog) noInternet).getActionButton(DialogAction.POSITIVE));
        await(() -> dialog() != noInternet && dialog().isShowing()
                && "No internet".equals(((MaterialDialog) dialog()).getTitleView().getText().toString()));
        assertNotSame(noInternet, dialog());
        click(((MaterialDialog) dialog()).getActionButton(DialogAction.NEGATIVE));
        assertEquals("CONNECT", label());
        assertTrue(main.isFinishing());
    }
}
