package com.aldelor.android;

import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.media3.common.MediaItem;

/**
 * Runnable per le azioni UI generiche di MainActivity.
 * kind distingue l'azione: 0 loadUrl, 1 stato VPN inviato al JS, 2 toast,
 * 3 titolo, 4 loadUrl se la TextureView e' pronta (altrimenti in attesa),
 * 5 prepara ExoPlayer, altrimenti avvia la riproduzione con ExoPlayer.
 */
public final class MainUiTask implements Runnable {

    public final MainActivity activity;
    public final String text;
    public final int kind;

    public MainUiTask(MainActivity activity, String text, int kind) {
        this.activity = activity;
        this.text = text;
        this.kind = kind;
    }

    @Override
    public final void run() {
        MainActivity a = activity;
        String t = text;
        switch (kind) {
            case 0:
                a.loadUrl(t);
                return;
            case 1:
                if (a.webView != null) {
                    // The typeof guard makes this do nothing when the page defines no VPN object.
                    a.webView.evaluateJavascript("if(typeof VPN!=='undefined')VPN.onStatusChange('" + t + "');", null);
                }
                return;
            case 2:
                Toast.makeText(a, t, Toast.LENGTH_SHORT).show();
                return;
            case 3:
                a.titleView.setText(t);
                return;
            case 4:
                if (a.textureView.isAvailable()) {
                    a.loadUrl(t);
                } else {
                    Log.d("AldeLor", "TextureView not available, pending...");
                    // Only one URL is kept; a later call overwrites an earlier pending one.
                    a.pendingUrl = t;
                }
                return;
            case 5: {
                if (a.exoPlayer == null) {
                    // When called on the UI thread, runOnUiThread runs both tasks at once and in
                    // order. The player created here then exists before the default branch uses
                    // it.
                    a.runOnUiThread(new ActivityRunnable(a, 28));
                }
                a.runOnUiThread(new MainUiTask(a, t, 6));
                return;
            }
            default: {
                // Imposta il media su ExoPlayer e avvia la riproduzione
                a.exoPlayer.setMediaItem(MediaItem.fromUri(Uri.parse(t)));
                a.exoPlayer.prepare();
                a.exoPlayer.setPlayWhenReady(true);
                // Loading is cleared right after prepare, not when the player reaches READY.
                a.loading = false;
                return;
            }
        }
    }
}
