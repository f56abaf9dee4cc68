// Stand-in for the OpenVPN library's OpenVPNService (stubs/): a plain TCP session with a user/password handshake instead of a tunnel.
package de.blinkt.openvpn.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import de.blinkt.openvpn.R;
import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.VpnStatus.ConnectionStatus;

public class OpenVPNService extends VpnService implements OpenVPNManagement {
    public static final String EXTRA_PROFILE_UUID = "de.blinkt.openvpn.profileUUID";
    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";

    private final IBinder binder = new LocalBinder();
    private Socket socket;
    public volatile long totalTraffic;

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null && SERVICE_INTERFACE.equals(intent.getAction()))
            return super.onBind(intent);
        return binder;
    }

    public OpenVPNManagement getManagement() {
        return this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String uuid = intent == null ? null : intent.getStringExtra(EXTRA_PROFILE_UUID);
        final VpnProfile profile = ProfileManager.get(this, uuid);
        if (profile == null) {
            VpnStatus.logError("No profile for uuid " + uuid);
            return START_NOT_STICKY;
        }
        final Socket s = new Socket();
        Socket old;
        synchronized (this) {
            old = socket;
            socket = s;
        }
        close(old);
        totalTraffic = 0;
        new Thread(() -> connect(profile, s), "OpenVPNService").start();
        return START_NOT_STICKY;
    }

    /**
     * No tunnel interface is ever set up, since establish() is never called. Bytes read after
     * AUTH_OK are only counted in totalTraffic and then dropped, not routed.
     */
    private void connect(VpnProfile p, Socket s) {
        Exception error = null;
        try {
            status("RESOLVE", R.string.state_resolve, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
            InetSocketAddress addr = new InetSocketAddress(p.mServerName, Integer.parseInt(p.mServerPort.trim()));
            status("TCP_CONNECT", R.string.state_tcp_connect, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
            s.connect(addr, 5000);
            status("AUTH", R.string.state_auth, ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED);
            byte[] cred = (p.mUsername + "\n" + p.mPassword + "\n").getBytes("UTF-8");
            OutputStream out = s.getOutputStream();
            out.write(cred);
            out.flush();
            totalTraffic += cred.length;

            InputStream in = s.getInputStream();
            s.setSoTimeout(15000);
            StringBuilder answer = new StringBuilder();
            int c;
            while ((c = in.read()) != -1) {
                totalTraffic++;
                if (c == '\n')
                    break;
                answer.append((char) c);
            }
            s.setSoTimeout(0);
            if (!answer.toString().trim().equals("AUTH_OK")) {
                if (release(s))
                    status("AUTH_FAILED", R.string.state_auth_failed, ConnectionStatus.LEVEL_AUTH_FAILED);
                return;
            }
            status("CONNECTED", R.string.state_connected, ConnectionStatus.LEVEL_CONNECTED);
            ProfileManager.setConnectedVpnProfile(this, p);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1)
                totalTraffic += n;
        } catch (IOException | RuntimeException e) {
            error = e;
        }
        if (!release(s))
            return;
        if (error != null)
            VpnStatus.logError("Connection: " + error);
        status("NOPROCESS", R.string.state_noprocess, ConnectionStatus.LEVEL_NOTCONNECTED);
    }

    private static void status(String state, int resid, ConnectionStatus level) {
        VpnStatus.updateStateString(state, "", resid, level);
    }

    // Closes s; true if it was still the current connection (so nobody else ended it).
    private boolean release(Socket s) {
        boolean current;
        synchronized (this) {
            current = socket == s;
            if (current)
                socket = null;
        }
        close(s);
        return current;
    }

    private static void close(Socket s) {
        if (s == null)
            return;
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    private synchronized Socket take() {
        Socket s = socket;
        socket = null;
        return s;
    }

    /**
     * replaceConnection is ignored, so any current socket is always closed and EXITING reported.
     */
    @Override
    public boolean stopVPN(boolean replaceConnection) {
        Socket s = take();
        if (s == null)
            return false;
        close(s);
        status("EXITING", R.string.state_exiting, ConnectionStatus.LEVEL_NOTCONNECTED);
        return true;
    }

    @Override
    public void onDestroy() {
        close(take());
        super.onDestroy();
    }
}
