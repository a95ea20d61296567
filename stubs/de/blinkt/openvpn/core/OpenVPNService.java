// Stand-in for ics-openvpn's OpenVPNService: only handles the disconnect action.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class OpenVPNService extends Service {
    public static final String DISCONNECT_VPN = "de.blinkt.openvpn.DISCONNECT_VPN";
    public static volatile boolean abortConnectionVPN;

    /**
     * Binding yields null here, whereas ics-openvpn's service returns its own binder.
     */
    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && DISCONNECT_VPN.equals(intent.getAction())) {
            abortConnectionVPN = true;
            VpnStatus.updateStateString("EXITING", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
            stopSelf();
        }
        return START_NOT_STICKY;
    }
}
