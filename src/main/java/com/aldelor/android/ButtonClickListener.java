/*
 * Handles clicks on the player's buttons, choosing the behaviour from an integer code fixed at
 * construction; code 11 and any other unlisted code fall to the previous-channel default. Most
 * branches act on the player or the page and then call showControls, which keeps the controls on
 * screen.
 */
package com.aldelor.android;

import android.util.Log;
import android.view.View;

public final class ButtonClickListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public ButtonClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        MainActivity mainActivity = this.activity;
        switch (this.action) {
            case 0:
                mainActivity.hideControls();
                // The controls are hidden first, then the page's history JSON is requested;
                // HistoryCallback receives the result asynchronously.
                mainActivity.webView.evaluateJavascript("App.getHistoryJSON()", new HistoryCallback(mainActivity));
                return;
            case 1:
                mainActivity.webView.evaluateJavascript(
                        "if(typeof Player!=='undefined')Player.nextChannel();", null);
                mainActivity.showControls();
                return;
            case 2: {
                long now = System.currentTimeMillis();
                // ignore repeated clicks within 500 ms
                if (now - mainActivity.lastClickTime < 500) {
                    return;
                }
                mainActivity.lastClickTime = now;
                Log.d("AldeLor", ">>> TextureView CLICK! fullscreen=" + mainActivity.fullscreen);
                // Outside fullscreen a tap always shows the controls; in fullscreen it toggles
                // them.
                if (!mainActivity.fullscreen) {
                    mainActivity.showControls();
                } else if (mainActivity.controlsVisible) {
                    mainActivity.hideControls();
                } else {
                    mainActivity.showControls();
                }
                return;
            }
            case 3:
                // Seeks back 10,000 ms; code 6 seeks forward by the same amount.
                mainActivity.seekBy(-10000L);
                mainActivity.showControls();
                return;
            case 4:
                mainActivity.goPlayPause();
                // The icon comes from isPlaying() after goPlayPause, so it shows whatever state
                // the player reports right after the toggle.
                if (mainActivity.isPlaying()) {
                    MainActivity.setPlayPauseState(mainActivity.playButton, "⏸", "Pausa");
                } else {
                    MainActivity.setPlayPauseState(mainActivity.playButton, "▶", "Play");
                }
                mainActivity.showControls();
                return;
            case 5:
                // Playback is stopped and the flags cleared first. Action 10 then hides the player
                // views on the UI thread, and action 11 resets the page's player state through the
                // WebView's message queue.
                mainActivity.stopPlayback();
                mainActivity.resetPlayerState();
                mainActivity.fullscreen = false;
                mainActivity.playing = false;
                mainActivity.hideControls();
                mainActivity.runOnUiThread(new ActivityRunnable(mainActivity, 10));
                if (mainActivity.webView != null) {
                    mainActivity.webView.post(new ActivityRunnable(mainActivity, 11));
                }
                return;
            case 6:
                mainActivity.seekBy(10000L);
                mainActivity.showControls();
                return;
            case 7:
                mainActivity.showSubtitleTrackDialog();
                mainActivity.showControls();
                return;
            case 8:
                mainActivity.showAudioTrackDialog();
                mainActivity.showControls();
                return;
            case 9:
                mainActivity.showVideoTrackDialog();
                mainActivity.showControls();
                return;
            case 10:
                mainActivity.cycleAspectRatio();
                mainActivity.showControls();
                return;
            default:
                mainActivity.webView.evaluateJavascript(
                        "if(typeof Player!=='undefined')Player.previousChannel();", null);
                mainActivity.showControls();
                return;
        }
    }
}
