/*
 * Relays ExoPlayer events to MainActivity: each handled state updates the activity's playing flag
 * where it applies and reports a state string through notifyState.
 */
package com.aldelor.android;

import android.util.Log;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

/** Listener ExoPlayer che aggiorna lo stato di riproduzione di MainActivity. */
public final class ExoPlayerListener implements Player.Listener {

    @Override
    public final void onPlaybackStateChanged(int playbackState) {
        MainActivity a = activity;
        Log.d("AldeLor", "ExoPlayer state: " + playbackState);
        // Only READY, ENDED and BUFFERING are reported; other states, such as idle, are only
        // logged.
        if (playbackState == Player.STATE_READY) {
            a.playing = true;
            // ActivityRunnable code 25 is queued on the activity handler for 100 ms later rather
            // than run here, unlike updateProgress and notifyState below.
            a.handler.postDelayed(new ActivityRunnable(a, 25), 100L);
            a.updateProgress();
            a.notifyState("playing");
        } else if (playbackState == Player.STATE_ENDED) {
            a.playing = false;
            a.notifyState("ended");
        } else if (playbackState == Player.STATE_BUFFERING) {
            a.notifyState("buffering");
        }
    }

    @Override
    public final void onPlayerError(PlaybackException error) {
        MainActivity a = activity;
        Log.e("AldeLor", "ExoPlayer error: " + error.getMessage());
        a.playing = false;
        a.notifyState("error");
    }

    public final MainActivity activity;

    public ExoPlayerListener(MainActivity activity) {
        this.activity = activity;
    }
}
