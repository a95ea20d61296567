// Stand-in for ics-openvpn's VPNLaunchHelper: no tunnel, just a TCP reachability check reported as VPN states.
package de.blinkt.openvpn.core;

import android.content.Context;

import de.blinkt.openvpn.VpnProfile;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

public class VPNLaunchHelper {
    static final int CONNECT_TIMEOUT_MS = 5000;
    private static final AtomicInteger launches = new AtomicInteger();

    /**
     * The context is ignored and no OpenVPNService is started, unlike ics-openvpn; a daemon thread
     * runs the reachability check instead.
     */
    public static void startOpenVpn(VpnProfile profile, Context context) {
        if (profile == null || profile.remoteHost == null || profile.remoteHost.isEmpty())
            throw new IllegalStateException("Profile has no remote");
        OpenVPNService.abortConnectionVPN = false;
        int id = launches.incrementAndGet();
        Thread t = new Thread(() -> run(profile, id), "fake-openvpn-" + id);
        t.setDaemon(true);
        t.start();
    }

    /** True once this launch was aborted or superseded by a newer one; it then reports nothing more. */
    private static boolean stopped(int id) {
        return OpenVPNService.abortConnectionVPN || launches.get() != id;
    }

    private static void report(int id, String state, ConnectionStatus level) {
        if (!stopped(id)) VpnStatus.updateStateString(state, "", 0, level);
    }

    private static void run(VpnProfile p, int id) {
        report(id, "RESOLVE", ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        InetAddress addr;
        try {
            addr = InetAddress.getByName(p.remoteHost);
        } catch (Exception e) {
            report(id, "NOPROCESS", ConnectionStatus.LEVEL_NOTCONNECTED);
            return;
        }
        report(id, "TCP_CONNECT", ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        int attempts = Math.max(1, p.connectRetryMax);
        for (int i = 1; i <= attempts; i++) {
            if (stopped(id)) return;
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(addr, p.remotePort), CONNECT_TIMEOUT_MS);
                // No credentials reach the server: AUTH_FAILED comes only from an empty username
                // when auth-user-pass is set, where a real server would judge them.
                boolean noUser = p.mUsername == null || p.mUsername.isEmpty();
                if (p.authUserPass && noUser) report(id, "AUTH_FAILED", ConnectionStatus.LEVEL_AUTH_FAILED);
                else report(id, "CONNECTED", ConnectionStatus.LEVEL_CONNECTED);
                return;
            } catch (Exception e) {
                if (i == attempts) break;
                long until = System.currentTimeMillis() + Math.max(0, p.connectRetrySeconds) * 1000L;
                while (System.currentTimeMillis() < until) {
                    if (stopped(id)) return;
                    try { Thread.sleep(50); } catch (InterruptedException ie) { return; }
                }
            }
        }
        report(id, "NOPROCESS", ConnectionStatus.LEVEL_NOTCONNECTED);
    }
}
