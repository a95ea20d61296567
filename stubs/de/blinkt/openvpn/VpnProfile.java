// Stand-in for ics-openvpn's VpnProfile: holds what the fake ConfigParser read and what the app sets.
package de.blinkt.openvpn;

import java.util.HashSet;
import java.util.UUID;

public class VpnProfile {
    public static String rawOvpnConfig, rawOvpnUsername, rawOvpnPassword;

    public String mUsername, mPassword, mName;
    public boolean mUseDefaultRoute, mAllowLocalLAN, mAllowedAppsVpnAreDisallowed;
    public HashSet<String> mAllowedAppsVpn = new HashSet<>();

    // Parsed from the .ovpn text by ConfigParser.
    public String remoteHost;
    public int remotePort = 1194;
    public String proto = "udp";
    public boolean authUserPass;
    public String caText;
    public int connectRetrySeconds = 1;
    public int connectRetryMax = 1;

    private final UUID uuid = UUID.randomUUID();

    public UUID getUUID() { return uuid; }
}
