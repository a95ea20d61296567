/*
 * Runs one string-carrying action from the JS bridge, chosen by mode: 0 parses a JSON VPN config
 * and starts a download, 1 queues an ActivityTask and then plays the value, 2 sets the title text,
 * and any other mode shows the value as a short toast. The class doc says it runs on the main
 * thread, which the view and toast calls rely on, while the VPN download is moved to a new thread.
 */
package com.aldelor.android;

import android.util.Log;
import android.widget.Toast;

/** Runnable che gira sul main thread per le azioni JS con stringa. */
public final class JsDispatchTask implements Runnable {

    public final JsBridge bridge;
    public final String value;
    public final int mode;

    public JsDispatchTask(JsBridge bridge, String value, int mode) {
        this.mode = mode;
        this.bridge = bridge;
        this.value = value;
    }

    @Override
    public final void run() {
        JsBridge b = bridge;
        String val = value;
        switch (mode) {
            case 0: {
                MainActivity a = b.activity;
                try {
                    // Malformed JSON throws here and lands in the catch, which resets the VPN
                    // state to disconnected and reports the error.
                    org.json.JSONObject jsonConfig = new org.json.JSONObject(val);
                    String configUrl = jsonConfig.optString("configUrl", "");
                    String country = jsonConfig.optString("country", "");
                    String authType = jsonConfig.optString("authType", "none");
                    String username = jsonConfig.optString("username", "");
                    String password = jsonConfig.optString("password", "");

                    // optString returns "" for a missing key, so an absent or empty configUrl
                    // stops here before any download starts.
                    if (configUrl.isEmpty()) {
                        a.showVpnState("disconnected");
                        b.showToast("URL configurazione VPN mancante");
                        return;
                    }

                    // Scarica il config OpenVPN
                    a.showVpnState("connecting");
                    b.showToast("Download configurazione VPN...");
                    // The download runs on its own thread so the main thread is not blocked by
                    // network I/O.
                    new Thread(new VpnConfigDownloader(a, configUrl, username, password, 2)).start();

                } catch (Exception e) {
                    Log.e("AldeLor", "startVPN error: " + e.getMessage());
                    a.showVpnState("disconnected");
                    b.showToast("Errore avvio VPN: " + e.getMessage());
                }
                return;
            }
            case 1: {
                b.activity.runOnUiThread(new ActivityTask(b, 6));
                b.activity.play(val);
                return;
            }
            case 2: {
                MainActivity a = b.activity;
                if (a.titleView != null) {
                    a.titleView.setText(val);
                }
                return;
            }
            default: {
                Toast.makeText(b.activity, val, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
