// Stand-in for the OpenVPN library's OpenVPNManagement (stubs/): lets the app stop the running connection.
package de.blinkt.openvpn.core;

public interface OpenVPNManagement {
    boolean stopVPN(boolean replaceConnection);
}
