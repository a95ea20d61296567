/*
 * Exercises the bridge's startVPN and stopVPN against the VPN stubs. A local HTTP server returns
 * whatever .ovpn text is in ovpn, and a listening socket serves as a reachable remote, while
 * closedPort() yields one that refuses. Tests check the status scripts sent to the page, the
 * toasts, the profile kept by ProfileManager, the VPN permission flow and the 45 s timeout.
 * Because the VPN works on background threads, until() alternates real sleeps with draining the
 * main looper.
 */
package com.aldelor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ProfileManager;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

public class VpnTest extends AppTestBase {

    private HttpServer http;
    private ServerSocket remote;
    /**
     * Written on the test thread and read on the server's thread, hence volatile.
     */
    private volatile String ovpn = "";

    @Before
    public void servers() throws Exception {
        ShadowVpnService.setPrepareResult(null); // already granted unless a test says otherwise
        // It never accepts, but the kernel completes TCP handshakes into its backlog of 50, so a
        // connect to it succeeds.
        remote = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/x.ovpn", ex -> {
            byte[] b = ovpn.getBytes(StandardCharsets.UTF_8);
            // An empty config gets no body (length -1), which exercises the empty-file case.
            ex.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        http.start();
    }

    @After
    public void close() throws Exception {
        // VpnStatus keeps this activity's listener for the JVM's life: silence it for later tests.
        if (activity.vpnController != null) activity.vpnController.callback = null;
        http.stop(0);
        remote.close();
    }

    private int closedPort() throws Exception {
        // The port is freed when the socket closes, so a later connect there is normally refused.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return s.getLocalPort();
        }
    }

    private void start(String config, String user) {
        ovpn = config;
        // The user is pasted into the JSON unescaped, so it must hold no quote or backslash.
        bridge.startVPN("{\"configUrl\":\"http://127.0.0.1:" + http.getAddress().getPort()
                + "/x.ovpn\",\"username\":\"" + user + "\",\"password\":\"p\"}");
    }

    private static String state(String s) {
        return "VPN.onStatusChange('" + s + "')";
    }

    /** Runs the main looper until the condition holds or 10 s pass (the VPN works on background threads). */
    private static void until(BooleanSupplier done) throws Exception {
        // Uses the wall clock, not simulated time, because the background threads run in real
        // time.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            // Runs the posted main-looper tasks, where status changes reach the page.
            idle(0);
        }
    }

    private static void await(String state) throws Exception {
        until(() -> ran(state(state)));
        // Checks once more after the wait so a timeout fails with the state's name.
        assertTrue("page never got " + state, ran(state(state)));
    }

    private VpnProfile stored() {
        // Looks the profile up under the name the app stores it with, and gives null once it is
        // removed.
        return ProfileManager.getInstance(activity).getProfileByName("AldeLor VPN");
    }

    @Test
    public void connectsWithTheDownloadedConfigAndStops() throws Exception {
        start("client\nremote 127.0.0.1 " + remote.getLocalPort() + " tcp\n", "u");
        // connecting is already reported when startVPN returns, before any download.
        assertTrue(ran(state("connecting")));
        await("connected");
        assertEquals(remote.getLocalPort(), stored().remotePort);
        assertEquals("u", stored().mUsername);
        assertTrue(ShadowToast.showedToast("Connesso!"));

        bridge.stopVPN();
        idle(0);
        // stopVPN removes the stored profile.
        assertNull(stored());
        assertTrue(ran(state("disconnected")));
    }

    @Test
    public void reportsAuthFailureAndARefusedRemote() throws Exception {
        // auth-user-pass with an empty username makes the connection report auth_failed.
        start("remote 127.0.0.1 " + remote.getLocalPort() + " tcp\nauth-user-pass\n", "");
        await("auth_failed");

        int port = closedPort();
        // The retry options make the attempts against the refused port end quickly, so the process
        // stops and reports disconnected.
        start("remote 127.0.0.1 " + port + " tcp\nconnect-retry 2\nconnect-retry-max 3\n", "u");
        await("disconnected");
        assertEquals("a new config replaces the earlier profile", port, activity.vpnController.profile.remotePort);
        assertTrue(ShadowToast.showedToast("Processo OpenVPN terminato"));
    }

    @Test
    public void asksForVpnPermissionAndFollowsTheAnswer() throws Exception {
        // A non-null prepare intent means permission is not yet granted, so the app must ask.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        String config = "remote 127.0.0.1 " + remote.getLocalPort() + " tcp\n";
        start(config, "u");
        IntentForResult ask = awaitPermissionRequest();
        assertEquals(1001, ask.requestCode);
        assertEquals(config, activity.pendingVpnConfig);
        assertEquals("u", activity.pendingVpnUser);
        // The pending request is also saved under the vpn_pending preferences, so it outlives the
        // activity's fields.
        assertEquals(config, activity.getSharedPreferences("vpn_pending", 0).getString("config", null));
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        idle(0);
        assertTrue(ran(state("disconnected")));
        assertTrue(ShadowToast.showedToast("Permesso VPN negato"));

        // Granted after the activity lost its fields: the saved request is started.
        start(config, "u");
        ask = awaitPermissionRequest();
        // Clears the fields to simulate a recreated activity, so the start must come from the
        // saved preferences.
        activity.pendingVpnConfig = activity.pendingVpnUser = activity.pendingVpnPass = null;
        // A null prepare result makes the service count as granted when the app checks again.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, null);
        idle(500);
        await("connected");
        assertEquals("u", stored().mUsername);
    }

    private IntentForResult awaitPermissionRequest() throws Exception {
        // Peeking waits without consuming, and the following get takes the request.
        until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void reportsDisconnectedForBadConfigs() throws Exception {
        // An empty configUrl fails at once, with no download.
        bridge.startVPN("{\"configUrl\":\"\"}");
        assertTrue(ran(state("disconnected")));
        assertEquals("URL configurazione VPN mancante", ShadowToast.getTextOfLatestToast());

        // Drops earlier scripts so a disconnected from the previous case cannot satisfy the next
        // await.
        RecordingWebView.scripts.clear();
        start("", "u");
        await("disconnected");
        assertTrue(ShadowToast.showedToast("File .ovpn vuoto"));

        RecordingWebView.scripts.clear();
        // A config with no remote line also ends in disconnected.
        start("client\nproto tcp\n", "u");
        await("disconnected");

        RecordingWebView.scripts.clear();
        bridge.startVPN("{\"configUrl\":\"http://127.0.0.1:" + closedPort() + "/x.ovpn\"}");
        await("disconnected");
        assertTrue(ShadowToast.showedToast("Errore download configurazione VPN"));
    }

    @Test
    public void stopsAConnectionStillPendingAfter45s() throws Exception {
        int port = closedPort();
        // connect-retry 60 keeps retries from ending within 45 s, so only the app's own timeout
        // can stop it.
        start("remote 127.0.0.1 " + port + " tcp\nconnect-retry 60\nconnect-retry-max 5\n", "u");
        until(() -> ShadowToast.showedToast("Connessione TCP al server..."));
        assertEquals(port, stored().remotePort);
        // Simulated time is enough here, so the 45 s timer runs on the main looper.
        idle(45000);
        assertTrue(ran(state("disconnected")));
        assertNull(stored());
        assertEquals("VPN: timeout connessione. Verifica il server VPN.", ShadowToast.getTextOfLatestToast());
    }
}
