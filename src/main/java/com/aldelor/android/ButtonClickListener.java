package com.aldelor.android;

import android.util.Log;
import android.view.View;

public final class ButtonClickListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public ButtonClickListener(MainActivity mainActivity, int i) {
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
                mainActivity.cancelPending();
                mainActivity.webView.evaluateJavascript("App.getHistoryJSON()", new HistoryCallback(mainActivity));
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
                Log.d("AldeLor", ">>> TextureView CLICK! fullscreen=" + mainActivity.fullscreen);
                if (!mainActivity.fullscreen) {
                    mainActivity.resetHideTimer();
                } else if (mainActivity.controlsVisible) {
                    mainActivity.cancelPending();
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
                mainActivity.goPlayPause();
                if (mainActivity.isPlaying()) {
                    MainActivity.setPlayPauseState(mainActivity.playButton, "⏸", "Pausa");
                } else {
                    MainActivity.setPlayPauseState(mainActivity.playButton, "▶", "Play");
                }
                mainActivity.resetHideTimer();
                return;
            case 5:
                int i7 = MainActivity.ZERO;
                mainActivity.stopPlayback();
                mainActivity.resetPlayerState();
                mainActivity.fullscreen = false;
                mainActivity.playing = false;
                mainActivity.cancelPending();
                mainActivity.runOnUiThread(new ActivityRunnable(mainActivity, 10));
                if (mainActivity.webView != null) {
                    mainActivity.webView.post(new ActivityRunnable(mainActivity, 11));
                }
                return;
            case 6:
                int i8 = MainActivity.ZERO;
                mainActivity.seekBy(10000L);
                mainActivity.resetHideTimer();
                return;
            case 7:
                int i9 = MainActivity.ZERO;
                mainActivity.showSubtitleTrackDialog();
                mainActivity.resetHideTimer();
                return;
            case 8:
                int i10 = MainActivity.ZERO;
                mainActivity.showAudioTrackDialog();
                mainActivity.resetHideTimer();
                return;
            case 9:
                int i11 = MainActivity.ZERO;
                mainActivity.showVideoTrackDialog();
                mainActivity.resetHideTimer();
                return;
            case 10:
                int i12 = MainActivity.ZERO;
                mainActivity.cycleAspectRatio();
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
