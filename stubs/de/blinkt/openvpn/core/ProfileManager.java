// Stand-in for ics-openvpn's ProfileManager: keeps profiles by UUID in memory only, finds them by name.
package de.blinkt.openvpn.core;

import android.content.Context;

import de.blinkt.openvpn.VpnProfile;

import java.util.LinkedHashMap;
import java.util.Map;

public class ProfileManager {
    private static ProfileManager instance;
    private final Map<String, VpnProfile> profiles = new LinkedHashMap<>();

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) instance = new ProfileManager();
        return instance;
    }

    public synchronized void addProfile(VpnProfile profile) { profiles.put(profile.getUUID().toString(), profile); }

    /**
     * Writes nothing here, whereas ics-openvpn's version saves the profile list to shared
     * preferences.
     */
    public void saveProfileList(Context context) {}

    public synchronized void saveProfile(Context context, VpnProfile profile) { profiles.put(profile.getUUID().toString(), profile); }

    public synchronized VpnProfile getProfileByName(String name) {
        for (VpnProfile p : profiles.values()) if (name.equals(p.mName)) return p;
        return null;
    }

    public synchronized void removeProfile(Context context, VpnProfile profile) {
        profiles.remove(profile.getUUID().toString());
    }

    public static void setConntectedVpnProfileDisconnected(Context context) {}
}
