/*
 * Runs one action on the bridge's MainActivity, chosen by the mode given at construction, and is
 * meant to be posted with runOnUiThread. JsBridge uses mode 0 for landscape, 1 to hide the
 * controls overlay, 2 to exit, 3 to hide the buffer message, 4 for portrait and 5 to stop the VPN.
 * Any other mode stretches the preview over the whole TextureView and then enters fullscreen.
 */
package com.aldelor.android;

import android.content.pm.ActivityInfo;
import android.view.View;

/** Runnable senza argomenti che gira sul main thread per le azioni JS sull'Activity. */
public final class ActivityTask implements Runnable {

    public final JsBridge bridge;
    public final int mode;

    public ActivityTask(JsBridge bridge, int mode) {
        this.mode = mode;
        this.bridge = bridge;
    }

    @Override
    public final void run() {
        JsBridge b = bridge;
        switch (mode) {
            case 0:
                b.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                return;
            case 1:
                b.activity.controlsOverlay.setVisibility(View.GONE);
                return;
            case 2:
                b.activity.finish();
                // System.exit(0) ends the process right after finish, so the return below is never
                // reached.
                System.exit(0);
                return;
            case 3: {
                MainActivity a = b.activity;
                if (a.messageView != null) {
                    a.messageView.setVisibility(View.GONE);
                }
                return;
            }
            case 4:
                b.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                return;
            case 5:
                VpnController vpn = b.activity.vpnController;
                if (vpn != null) {
                    vpn.stopVpn();
                }
                return;
            default:
                // Anteprima a tutto schermo, poi fullscreen
                MainActivity.setPreviewRect(b.activity, 0, 0, b.activity.textureView.getWidth(), b.activity.textureView.getHeight());
                b.activity.enterFullscreen();
        }
    }
}
