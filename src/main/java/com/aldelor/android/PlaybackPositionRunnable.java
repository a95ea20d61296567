package com.aldelor.android;

public final class PlaybackPositionRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final long time;

    public PlaybackPositionRunnable(Object obj, long j, int i) {
        this.kind = i;
        this.target = obj;
        this.time = j;
    }

    @Override
    public final void run() {
        int i = this.kind;
        long j = this.time;
        Object obj = this.target;
        switch (i) {
            case 0:
                MainActivity mainActivity = (MainActivity) obj;
                if (mainActivity.webView != null) {
                    mainActivity.webView.evaluateJavascript("if(typeof ExternalPlayer!=='undefined')ExternalPlayer.onVLCPositionUpdate(" + j + ");", null);
                    return;
                }
                return;
            case 1:
                MainActivity ma = (MainActivity) obj;
                if (ma.vlcPlayer == null || !ma.vlcPlayer.isPlaying()) return;
                ma.vlcPlayer.setTime(j);
                if (ma.webView != null)
                    ma.webView.evaluateJavascript("if(typeof App!=='undefined')App.showToast('▶ Ripreso da "
                        + MainActivity.formatTime(j) + "');", null);
                return;
        }
    }
}
