/*
 * Runnables posted by the player activity, each acting on the owner's fields according to its
 * fixed mode. Mode 2 builds LibVLC and the MediaPlayer and starts the stream, and modes 3, 4 and 6
 * update the UI for playing, paused and error. Mode 3 also starts the mode 8 seek bar refresh and
 * schedules the controls to hide. Modes 0 and 5 hand off to back navigation, mode 1 hides the
 * controls, and any other mode releases the player and finishes.
 */
package com.aldelor.android;

import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IVLCVout;

/**
 * Runnables posted by {@link VLCPlayerActivity}; mode selects the action.
 */
public final class VlcPlayerTask implements Runnable {
    public final int mode;
    public final VLCPlayerActivity owner;

    public VlcPlayerTask(VLCPlayerActivity owner, int mode) { this.mode = mode; this.owner = owner; }

    @Override
    public void run() {
        switch (mode) {
        case 0:
            VLCPlayerActivity.handleBackNavigation(owner);
            return;
        case 1:
            // Hide the controls
            owner.controlsOverlay.setVisibility(View.GONE);
            owner.controlsVisible = false;
            return;
        case 2:
            // Create LibVLC and the player, attach the video view and start the stream
            try {
                ArrayList<String> options = new ArrayList<>();
                options.add("--no-drop-late-frames");
                options.add("--no-skip-frames");
                options.add("--rtsp-tcp");
                options.add("--network-caching=1500");
                // LibVLC and the player are stored on the owner so the other tasks and the click
                // listeners reach them through its fields.
                owner.libVLC = new LibVLC(owner, options);
                IVLCVout vlcVout = (owner.mediaPlayer = new MediaPlayer(owner.libVLC)).getVLCVout();
                vlcVout.setVideoView(owner.surfaceView);
                // Takes the container's current size; before layout has measured it, Android
                // reports 0 for both.
                vlcVout.setWindowSize(owner.videoContainer.getWidth(), owner.videoContainer.getHeight());
                // The owner gets video output callbacks here and player events below.
                vlcVout.addCallback(owner);
                vlcVout.attachViews();
                owner.mediaPlayer.setEventListener(owner);
                Media media = new Media(owner.libVLC, Uri.parse(owner.streamUrl));
                // Enables hardware decoding without forcing it.
                media.setHWDecoderEnabled(true, false);
                media.addOption(":network-caching=1500");
                owner.mediaPlayer.setMedia(media);
                // Only this local reference is released; the player keeps the media it was given.
                media.release();
                owner.mediaPlayer.play();
            } catch (Exception e) {
                Log.e("VLCPlayer", "Error initializing VLC", e);
                Toast.makeText(owner, "Errore inizializzazione player", Toast.LENGTH_SHORT).show();
                owner.finish();
            }
            return;
        case 3: {
            // Playing: hide the loading view, show pause and schedule hiding the controls
            owner.loadingIndicator.setVisibility(View.GONE);
            owner.playPauseButton.setImageResource(android.R.drawable.ic_media_pause);
            owner.handler.post(owner.updateTask);
            Handler handler = owner.handler;
            VlcPlayerTask hideTask = owner.hideControlsTask;
            // Same remove-then-post reset as in VlcClickListener, keeping a single pending hide.
            handler.removeCallbacks(hideTask);
            handler.postDelayed(hideTask, 4000L);
            return;
        }
        case 4:
            owner.playPauseButton.setImageResource(android.R.drawable.ic_media_play);
            return;
        case 5:
            VLCPlayerActivity.handleBackNavigation(owner);
            return;
        case 6:
            owner.loadingIndicator.setVisibility(View.GONE);
            Toast.makeText(owner, "Errore riproduzione", Toast.LENGTH_SHORT).show();
            return;
        case 8: {
            // While playing, move the seek bar once a second
            MediaPlayer player = owner.mediaPlayer;
            // The refresh loop ends here once playback stops; mode 3 posts it again when playing
            // resumes.
            if (player == null || !player.isPlaying()) return;
            // Multiplying the long time by 100 before dividing keeps the percentage exact, e.g.
            // 30000 ms of 120000 ms gives 3000000 / 120000 = 25. The length check avoids dividing
            // by zero, and the seeking flag leaves the bar alone while the user drags it.
            if (!owner.seeking && player.getLength() > 0) owner.seekBar.setProgress((int) (player.getTime() * 100 / player.getLength()));
            owner.handler.postDelayed(owner.updateTask, 1000L);
            return;
        }
        // Mode 7 and any unlisted mode land here.
        default:
            owner.releasePlayer();
            owner.finish();
            return;
        }
    }
}
