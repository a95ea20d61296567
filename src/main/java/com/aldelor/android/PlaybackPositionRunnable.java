package com.aldelor.android;

public final class PlaybackPositionRunnable implements Runnable {
    public final int kind;
    /**
     * Both kinds cast this to MainActivity, so another object type throws ClassCastException.
     */
    public final Object target;
    public final long time;

    public PlaybackPositionRunnable(Object target, long time, int kind) {
        this.kind = kind;
        this.target = target;
        this.time = time;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.target;
                if (mainActivity.webView != null) {
                    mainActivity.webView.evaluateJavascript("if(typeof ExternalPlayer!=='undefined')ExternalPlayer.onVLCPositionUpdate(" + time + ");", null);
                    return;
                }
                return;
            case 1:
                MainActivity ma = (MainActivity) this.target;
                // The seek happens only while the player exists and is playing; otherwise the time
                // is dropped.
                if (ma.vlcPlayer == null || !ma.vlcPlayer.isPlaying()) return;
                ma.vlcPlayer.setTime(time);
                if (ma.webView != null)
                    ma.webView.evaluateJavascript("if(typeof App!=='undefined')App.showToast('▶ Ripreso da "
                        + MainActivity.formatTime(time) + "');", null);
                return;
        }
    }
}
