/*
 * Drives seeking on two players from a SeekBar, chosen by mode: 0 targets MainActivity, whose bar
 * counts thousandths of the media length, and any other mode targets VLCPlayerActivity, whose bar
 * is read as a percentage. Touch start sets the activity's seeking flag. In mode 0 a drag only
 * previews the time in positionView, and the real seek happens on release, followed by clearing
 * seeking and calling updateProgress. In the other mode each user change seeks at once.
 */
package com.aldelor.android;

import android.app.Activity;
import android.widget.SeekBar;

import org.videolan.libvlc.MediaPlayer;

/** OnSeekBarChangeListener per le due SeekBar (mode 0 MainActivity, altrimenti VLCPlayerActivity). */
public final class SeekListener implements SeekBar.OnSeekBarChangeListener {

    public final Activity context;
    public final int mode;

    public SeekListener(Activity context, int mode) {
        this.mode = mode;
        this.context = context;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        Activity a = context;
        switch (mode) {
            case 0:
                if (fromUser) {
                    MainActivity main = (MainActivity) a;
                    MediaPlayer vlc = main.vlcPlayer;
                    if (vlc != null) {
                        // progress e' in millesimi della durata
                        long time = (long) (progress / 1000.0 * vlc.getLength());
                        main.positionView.setText(MainActivity.formatTime(time));
                    }
                }
                return;
            default:
                if (fromUser) {
                    MediaPlayer player = ((VLCPlayerActivity) a).mediaPlayer;
                    if (player != null) {
                        // setPosition takes a fraction, so progress 40 becomes 0.4.
                        player.setPosition(progress / 100.0F);
                    }
                }
                return;
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        Activity a = context;
        switch (mode) {
            case 0: {
                ((MainActivity) a).seeking = true;
                return;
            }
            default: {
                ((VLCPlayerActivity) a).seeking = true;
                return;
            }
        }
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        Activity a = context;
        switch (mode) {
            case 0: {
                MainActivity main = (MainActivity) a;
                MediaPlayer vlc = main.vlcPlayer;
                if (vlc != null) {
                    long length = vlc.getLength();
                    long time = (long) (seekBar.getProgress() / 1000.0 * length);
                    main.vlcPlayer.setTime(time);
                }
                // Seeking is cleared even when there is no player, so progress updates resume.
                main.seeking = false;
                main.updateProgress();
                return;
            }
            default: {
                ((VLCPlayerActivity) a).seeking = false;
                return;
            }
        }
    }
}
