/*
 * A click listener whose fixed mode picks the action: 0 releases the owner's player and closes the
 * activity, 1 toggles play and pause, and any other value toggles the controls overlay. Mode 1 and
 * showing the overlay both restart the owner's delayed hide task, so the controls stay up 4000 ms
 * after the latest interaction. All state lives in fields of the owning activity.
 */
package com.aldelor.android;

import android.os.Handler;
import android.view.View;

import org.videolan.libvlc.MediaPlayer;

/**
 * Click listeners of {@link VLCPlayerActivity}: close, play/pause and
 * showing or hiding the controls.
 */
public final class VlcClickListener implements View.OnClickListener {
    public final int mode;
    public final VLCPlayerActivity owner;

    public VlcClickListener(VLCPlayerActivity owner, int mode) { this.mode = mode; this.owner = owner; }

    @Override
    public void onClick(View v) {
        switch (mode) {
        case 0:
            owner.releasePlayer();
            owner.finish();
            return;
        case 1: {
            MediaPlayer player = owner.mediaPlayer;
            // mediaPlayer stays null until VlcPlayerTask mode 2 has built it, so a click before
            // then only reschedules hiding.
            if (player != null) {
                if (player.isPlaying()) {
                    owner.mediaPlayer.pause();
                } else {
                    owner.mediaPlayer.play();
                }
            }
            Handler handler = owner.handler;
            VlcPlayerTask hideTask = owner.hideControlsTask;
            // Removing first keeps one pending hide; otherwise an earlier click's task would hide
            // the controls before 4000 ms had passed since this click.
            handler.removeCallbacks(hideTask);
            handler.postDelayed(hideTask, 4000L);
            return;
        }
        default:
            // controlsVisible must stay in step with the overlay's visibility, as VlcPlayerTask
            // mode 1 also keeps it.
            if (owner.controlsVisible) {
                owner.controlsOverlay.setVisibility(View.GONE);
                owner.controlsVisible = false;
            } else {
                owner.controlsOverlay.setVisibility(View.VISIBLE);
                owner.controlsVisible = true;
                Handler handler = owner.handler;
                VlcPlayerTask hideTask = owner.hideControlsTask;
                handler.removeCallbacks(hideTask);
                handler.postDelayed(hideTask, 4000L);
            }
            return;
        }
    }
}
