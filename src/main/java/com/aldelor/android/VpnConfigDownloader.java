package com.aldelor.android;

import android.content.Intent;
import android.net.VpnService;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Runnable per la VPN e la selezione canale: mode 2 scarica il .ovpn (thread proprio),
 * mode 3 chiede il permesso VPN sul main thread, mode 0 avvia la VPN,
 * mode 1 comunica alla WebView il canale scelto.
 */
public final class VpnConfigDownloader implements Runnable {

    public final MainActivity activity;
    public final String s1, s2, s3;
    public final int mode;

    /**
     * Only mode 2 reads s1 as a URL. The other modes pass s1, s2 and s3 on unchanged, and mode 3
     * stores them as config, user and pass.
     */
    public VpnConfigDownloader(MainActivity activity, String s1, String s2, String s3, int mode) {
        this.activity = activity;
        this.s1 = s1;
        this.s2 = s2;
        this.s3 = s3;
        this.mode = mode;
    }

    @Override
    public final void run() {
        MainActivity a = activity;
        switch (mode) {
            case 0:
                a.vpnController.startVpn(s1, s2, s3);
                return;
            case 1:
                // s1, s2 and s3 go into the script unchanged, so each must already be a quoted
                // script literal.
                a.webView.evaluateJavascript("if(typeof App!=='undefined')App.onChannelSelected(" + s1 + "," + s2 + "," + s3 + ");", null);
                return;
            case 2: {
                String config;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(s1).openConnection();
                    // Connect waits up to 10 s. The 15 s read timeout applies to each read, not to
                    // the whole download.
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(15000);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // An HTTP error status makes getInputStream throw, so it lands in the catch
                    // below like a network failure.
                    try (InputStream in = conn.getInputStream()) {
                        byte[] buf = new byte[8192];
                        int n;
                        while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
                    } finally {
                        // Runs after the stream is closed, and also when getInputStream throws.
                        conn.disconnect();
                    }
                    config = out.toString(StandardCharsets.UTF_8.name());
                } catch (Exception e) {
                    Log.e("AldeLor", "VPN config download error: " + e.getMessage());
                    a.showVpnState("disconnected");
                    a.showToast("Errore download configurazione VPN");
                    return;
                }
                // A body of only whitespace counts as empty and never reaches the permission step.
                if (config.trim().isEmpty()) {
                    a.runOnUiThread(new ActivityRunnable(a, 24));
                    return;
                }
                // The permission request starts an activity, so it runs on the UI thread as mode
                // 3.
                a.runOnUiThread(new VpnConfigDownloader(a, config, s2, s3, 3));
                return;
            }
            // Mode 3 and any mode not listed above land here.
            default: {
                // prepare returns null once the app may already run a VPN, so the VPN starts at
                // once within this call.
                Intent permission = VpnService.prepare(a);
                if (permission == null) {
                    new VpnConfigDownloader(a, s1, s2, s3, 0).run();
                    return;
                }
                // Kept in fields and in the vpn_pending preferences before the permission screen
                // opens; its result comes back with request code 1001.
                a.pendingVpnConfig = s1;
                a.pendingVpnUser = s2;
                a.pendingVpnPass = s3;
                a.getSharedPreferences("vpn_pending", MainActivity.MODE_PRIVATE).edit()
                        .putString("config", s1).putString("user", s2).putString("pass", s3).apply();
                a.startActivityForResult(permission, 1001);
            }
        }
    }
}
