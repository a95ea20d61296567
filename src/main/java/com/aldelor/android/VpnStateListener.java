/*
 * Receives OpenVPN state changes and turns each into a status text and a connection result. The
 * text is passed to tasks.StatusTextUpdater on the UI thread only when a callback is set and the
 * controller's context is an Activity. The level then sets App.connection_status to 0, 1 or 2 and
 * a result string is reported through the controller's callback. A NOTCONNECTED arriving under
 * 3000 ms after connectStartTime while the status is still 1 is dropped entirely.
 */
package com.aldelor.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import de.blinkt.openvpn.core.App;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

/**
 * Maps OpenVPN state changes to the app's connection status and reports them
 * to the controller's callback.
 */
public final class VpnStateListener implements VpnStatus.StateListener {
    public final VpnController owner;
    public VpnStateListener(VpnController owner) { this.owner = owner; }

    @Override
    public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level) {
        Log.d("TivuVpnService", "VPN State: " + state + " level=" + level + " msg=" + logmessage);
        String msg;
        // Unknown state names are shown unchanged as the message.
        if (state.equals("RESOLVE")) msg = "Risoluzione DNS server...";
        else if (state.equals("TCP_CONNECT")) msg = "Connessione TCP al server...";
        else if (state.equals("WAIT")) msg = "Attesa risposta server...";
        else if (state.equals("AUTH")) msg = "Autenticazione...";
        else if (state.equals("GET_CONFIG")) msg = "Configurazione tunnel...";
        else if (state.equals("ASSIGN_IP")) msg = "Assegnazione IP...";
        else if (state.equals("CONNECTED")) msg = "Connesso!";
        else if (state.equals("RECONNECTING")) msg = "Riconnessione...";
        else if (state.equals("EXITING")) msg = "Disconnessione...";
        else if (state.equals("NOPROCESS")) msg = "Processo OpenVPN terminato";
        else msg = state;

        // Show the status text on the UI thread
        if (owner.callback != null) {
            Context context = owner.context;
            // With a non-Activity context no text is shown, but the level is still mapped and
            // reported below.
            if (context instanceof Activity) {
                ((Activity) context).runOnUiThread(new tasks.StatusTextUpdater(this, msg, 9));
            }
        }

        String result;
        switch (level) {
        case LEVEL_CONNECTED:
            App.connection_status = 2;
            result = "connected";
            break;
        case LEVEL_NOTCONNECTED:
            // Example: NOTCONNECTED 1200 ms after connectStartTime with status 1 returns without
            // reporting; at 3500 ms the status becomes 0 and "disconnected" is reported.
            long elapsed = System.currentTimeMillis() - owner.connectStartTime;
            if (elapsed < 3000L && App.connection_status == 1) {
                Log.d("TivuVpnService", "Ignoring brief NOTCONNECTED during startup (" + elapsed + "ms) state=" + state);
                // Returning skips both the status change and the callback.
                return;
            }
            App.connection_status = 0;
            Log.d("TivuVpnService", "VPN DISCONNECTED after " + elapsed + "ms, state=" + state + " msg=" + logmessage);
            result = "disconnected";
            break;
        case LEVEL_AUTH_FAILED:
            App.connection_status = 0;
            result = "auth_failed";
            break;
        // Every other level counts as connecting.
        default:
            App.connection_status = 1;
            result = "connecting";
            break;
        }
        // Read again, so each of the two null checks stands on its own.
        StateCallback callback = owner.callback;
        if (callback != null) {
            callback.reportState(result);
        }
    }

    @Override
    public void setConnectedVPN(String uuid) {
    }
}
