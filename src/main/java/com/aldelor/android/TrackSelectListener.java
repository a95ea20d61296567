/*
 * Applies a track choice from a dialog to MainActivity's VLC player and confirms it with a toast.
 * The chosen index is read from selected[0] at click time rather than from which, so the dialog
 * code must store the chosen index there first. Mode 0 sets the video track, mode 1 the audio
 * track, and any other mode the subtitle track. The second constructor fixes mode 2 for subtitles.
 */
package com.aldelor.android;

import android.content.DialogInterface;

import org.videolan.libvlc.MediaPlayer;

/** Listener del dialog di selezione traccia (video/audio/sottotitoli). */
public final class TrackSelectListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;
    public final MediaPlayer.TrackDescription[] tracks;
    public final int[] selected;
    public final String[] trackNames;
    public final int mode;

    public TrackSelectListener(MainActivity activity, MediaPlayer.TrackDescription[] tracks,
                               int[] selected, String[] trackNames, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.tracks = tracks;
        this.selected = selected;
        this.trackNames = trackNames;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity a = activity;
        MediaPlayer.TrackDescription[] t = tracks;
        int[] sel = selected;
        String[] names = trackNames;
        switch (mode) {
            case 0: {
                // Video and audio entries map one-to-one onto tracks, so the same index picks both
                // the id and the label.
                a.vlcPlayer.setVideoTrack(t[sel[0]].id);
                a.showToast("Video: " + names[sel[0]]);
                return;
            }
            case 1: {
                a.vlcPlayer.setAudioTrack(t[sel[0]].id);
                a.showToast("Audio: " + names[sel[0]]);
                return;
            }
            default: {
                // L'indice 0 disattiva i sottotitoli, gli altri sono spostati di uno
                int index = sel[0];
                String message;
                if (index == 0) {
                    a.vlcPlayer.setSpuTrack(-1);
                    message = "Sottotitoli: OFF";
                } else {
                    // A null track list or an out-of-range index ends the click with no change and
                    // no toast.
                    if (t == null) {
                        return;
                    }
                    index--;
                    if (index >= t.length) {
                        return;
                    }
                    // Example: selection 2 applies tracks[1].id but labels it with trackNames[2],
                    // because the names include the OFF entry.
                    a.vlcPlayer.setSpuTrack(t[index].id);
                    message = "Sottotitoli: " + names[sel[0]];
                }
                a.showToast(message);
                return;
            }
        }
    }

    public TrackSelectListener(MainActivity activity, int[] selected,
                               MediaPlayer.TrackDescription[] tracks, String[] trackNames) {
        this.mode = 2;
        this.activity = activity;
        this.selected = selected;
        this.tracks = tracks;
        this.trackNames = trackNames;
    }
}
