package com.soldelin.appvpn.vpn.model;

public class Server {
    public int id;
    public String countryCode;
    public String countryName;
    public String cityName;
    public int load;
}
