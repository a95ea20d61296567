/*
 * Counts down a buffering message once per second. Each run shows the current count and posts a
 * new instance with one second less, stopping after zero or as soon as bufferOverlayVisible is
 * false.
 */
package tasks;

import android.view.View;

import com.aldelor.android.JsBridge;
import com.aldelor.android.MainActivity;

/** Mode 1: overlay di buffering sopra il video con i secondi stimati, aggiornato ogni secondo. */
public final class BufferOverlayTask implements Runnable {

    public final int seconds;
    public final int mode;
    public final JsBridge bridge;

    public BufferOverlayTask(int seconds, int mode, JsBridge bridge) {
        this.seconds = seconds;
        this.mode = mode;
        this.bridge = bridge;
    }

    @Override
    public final void run() {
        MainActivity a = bridge.activity;
        // Because the flag is checked first, clearing it ends the chain without removing any
        // callbacks.
        if (!a.bufferOverlayVisible) return;
        a.messageView.setText("⏳ Buffering...\n\n" + seconds + "s");
        a.messageView.setVisibility(View.VISIBLE);
        a.messageView.bringToFront();
        // E.g. seconds = 3 shows 3, 2, 1 and 0 about a second apart, then stops.
        if (seconds > 0) a.handler.postDelayed(new BufferOverlayTask(seconds - 1, mode, bridge), 1000L);
    }
}
