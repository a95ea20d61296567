package com.aldelor.android;

import android.webkit.WebView;

import androidx.media3.common.Player;

/**
 * Runnable per la ripresa di un contenuto con ExoPlayer: mode 0 passa a schermo
 * intero e pianifica il seek, mode 1 esegue il seek, altrimenti mostra il toast
 * di ripresa nella WebView.
 */
public final class PlaybackSeekTask implements Runnable {

    public final JsBridge bridge;
    public final long position;
    public final int mode;

    public PlaybackSeekTask(JsBridge bridge, long position, int mode) {
        this.mode = mode;
        this.bridge = bridge;
        this.position = position;
    }

    @Override
    public final void run() {
        JsBridge b = bridge;
        long pos = position;
        switch (mode) {
            case 0: {
                MainActivity a = b.activity;
                a.enterFullscreen();
                if (pos > 0L && a.exoPlayer != null) {
                    a.handler.postDelayed(new PlaybackSeekTask(b, pos, 1), 300L);
                }
                return;
            }
            case 1: {
                MainActivity a = b.activity;
                try {
                    Player ep = a.exoPlayer;
                    if (ep != null) {
                        ep.seekTo(pos);
                        a.runOnUiThread(new PlaybackSeekTask(b, pos, 2));
                    }
                } catch (Exception e) {
                    // nessun seek
                }
                return;
            }
            default:
                WebView wv = b.activity.webView;
                if (wv != null) {
                    wv.evaluateJavascript("if(typeof App!=='undefined')App.showToast('\u25B6 Ripreso da " + MainActivity.formatTime(pos) + "');", null);
                }
        }
    }
}
