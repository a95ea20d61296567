package com.aldelor.android;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.App;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VPNLaunchHelper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Starts and stops the OpenVPN tunnel from a raw .ovpn configuration.
 */
public final class VpnController {
    public Context context;
    public VpnProfile profile;
    public StateCallback callback;
    public long connectStartTime = 0;

    /** Delay before a connection attempt that is still connecting counts as timed out. */
    private static final long STARTUP_EXPIRY_MS = 45000L;

    /**
     * Parses a raw .ovpn config string with optional credentials and starts
     * the VPN connection.
     */
    public void startVpn(String ovpnConfigStr, String username, String password) {
        Context ctx = context;
        // A null or empty config reports "disconnected" and returns without touching the stored
        // profile or the timers.
        if (ovpnConfigStr == null || ovpnConfigStr.isEmpty()) {
            if (callback != null) callback.reportState("disconnected");
            return;
        }
        try {
            BufferedReader reader = new BufferedReader(
                new InputStreamReader(
                    new ByteArrayInputStream(ovpnConfigStr.getBytes(StandardCharsets.UTF_8))));
            ConfigParser parser = new ConfigParser();
            parser.parseConfig(reader);
            VpnProfile newProfile = parser.convertProfile();

            // Override credentials if provided separately
            if (username != null && !username.isEmpty()) {
                newProfile.mUsername = username;
            }
            if (password != null && !password.isEmpty()) {
                newProfile.mPassword = password;
            }
            newProfile.mName = "AldeLor VPN";

            newProfile.mUseDefaultRoute = true;
            newProfile.mAllowLocalLAN = true;

            // Disable app restrictions so the VPN route is system-wide.
            newProfile.mAllowedAppsVpnAreDisallowed = true;
            // Disallow mode with an empty app list excludes no app, so every app goes through the
            // tunnel.
            newProfile.mAllowedAppsVpn.clear();

            // Keep the raw config and credentials in static fields
            VpnProfile.rawOvpnConfig = ovpnConfigStr;
            VpnProfile.rawOvpnUsername = username;
            VpnProfile.rawOvpnPassword = password;
            // Persist the raw config and credentials; failures are only logged.
            try {
                ctx.getSharedPreferences("vpn_config", Context.MODE_PRIVATE)
                        .edit()
                        .putString("raw_ovpn", ovpnConfigStr)
                        .putString("raw_user", username == null ? "" : username)
                        .putString("raw_pass", password == null ? "" : password)
                        .apply();
            } catch (Exception e) {
                Log.w("TivuVpnService", "Failed to persist VPN config: " + e.getMessage());
            }

            ProfileManager pm = ProfileManager.getInstance(ctx);
            // Drop the earlier profile of this name, so the lookup below finds the new one
            VpnProfile stale = pm.getProfileByName("AldeLor VPN");
            // Drop any profile already named "AldeLor VPN" before adding, so only one profile
            // holds the name and the lookup by name further down returns this new one.
            if (stale != null) pm.removeProfile(ctx, stale);
            pm.addProfile(newProfile);
            pm.saveProfileList(ctx);
            pm.saveProfile(ctx, newProfile);

            // Prefer the stored profile of that name; fall back to the parsed one
            this.profile = pm.getProfileByName("AldeLor VPN");
            if (this.profile == null) {
                this.profile = newProfile;
            }
            connectStartTime = System.currentTimeMillis();

            // Try VPNLaunchHelper first, fallback to LaunchVPN
            try {
                VPNLaunchHelper.startOpenVpn(this.profile, ctx);
                Log.d("TivuVpnService", "VPN started via VPNLaunchHelper");
            } catch (Exception e) {
                Log.w("TivuVpnService", "VPNLaunchHelper failed, trying LaunchVPN: " + e.getMessage());
                Intent startIntent = new Intent(ctx, LaunchVPN.class);
                // The fallback activity gets the profile only by UUID, so the profile must already
                // be added and saved to ProfileManager above.
                startIntent.putExtra("de.blinkt.openvpn.shortcutProfileUUID", this.profile.getUUID().toString());
                startIntent.setAction(Intent.ACTION_MAIN);
                startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(startIntent);
            }
            // Status is set to connecting whichever launch path ran. The activity path only starts
            // a launch flow, so connecting is not yet confirmed.
            App.connection_status = 1;
            App.isStart = true;
            if (callback != null) callback.reportState("connecting");

            // If the VPN is still connecting after the delay, stop it and report a timeout.
            new Handler(Looper.getMainLooper()).postDelayed(new ConnectTimeoutTask(this, 0), STARTUP_EXPIRY_MS);
        } catch (ConfigParser.ConfigParseError e) {
            Log.e("TivuVpnService", "Error parsing .ovpn config: " + e.getMessage());
            if (callback != null) callback.reportState("disconnected");
        } catch (Throwable e) {
            Log.e("TivuVpnService", "Error starting VPN: " + e.getMessage(), e);
            if (callback != null) callback.reportState("disconnected");
        }
    }

    /**
     * Stops the VPN connection and removes the profile.
     */
    public void stopVpn() {
        // Status is cleared first, so it reads as stopped even if a later step throws.
        App.connection_status = 0;
        App.isStart = false;

        // Signal abort so connect retries stop
        OpenVPNService.abortConnectionVPN = true;

        Context ctx = context;
        ProfileManager.setConntectedVpnProfileDisconnected(ctx);

        // Ask the service to disconnect
        Intent disconnect = new Intent(ctx, OpenVPNService.class);
        disconnect.setAction("de.blinkt.openvpn.DISCONNECT_VPN");
        // From Android O on, a service started from the background must go through
        // startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ctx.startForegroundService(disconnect);
        } else {
            ctx.startService(disconnect);
        }

        // Remove the profile so the next start does not reuse it
        try {
            ProfileManager pm = ProfileManager.getInstance(ctx);
            VpnProfile prof = pm.getProfileByName("AldeLor VPN");
            if (prof != null) {
                pm.removeProfile(ctx, prof);
            }
        } catch (Exception e) {
            Log.e("TivuVpnService", "Error removing profile: " + e.getMessage());
        }

        // "disconnected" is reported even when removing the profile failed.
        if (callback != null) callback.reportState("disconnected");
    }
}
