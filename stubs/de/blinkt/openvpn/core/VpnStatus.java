// Stand-in for ics-openvpn's VpnStatus: state listeners, notified on the main looper.
package de.blinkt.openvpn.core;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {
    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);
        void setConnectedVPN(String uuid);
    }

    private static final CopyOnWriteArrayList<StateListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Sends the new listener no earlier state, while ics-openvpn replays its last one.
     */
    public static void addStateListener(StateListener l) { listeners.addIfAbsent(l); }

    public static void removeStateListener(StateListener l) { listeners.remove(l); }


    public static void updateStateString(String state, String msg, int resId, ConnectionStatus level) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (StateListener l : listeners) l.updateState(state, msg, resId, level);
        });
    }
}
