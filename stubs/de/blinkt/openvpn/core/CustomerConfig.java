// Stand-in for the OpenVPN library's CustomerConfig (stubs/): the name of the client config file in the app's files dir.
package de.blinkt.openvpn.core;

public class CustomerConfig {
    public static final String Config_File_Name = "client.ovpn";
}
