// Stand-in for the OpenVPN library's VpnStatus (stubs/): passes connection state changes to listeners and logs errors.
package de.blinkt.openvpn.core;

import android.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {
    private static final String TAG = "VpnStatus";
    private static final CopyOnWriteArrayList<StateListener> listeners = new CopyOnWriteArrayList<>();

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);
    }

    public enum ConnectionStatus {
        LEVEL_CONNECTED,
        LEVEL_VPNPAUSED,
        LEVEL_CONNECTING_SERVER_REPLIED,
        LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
        LEVEL_NONETWORK,
        LEVEL_NOTCONNECTED,
        LEVEL_START,
        LEVEL_AUTH_FAILED,
        LEVEL_WAITING_FOR_USER_INPUT,
        UNKNOWN_LEVEL
    }

    /**
     * A new listener is not told the current state, unlike the library, which calls it at once
     * with the last known state.
     */
    public static void addStateListener(StateListener listener) {
        listeners.addIfAbsent(listener);
    }

    public static void removeStateListener(StateListener listener) {
        listeners.remove(listener);
    }

    public static void updateStateString(String state, String msg, int resid, ConnectionStatus level) {
        Log.i(TAG, state + " " + level + (msg == null || msg.isEmpty() ? "" : ": " + msg));
        for (StateListener listener : listeners)
            listener.updateState(state, msg, resid, level);
    }

    public static void logError(int resid) {
        Log.e(TAG, "error, string resource 0x" + Integer.toHexString(resid));
    }

    public static void logError(String msg) {
        Log.e(TAG, msg);
    }
}
