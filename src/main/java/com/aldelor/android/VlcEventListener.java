package com.aldelor.android;

import org.videolan.libvlc.MediaPlayer;

import tasks.StatusTextUpdater;

public final class VlcEventListener implements MediaPlayer.EventListener, StateCallback {
    public final MainActivity activity;

    public VlcEventListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    public final void reportState(String state) {
        this.activity.showVpnState(state);
    }

    @Override
    public final void onEvent(MediaPlayer.Event event) {
        // The update runs later, on the handler's thread.
        this.activity.handler.post(new StatusTextUpdater(this.activity, event, 6));
    }
}
