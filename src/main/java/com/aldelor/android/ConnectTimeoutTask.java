package com.aldelor.android;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import de.blinkt.openvpn.core.App;

/**
 * Runnables posted by {@link VpnController}: mode 0 checks for a connection
 * timeout, any other mode shows the timeout toast.
 */
public final class ConnectTimeoutTask implements Runnable {
    public final int mode;
    public final VpnController owner;

    public ConnectTimeoutTask(VpnController owner, int mode) { this.mode = mode; this.owner = owner; }

    @Override
    public void run() {
        switch (mode) {
        case 0:
            // Still connecting after the startup delay: stop and tell the user.
            if (App.connection_status == 1) {
                Log.e("TivuVpnService", "VPN connection timeout (45s) - still connecting");
                owner.stopVpn();
                new Handler(Looper.getMainLooper()).post(new ConnectTimeoutTask(owner, 1));
            }
            return;
        default:
            Toast.makeText(owner.context, "VPN: timeout connessione. Verifica il server VPN.", Toast.LENGTH_LONG).show();
            return;
        }
    }
}
