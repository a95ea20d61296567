package com.aldelor.android;

import android.util.Log;
import android.view.View;

public final class ControlButtonClickListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public ControlButtonClickListener(MainActivity mainActivity, int i) {
        this.action = i;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(View v) {
        int i = this.action;
        MainActivity mainActivity = this.activity;
        switch (i) {
            case 0:
                int i2 = MainActivity.ZERO;
                mainActivity.hideControls();
                mainActivity.webView.evaluateJavascript("App.getHistoryJSON()", new HistoryJsonCallback(mainActivity));
                return;
            case 1:
                mainActivity.webView.evaluateJavascript(
                        "if(typeof Player!=='undefined')Player.nextChannel();", null);
                mainActivity.resetHideTimer();
                return;
            case 2: {
                int i4 = MainActivity.ZERO;
                long now = System.currentTimeMillis();
                // ignore repeated clicks within 500 ms
                if (now - mainActivity.lastClickTime < 500) {
                    return;
                }
                mainActivity.lastClickTime = now;
                Log.d("AldeLor", ">>> TextureView CLICK! isFullscreen=" + mainActivity.isFullscreen);
                if (!mainActivity.isFullscreen) {
                    mainActivity.showControls();
                } else if (mainActivity.controlsVisible) {
                    mainActivity.hideControls();
                } else {
                    mainActivity.resetHideTimer();
                }
                return;
            }
            case 3:
                int i5 = MainActivity.ZERO;
                mainActivity.seekBy(-10000L);
                mainActivity.resetHideTimer();
                return;
            case 4:
                int i6 = MainActivity.ZERO;
                mainActivity.togglePlayPause();
                if (mainActivity.isPlaying()) {
                    MainActivity.setPlayPauseState(mainActivity.playPauseButton, "⏸", "Pausa");
                } else {
                    MainActivity.setPlayPauseState(mainActivity.playPauseButton, "▶", "Play");
                }
                mainActivity.resetHideTimer();
                return;
            case 5:
                int i7 = MainActivity.ZERO;
                mainActivity.stopPlayback();
                mainActivity.resetPlayerState();
                mainActivity.isFullscreen = false;
                mainActivity.playing = false;
                mainActivity.hideControls();
                mainActivity.runOnUiThread(new MainUiRunnable(mainActivity, 10));
                if (mainActivity.webView != null) {
                    mainActivity.webView.post(new MainUiRunnable(mainActivity, 11));
                }
                return;
            case 6:
                int i8 = MainActivity.ZERO;
                mainActivity.seekBy(10000L);
                mainActivity.resetHideTimer();
                return;
            case 7:
                int i9 = MainActivity.ZERO;
                mainActivity.nextTrack();
                mainActivity.resetHideTimer();
                return;
            case 8:
                int i10 = MainActivity.ZERO;
                mainActivity.previousTrack();
                mainActivity.resetHideTimer();
                return;
            case 9:
                int i11 = MainActivity.ZERO;
                mainActivity.nextSubtitle();
                mainActivity.resetHideTimer();
                return;
            case 10:
                int i12 = MainActivity.ZERO;
                mainActivity.previousSubtitle();
                mainActivity.resetHideTimer();
                return;
            default:
                mainActivity.webView.evaluateJavascript(
                        "if(typeof Player!=='undefined')Player.previousChannel();", null);
                mainActivity.resetHideTimer();
                return;
        }
    }
}
